// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap, written from the mod's calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** The first free height per column of a chunk for one kind of surface. */
public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()), WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion), OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !(s.getBlock() instanceof LeavesBlock));

        private final Predicate<BlockState> opaque;
        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }
        public Predicate<BlockState> isOpaque() { return opaque; }
    }

    private final ChunkAccess chunk;
    private final Types type;
    private final int[] heights = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk; this.type = type;
        for (int i = 0; i < 256; i++) heights[i] = chunk.getHeight(type, i & 15, i >> 4) + 1;
    }

    /** Keeps the column right after a write at (local x, y, local z); true if it changed. */
    public boolean update(int lx, int y, int lz, BlockState state) {
        int i = (lz & 15) << 4 | (lx & 15), h = heights[i];
        if (y < h - 1) return false;
        if (type.isOpaque().test(state)) {
            if (y >= h) { heights[i] = y + 1; return true; }
            return false;
        }
        if (y == h - 1) { heights[i] = chunk.getHeight(type, lx & 15, lz & 15) + 1; return true; }
        return false;
    }
}
