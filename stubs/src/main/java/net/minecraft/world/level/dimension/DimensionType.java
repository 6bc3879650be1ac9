// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType, written from the mod's calls.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;
import net.minecraft.resources.ResourceLocation;

/** The shape and rules of a dimension: fixed time, sky light, ceiling, build range, sky effects. */
public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, int minY, int height, ResourceLocation effectsLocation) {
    public static final ResourceLocation OVERWORLD_EFFECTS = ResourceLocation.withDefaultNamespace("overworld");
    public static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, -64, 384, OVERWORLD_EFFECTS);
}
