// Stand-in for Minecraft's net.minecraft.world.level.biome.FixedBiomeSource, written from the mod's calls.
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;

/** One biome everywhere (the mod's dimensions declare this kind). */
public class FixedBiomeSource extends BiomeSource {
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) { this.biome = biome; }

    @Override public Holder<Biome> getBiome(int x, int y, int z) { return biome; }
    @Override public Set<Holder<Biome>> possibleBiomes() { return Set.of(biome); }
}
