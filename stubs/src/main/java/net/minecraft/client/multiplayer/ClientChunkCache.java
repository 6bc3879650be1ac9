// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache, written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;

/** The client's chunks: those its level holds (in the console, the mirrored server level's). */
public class ClientChunkCache extends ChunkSource {
    public ClientChunkCache(ClientLevel level) { super(level); }
}
