// Stand-in for Minecraft's net.minecraft.world.level.LevelReader, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Read access to a level: blocks, light, biomes, heights, collisions. */
public interface LevelReader extends BlockAndTintGetter {
    boolean isClientSide();
    Holder<Biome> getBiome(BlockPos pos);
    int getHeight(Heightmap.Types type, int x, int z);
    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    boolean canSeeSky(BlockPos pos);
    int getSkyDarken();
    /**
     * Minecraft returns 15 for positions past the world's horizontal limit; this stub has no such
     * check and always asks getRawBrightness.
     */
    default int getMaxLocalRawBrightness(BlockPos pos) { return getRawBrightness(pos, getSkyDarken()); }
    boolean noCollision(Entity entity, AABB box);
    default boolean noCollision(AABB box) { return noCollision(null, box); }
    boolean hasChunk(int cx, int cz);
    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    ChunkAccess getChunk(int cx, int cz);
    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    DimensionType dimensionType();
    RegistryAccess registryAccess();
}
