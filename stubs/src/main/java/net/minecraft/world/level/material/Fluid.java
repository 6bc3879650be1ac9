// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid, written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A fluid kind (empty, water, lava), named by its registry id. */
public class Fluid {
    private final String id;

    public Fluid(String id) { this.id = id; }

    public String id() { return id; }
    public boolean is(TagKey<Fluid> tag) { return tag.contains(ResourceLocation.parse(id)); }
    @Override public String toString() { return id; }
}
