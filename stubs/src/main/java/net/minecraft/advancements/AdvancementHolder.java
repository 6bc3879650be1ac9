// Stand-in for Minecraft's AdvancementHolder, written from the mod's calls.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

/** An advancement by its id. */
public record AdvancementHolder(ResourceLocation id) {
    @Override public String toString() { return id.toString(); }
}
