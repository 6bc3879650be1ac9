// Stand-in for net.minecraft.world.level.chunk.ChunkAccess, written from the mod's calls.
package net.minecraft.world.level.chunk;

public class ChunkAccess {
}
