// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes, written from the mod's calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A few plain overworld biomes, registered in the biome registry; the flat world lays them out in 512-block cells. */
public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains"), FOREST = key("forest"), SNOWY_PLAINS = key("snowy_plains"), DESERT = key("desert"),
            BEACH = key("beach"), RIVER = key("river"), FLOWER_FOREST = key("flower_forest");
    private static final Holder<Biome>[] CELLS = cells();

    private Biomes() {}

    private static ResourceKey<Biome> key(String name) { return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name)); }

    @SuppressWarnings("unchecked")
    private static Holder<Biome>[] cells() {
        Registry<Biome> reg = Registry.of(Registries.BIOME);
        return new Holder[]{
                holder(reg, PLAINS, new Biome(0.8f, true)), holder(reg, FOREST, new Biome(0.7f, true)),
                holder(reg, SNOWY_PLAINS, new Biome(0.0f, true)), holder(reg, DESERT, new Biome(2.0f, false)),
                holder(reg, BEACH, new Biome(0.8f, true)), holder(reg, RIVER, new Biome(0.5f, true)), holder(reg, FLOWER_FOREST, new Biome(0.7f, true))};
    }
    private static Holder<Biome> holder(Registry<Biome> reg, ResourceKey<Biome> key, Biome b) {
        return reg.getHolder(key).map(h -> (Holder<Biome>) h).orElseGet(() -> Registry.registerForHolder(reg, key.location(), b));
    }

    /** The registered biome with this id; one the registry lacks (no data pack declares it) is added as a plain, dry biome. */
    public static Holder<Biome> byIdOrPlain(ResourceLocation id) {
        return holder(Registry.of(Registries.BIOME), ResourceKey.create(Registries.BIOME, id), new Biome(0.5f, false));
    }

    /** Plains around the origin; the other biomes in the neighbouring 512-block cells (a 7-cell pattern). */
    public static Holder<Biome> overworldAt(int x, int z) {
        return CELLS[Math.floorMod(Math.floorDiv(x, 512) + 3 * Math.floorDiv(z, 512), CELLS.length)];
    }
}
