// Stand-in for net.minecraft.world.level.chunk.ChunkGenerator, written from the mod's calls.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
}
