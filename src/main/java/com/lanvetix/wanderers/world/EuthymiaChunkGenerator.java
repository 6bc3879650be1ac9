/*
 * Builds the terrain of a dimension from EuthymiaLayout: fillFromNoise hands each chunk to
 * EuthymiaLayout.fill, while the height queries getBaseHeight and getBaseColumn are derived from
 * EuthymiaLayout.groundY for the same column. Carving, surface building, mob spawning and debug
 * info do nothing. The codec stores only the biome source, and the codec is registered under
 * "euthymia" through GENERATORS. The vertical range is fixed at Y 0 up to 256 blocks, with sea
 * level at 0.
 */
package com.lanvetix.wanderers.world;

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
 * The Euthymia chunk generator.
 *
 * <p>The terrain itself lives in {@link EuthymiaLayout}; this class is only the
 * codec plumbing around it.
 *
 * <p>Chunk generation is stateless: the world is recomputed from {@code (x, z)}
 * alone, every time, and nothing is cached.
 */
public final class EuthymiaChunkGenerator extends ChunkGenerator {

    /**
     * Only "biome_source" is serialized: decoding builds a generator from the BiomeSource, and
     * encoding reads it back with getBiomeSource, so the generator has no other settings to save.
     */
    public static final MapCodec<EuthymiaChunkGenerator> CODEC =
            BiomeSource.CODEC.fieldOf("biome_source")
                    .xmap(EuthymiaChunkGenerator::new, ChunkGenerator::getBiomeSource);

    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "wanderers");

    /**
     * The registered value is always the single shared CODEC instance.
     */
    public static final Supplier<MapCodec<EuthymiaChunkGenerator>> EUTHYMIA =
            GENERATORS.register("euthymia", () -> CODEC);

    public EuthymiaChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(
            Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        // Fill runs to completion on the calling thread, which is why an already-completed future
        // is returned.
        EuthymiaLayout.fill(chunk);
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getBaseHeight(
            int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // The column's stone reaches up to and including groundY, so the first free height is one
        // above it; for example, a groundY of 40 gives 41.
        return EuthymiaLayout.groundY(x, z) + 1;
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        // One entry per block of build height, where index 0 is the level's minimum build height.
        BlockState[] column = new BlockState[level.getHeight()];
        java.util.Arrays.fill(column, Blocks.AIR.defaultBlockState());
        // Converts world Y to an array index; with a minimum build height of 0 and a groundY of
        // 40, indices 0 to 40 become stone.
        int surface = EuthymiaLayout.groundY(x, z) - level.getMinBuildHeight();
        // The loop bound is capped at the last index so a ground level above the build limit
        // cannot overflow the array, and a negative surface leaves the column all air.
        for (int y = 0; y <= Math.min(surface, column.length - 1); y++) {
            column[y] = Blocks.STONE.defaultBlockState();
        }
        // The approximation is plain stone and air, whatever blocks fill actually places.
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }

    // No carvers and no surface pass.
    @Override
    public void applyCarvers(
            WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
            StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {}

    @Override
    public void buildSurface(
            WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {}

    // No mobs are spawned during generation.
    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {}

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {}

    // Built upward from Y=0, so the whole "column" is this high.
    @Override
    public int getGenDepth() {
        // Together with a minimum Y of 0, this covers Y 0 to 255.
        return 256;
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
