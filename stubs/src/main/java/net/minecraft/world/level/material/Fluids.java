// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids, written from the mod's calls.
package net.minecraft.world.level.material;

import java.util.List;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("minecraft:empty");
    public static final Fluid WATER = new Fluid("minecraft:water");
    public static final Fluid LAVA = new Fluid("minecraft:lava");

    static {
        // Vanilla's fluid tags (the host has no vanilla data pack).
        TagKey.bind(FluidTags.WATER, List.of("minecraft:water", "minecraft:flowing_water"), false);
        TagKey.bind(FluidTags.LAVA, List.of("minecraft:lava", "minecraft:flowing_lava"), false);
    }

    private Fluids() {}
}
