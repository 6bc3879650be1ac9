// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager, written from the mod's calls.
package net.minecraft.world.level.biome;

/** Biome lookup handed to carvers (the mod's generators carve nothing). */
public class BiomeManager {
}
