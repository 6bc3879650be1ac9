// Stand-in for Minecraft's net.minecraft.client.sounds.WeighedSoundEvents, written from the mod's calls.
package net.minecraft.client.sounds;

import net.minecraft.resources.ResourceLocation;

/** The declared definition of a sound id. */
public record WeighedSoundEvents(ResourceLocation id) {
}
