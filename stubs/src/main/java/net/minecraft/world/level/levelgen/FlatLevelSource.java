// Stand-in for Minecraft's net.minecraft.world.level.levelgen.FlatLevelSource, written from the mod's calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

/** "minecraft:flat": layers of blocks stacked from the bottom of the world, one biome everywhere. */
public class FlatLevelSource extends ChunkGenerator {
    public record Layer(BlockState state, int height) {}

    /** Reads {"settings": {"biome": id, "layers": [{"block": id, "height": n}, ...]}} (the data's flat generators). */
    public static final MapCodec<FlatLevelSource> CODEC = new MapCodec<>() {
        @Override public <T> DataResult<FlatLevelSource> decode(DynamicOps<T> ops, Map<String, T> in) {
            T settings = in.get("settings");
            if (settings == null) return DataResult.error(() -> "Missing flat settings");
            // Only biome and layers are read and written here. Vanilla flat settings also hold
            // lakes, features and structure_overrides, which this stub drops.
            return ops.getMapValues(settings).map(s -> {
                String biome = s.containsKey("biome") ? ops.getStringValue(s.get("biome")).result().orElse("minecraft:plains") : "minecraft:plains";
                List<Layer> layers = new ArrayList<>();
                if (s.containsKey("layers")) for (T l : ops.getList(s.get("layers")).result().orElse(List.of())) {
                    Map<String, T> m = ops.getMapValues(l).result().orElse(Map.of());
                    Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(ops.getStringValue(m.get("block")).result().orElse("minecraft:air")));
                    int h = m.containsKey("height") ? ops.getNumberValue(m.get("height")).result().orElse(1).intValue() : 1;
                    layers.add(new Layer((b == null ? Blocks.AIR : b).defaultBlockState(), h));
                }
                return new FlatLevelSource(ResourceLocation.parse(biome), layers);
            });
        }
        @Override public <T> DataResult<Void> encode(FlatLevelSource src, DynamicOps<T> ops, Map<String, T> out) {
            List<T> layers = new ArrayList<>();
            for (Layer l : src.layers) {
                Map<String, T> m = new LinkedHashMap<>();
                m.put("block", ops.createString(String.valueOf(Blocks.idOf(l.state().getBlock()))));
                m.put("height", ops.createNumeric(l.height()));
                layers.add(ops.createMap(m));
            }
            Map<String, T> s = new LinkedHashMap<>();
            s.put("biome", ops.createString(src.biome.toString()));
            s.put("layers", ops.createList(layers));
            out.put("settings", ops.createMap(s));
            return DataResult.success(null);
        }
    };

    private final ResourceLocation biome;
    private final List<Layer> layers;

    public FlatLevelSource(ResourceLocation biome, List<Layer> layers) {
        super(new FixedBiomeSource(Biomes.byIdOrPlain(biome)));
        this.biome = biome; this.layers = List.copyOf(layers);
    }

    private int total() { return layers.stream().mapToInt(Layer::height).sum(); }
    /** The state at height index i above the bottom of the world (air above the layers). */
    private BlockState at(int i) {
        for (Layer l : layers) { if (i < l.height()) return l.state(); i -= l.height(); }
        return Blocks.AIR.defaultBlockState();
    }

    @Override protected MapCodec<? extends ChunkGenerator> codec() { return CODEC; }
    @Override public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int min = chunk.getMinBuildHeight();
        for (int i = 0; i < Math.min(total(), chunk.getHeight()); i++) {
            BlockState s = at(i);
            if (s.isAir()) continue;
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) chunk.setBlockState(p.set(x, min + i, z), s, false);
        }
        return CompletableFuture.completedFuture(chunk);
    }
    @Override public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        for (int i = Math.min(total(), level.getHeight()) - 1; i >= 0; i--) if (type.isOpaque().test(at(i))) return level.getMinBuildHeight() + i + 1;
        return level.getMinBuildHeight();
    }
    @Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] col = new BlockState[level.getHeight()];
        for (int i = 0; i < col.length; i++) col[i] = at(i);
        return new NoiseColumn(level.getMinBuildHeight(), col);
    }
    @Override public void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {}
    @Override public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {}
    @Override public void spawnOriginalMobs(WorldGenRegion region) {}
    @Override public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {}
    @Override public int getGenDepth() { return 384; }
    @Override public int getSeaLevel() { return -63; }
    @Override public int getMinY() { return 0; }
}
