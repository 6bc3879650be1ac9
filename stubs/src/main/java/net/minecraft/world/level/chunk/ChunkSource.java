// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource, written from the mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import org.jetbrains.annotations.Nullable;

/** Hands out a level's chunks: loaded ones, or made on demand when load is true. */
public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) { this.level = level; }

    @Nullable public LevelChunk getChunkNow(int cx, int cz) { return level.hasChunk(cx, cz) ? level.getChunk(cx, cz) : null; }
    @Nullable public LevelChunk getChunk(int cx, int cz, boolean load) { return load ? level.getChunk(cx, cz) : getChunkNow(cx, cz); }
    @Nullable public ChunkAccess getChunk(int cx, int cz, ChunkStatus status, boolean load) { return getChunk(cx, cz, load); }
    public boolean hasChunk(int cx, int cz) { return level.hasChunk(cx, cz); }
}
