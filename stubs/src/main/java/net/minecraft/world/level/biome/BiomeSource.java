// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource, written from the mod's calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** Where a generator's biomes lie. */
public abstract class BiomeSource {
    /**
     * Reads {"type": "minecraft:fixed", "biome": id} (see Biomes.byIdOrPlain).
     */
    public static final Codec<BiomeSource> CODEC = new MapCodec<BiomeSource>() {
        // Minecraft's codec dispatches on type to every registered source, such as multi_noise;
        // this one rejects all but fixed and takes a missing type as fixed.
        @Override public <T> DataResult<BiomeSource> decode(DynamicOps<T> ops, Map<String, T> in) {
            T type = in.get("type");
            if (type != null && !ops.getStringValue(type).result().map(t -> t.equals("minecraft:fixed") || t.equals("fixed")).orElse(false))
                return DataResult.error(() -> "Only fixed biome sources are supported, got " + ops.getStringValue(type).result().orElse("?"));
            T biome = in.get("biome");
            if (biome == null) return DataResult.error(() -> "Missing biome");
            return ResourceLocation.CODEC.parse(ops, biome).map(id -> new FixedBiomeSource(Biomes.byIdOrPlain(id)));
        }
        @Override public <T> DataResult<Void> encode(BiomeSource src, DynamicOps<T> ops, Map<String, T> out) {
            out.put("type", ops.createString("minecraft:fixed"));
            src.possibleBiomes().iterator().next().unwrapKey().ifPresent(k -> out.put("biome", ops.createString(k.location().toString())));
            return DataResult.success(null);
        }
    }.codec();


    public abstract Holder<Biome> getBiome(int x, int y, int z);
    public abstract Set<Holder<Biome>> possibleBiomes();
}
