/*
 * Chunk generator whose terrain comes from HarleyRoomLayout: fillFromNoise hands each chunk to
 * HarleyRoomLayout.fill, and the height and column queries ask the same layout per position
 * through inRoom and at. The codec serialises only the biome source, so a generator is defined by
 * that plus the layout. Stages that would alter the filled blocks are empty overrides, and
 * vertical bounds are fixed constants.
 */
package com.lanvetix.wanderers.world.harley;

import com.mojang.serialization.MapCodec;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Chunk generator that fills chunks from the Harley's Room layout;
 * it runs no carvers, no surface building and no natural mob spawns.
 */
public final class HarleyRoomChunkGenerator extends ChunkGenerator {
    /**
     * Reads and writes one field, "biome_source"; xmap builds a generator from it and reads it
     * back with getBiomeSource.
     */
    public static final MapCodec<HarleyRoomChunkGenerator> CODEC = BiomeSource.CODEC.fieldOf("biome_source")
            .xmap(HarleyRoomChunkGenerator::new, ChunkGenerator::getBiomeSource);

    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "wanderers");
    public static final Supplier<MapCodec<HarleyRoomChunkGenerator>> HARLEY_ROOM =
            GENERATORS.register("harley_room", () -> CODEC);

    public HarleyRoomChunkGenerator(BiomeSource biomes) {
        super(biomes);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random,
                                                        StructureManager structures, ChunkAccess chunk) {
        // The fill runs synchronously on the calling thread, so an already completed future is
        // returned instead of scheduling work.
        HarleyRoomLayout.fill(chunk);
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Inside the room the surface height is 71 whatever the heightmap type; elsewhere it is
        // the lowest buildable y, marking the column as empty.
        return HarleyRoomLayout.inRoom(x, z) ? 71 : level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        // One entry per buildable y: index i is y = minBuildHeight + i, e.g. with min 0 and height
        // 256 index 255 is y 255. Positions where the layout returns null stay air.
        BlockState[] column = new BlockState[level.getHeight()];
        Arrays.fill(column, Blocks.AIR.defaultBlockState());
        for (int i = 0; i < column.length; i++) {
            BlockState state = HarleyRoomLayout.at(x, level.getMinBuildHeight() + i, z);
            if (state != null) column[i] = state;
        }
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }

    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
                             StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
    }

    /**
     * Adds no lines to the debug screen.
     */
    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {
    }

    @Override
    public int getGenDepth() {
        // These bounds are constants, independent of the level and the biome source: depth 128
        // from y 0, with sea level at 0.
        return 128;
    }

    @Override
    public int getSeaLevel() {
        return 0;
    }

    @Override
    public int getMinY() {
        return 0;
    }
}
