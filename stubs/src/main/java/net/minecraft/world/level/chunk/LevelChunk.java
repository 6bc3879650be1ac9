// Stand-in for net.minecraft.world.level.chunk.LevelChunk, written from the mod's calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
