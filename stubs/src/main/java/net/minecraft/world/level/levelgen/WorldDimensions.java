// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldDimensions, written from the mod's calls.
package net.minecraft.world.level.levelgen;

import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

/** The world's dimensions by key (the mod's mixin reads dimensions()). */
public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {}
