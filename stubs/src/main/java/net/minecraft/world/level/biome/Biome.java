// Stand-in for net.minecraft.world.level.biome.Biome, written from the mod's calls.
package net.minecraft.world.level.biome;

public class Biome {
}
