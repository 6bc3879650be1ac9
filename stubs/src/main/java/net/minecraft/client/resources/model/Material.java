// Stand-in for Minecraft's net.minecraft.client.resources.model.Material, written from the mod's calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A texture inside an atlas. */
public record Material(ResourceLocation atlasLocation, ResourceLocation texture) {
}
