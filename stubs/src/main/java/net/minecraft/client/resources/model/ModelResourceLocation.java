// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelResourceLocation, written from the mod's calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** The id of a baked model: a block or item id plus its variant string. */
public record ModelResourceLocation(ResourceLocation id, String variant) {
    @Override
    public String toString() { return id + "#" + variant; }
}
