// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator, written from the mod's calls.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import org.jetbrains.annotations.Nullable;

/** Fills new chunks of a dimension; a level calls generate() the first time a chunk is needed. */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) { this.biomeSource = biomeSource; }

    public BiomeSource getBiomeSource() { return biomeSource; }
    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk);
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);
    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random);
    public abstract void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step);
    public abstract void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk);
    public abstract void spawnOriginalMobs(WorldGenRegion region);
    public abstract void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos);
    public abstract int getGenDepth();
    public abstract int getSeaLevel();
    public abstract int getMinY();

    /** The nearest start of one of the structures within radius chunks (see StructureSet.findNearest). */
    @Nullable public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures, BlockPos from, int radius, boolean skipKnown) {
        // skipKnown is ignored here; Minecraft uses it to pass over structures already found.
        return net.minecraft.world.level.levelgen.structure.StructureSet.findNearest(level, structures::contains, from, radius);
    }

    /** Runs the generation steps on a new chunk of the level. */
    public void generate(Level level, ChunkAccess chunk) {
        // Randomness here comes from the chunk position alone rather than the world seed, and
        // carvers get seed 0. Minecraft also runs biome and feature steps that this sequence does
        // not.
        RandomState random = RandomState.create(chunk.getPos().toLong());
        StructureManager structures = new StructureManager();
        fillFromNoise(Blender.empty(), random, structures, chunk).join();
        WorldGenRegion region = new WorldGenRegion(level, chunk);
        buildSurface(region, structures, random, chunk);
        for (GenerationStep.Carving step : GenerationStep.Carving.values()) applyCarvers(region, 0L, random, new BiomeManager(), structures, chunk, step);
        spawnOriginalMobs(region);
    }
}
