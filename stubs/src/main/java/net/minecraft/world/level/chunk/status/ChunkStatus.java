// Stand-in for net.minecraft.world.level.chunk.status.ChunkStatus, written from the mod's calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
