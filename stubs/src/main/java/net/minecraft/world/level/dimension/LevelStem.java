// Stand-in for Minecraft's net.minecraft.world.level.dimension.LevelStem, written from the mod's calls.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A dimension as data declares it: its type and generator. */
public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {}
