// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ChunkEvent, written from the mod's calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Events about a chunk of a level. */
public abstract class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    protected ChunkEvent(LevelAccessor level, ChunkAccess chunk) {
        super(level);
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() { return chunk; }

    /** Fired when a chunk is loaded (or first generated: isNewChunk). */
    public static class Load extends ChunkEvent {
        public Load(LevelAccessor level, ChunkAccess chunk, boolean newChunk) { super(level, chunk); }
    }
}
