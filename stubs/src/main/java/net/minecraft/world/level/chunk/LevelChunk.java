// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk, written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.function.IntFunction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk that belongs to a level. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos, IntFunction<BlockState> base) { super(pos, level, base); this.level = level; }

    public Level getLevel() { return level; }
}
