package com.lanvetix.wanderers.companion.home;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * Traces the walls of the room around a position, for the ledger's "here" and "fit walls".
 *
 * A wall is the first block at head height that stops movement, looked for along the four
 * compass lines. A room needs a wall on all four sides within {@link #REACH}; an open side
 * (a doorway, the outdoors) means no room.
 */
public final class RoomFinder {

    /** How far each side is searched for its wall, in blocks. */
    private static final int REACH = 32;

    private RoomFinder() {}

    /**
     * The floor space between the walls. {@code halfX}/{@code halfZ} reach from {@code center}
     * to the far wall on each axis; {@code width} (x) and {@code depth} (z) count the blocks
     * between the walls.
     */
    public record Room(BlockPos center, int halfX, int halfZ, int width, int depth) {}

    /** The room around {@code pos}, or null when some side has no wall within reach. */
    public static Room trace(ServerLevel level, BlockPos pos) {
        // Searched at head height, so beds, tables and chests standing on the floor are not
        // taken for walls.
        BlockPos head = pos.above();
        int west = wall(level, head, Direction.WEST);
        int east = wall(level, head, Direction.EAST);
        int north = wall(level, head, Direction.NORTH);
        int south = wall(level, head, Direction.SOUTH);
        if (west < 0 || east < 0 || north < 0 || south < 0) return null;
        // The distances count to the wall itself, so the floor runs from one block short of
        // each wall: walls 3 west and 4 east give x from pos - 2 to pos + 3, 6 wide.
        int minX = pos.getX() - west + 1, maxX = pos.getX() + east - 1;
        int minZ = pos.getZ() - north + 1, maxZ = pos.getZ() + south - 1;
        int width = maxX - minX + 1, depth = maxZ - minZ + 1;
        // The centre is rounded down, so with an even width the far side is the longer one;
        // half of the width still reaches it (6 wide: centre + 3 is the last floor block).
        BlockPos center = new BlockPos(Math.floorDiv(minX + maxX, 2), pos.getY(), Math.floorDiv(minZ + maxZ, 2));
        return new Room(center, width / 2, depth / 2, width, depth);
    }

    /** Steps from {@code from} toward {@code dir} to the first blocking block; -1 for none. */
    private static int wall(ServerLevel level, BlockPos from, Direction dir) {
        for (int d = 1; d <= REACH; d++) {
            BlockPos at = from.relative(dir, d);
            // An unloaded block is not a wall the player could stand behind; the trace gives up.
            if (!level.isLoaded(at)) return -1;
            if (level.getBlockState(at).blocksMotion()) return d;
        }
        return -1;
    }
}
