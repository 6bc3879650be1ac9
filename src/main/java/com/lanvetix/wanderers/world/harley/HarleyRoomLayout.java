package com.lanvetix.wanderers.world.harley;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.Vec3;

/** The fixed room near the world origin, described block by block: plaster walls,
 *  floorboards, a ceiling, one door, a floor vent and the props inside. */
public final class HarleyRoomLayout {
    public static final int FLOOR_Y = 64;
    /**
     * Inclusive bounds on both x and z. The walls sit on -1 and 9, so the inside runs from 0 to 8.
     */
    public static final int MIN = -1, MAX = 9;
    public static final int CEILING_Y = FLOOR_Y + 6;
    public static final BlockPos CHAIR = new BlockPos(5, FLOOR_Y + 1, 4);
    public static final Direction CHAIR_FACING = Direction.WEST;
    /** The one door, on the west wall. */
    public static final BlockPos DOOR = new BlockPos(-1, FLOOR_Y + 1, 6);
    /** Just inside the door, facing east into the room. */
    public static final Vec3 ENTRY = new Vec3(0.5, FLOOR_Y + 1, 6.5);
    public static final float ENTRY_YAW = -90;
    /** Harley's spawn, facing west toward the door. */
    public static final Vec3 HARLEY = new Vec3(5.5, FLOOR_Y + 1, 5.7);
    public static final float HARLEY_YAW = 90;
    public static final BlockPos VENT = new BlockPos(8, FLOOR_Y, 1);

    private HarleyRoomLayout() { }

    public static boolean inRoom(int x, int z) { return x >= MIN && x <= MAX && z >= MIN && z <= MAX; }

    /**
     * Depends only on the position, so wall variants and card turns come out the same every time a
     * chunk is generated.
     */
    private static int hash(int x, int y, int z) {
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
        h ^= h >>> 13; h *= 0x5bd1e995; h ^= h >>> 15;
        // Clearing the sign bit keeps the result non-negative, so callers' % 10 and % 4 never go
        // below zero.
        return h & 0x7fff_ffff;
    }

    /** The block for a room position, or null outside the room. */
    public static BlockState at(int x, int y, int z) {
        if (!inRoom(x, z) || y < FLOOR_Y || y > CEILING_Y) return null;
        boolean edge = x == MIN || x == MAX || z == MIN || z == MAX;
        // Checked before the floor and the walls, so the ceiling also covers the wall ring.
        if (y == CEILING_Y) return HarleyRoomBlocks.CEILING.get().defaultBlockState();
        if (y == FLOOR_Y) {
            // The vent at (8, 1) is inside the walls, so it only ever replaces floorboards.
            if (x == VENT.getX() && z == VENT.getZ())
                return Blocks.IRON_TRAPDOOR.defaultBlockState()
                        .setValue(TrapDoorBlock.HALF, Half.TOP).setValue(TrapDoorBlock.FACING, Direction.WEST);
            return edge ? HarleyRoomBlocks.PLASTER_LOW.get().defaultBlockState()
                    : HarleyRoomBlocks.FLOORBOARDS.get().defaultBlockState();
        }
        if (edge) {
            // Checked before the plaster rules, so the two door halves replace the wall at y 65
            // and 66.
            if (x == DOOR.getX() && z == DOOR.getZ() && (y == DOOR.getY() || y == DOOR.getY() + 1))
                return HarleyRoomBlocks.DOOR.get().defaultBlockState()
                        .setValue(DoorBlock.FACING, Direction.EAST).setValue(DoorBlock.HINGE, DoorHingeSide.LEFT)
                        .setValue(DoorBlock.HALF, y == DOOR.getY() ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
            if (y == FLOOR_Y + 1) return HarleyRoomBlocks.PLASTER_LOW.get().defaultBlockState();
            // A value from 0 to 9. In the top row, 0 to 4 is stained, 5 and 6 peeling, and 7 to 9
            // cracked. Lower rows use 0 to 3 plain, 4 to 6 peeling and 7 to 9 cracked.
            int v = hash(x, y, z) % 10;
            // Stains sit in the top wall row, just below the ceiling.
            if (y == CEILING_Y - 1 && v < 5)
                return HarleyRoomBlocks.PLASTER_STAINED.get().defaultBlockState();
            var variant = v < 4 ? HarleyRoomBlocks.PLASTER
                    : v < 7 ? HarleyRoomBlocks.PLASTER_PEELING : HarleyRoomBlocks.PLASTER_CRACKED;
            return variant.get().defaultBlockState();
        }
        // Only inside positions from the first row above the floor up to just below the ceiling
        // get here.
        return prop(x, y, z);
    }

    /** The fixed props inside the walls, or null for air. */
    private static BlockState prop(int x, int y, int z) {
        int floor = FLOOR_Y + 1;
        // The chair, and the lamp above it.
        if (x == CHAIR.getX() && y == CHAIR.getY() && z == CHAIR.getZ())
            return HarleyRoomBlocks.facing(HarleyRoomBlocks.CHAIR.get().defaultBlockState(), CHAIR_FACING);
        // The lamp hangs at y 68, three blocks above the chair.
        if (x == CHAIR.getX() && y == FLOOR_Y + 4 && z == CHAIR.getZ())
            return HarleyRoomBlocks.LAMP.get().defaultBlockState();
        // The table, with the mallet on its west end and two plushes on top.
        if (z == 7 && x >= 3 && x <= 5) {
            if (y == floor) return HarleyRoomBlocks.TABLE.get().defaultBlockState().setValue(HarleyRoomBlocks.Table.MALLET, x == 3);
            if (y == floor + 1 && x == 4) return HarleyRoomBlocks.facing(HarleyRoomBlocks.HYENA_PLUSH.get().defaultBlockState(), Direction.NORTH).setValue(HarleyRoomBlocks.Plush.RAISED, true);
            if (y == floor + 1 && x == 5) return HarleyRoomBlocks.facing(HarleyRoomBlocks.JESTER_PLUSH.get().defaultBlockState(), Direction.NORTH).setValue(HarleyRoomBlocks.Plush.RAISED, true);
        }
        // The poster, one block in from the east wall.
        if (x == 8 && y == floor + 2 && z == 3)
            return HarleyRoomBlocks.facing(HarleyRoomBlocks.POSTER.get().defaultBlockState(), Direction.WEST);
        // The bat prop, by the east wall.
        if (x == 8 && y == floor && z == 6)
            return HarleyRoomBlocks.facing(HarleyRoomBlocks.BAT_PROP.get().defaultBlockState(), Direction.WEST);
        // Floor clutter: cards turned by the position hash, cloth, and a black carpet.
        if (y == floor) {
            if ((x == 2 && z == 3) || (x == 6 && z == 1) || (x == 3 && z == 5) || (x == 7 && z == 4)) {
                // The hash mod 4 gives 0 to 3, which always maps to a horizontal direction.
                Direction d = Direction.from2DDataValue(hash(x, y, z) % 4);
                return HarleyRoomBlocks.facing(HarleyRoomBlocks.CARDS.get().defaultBlockState(), d);
            }
            if ((x == 0 && z == 0) || (x == 6 && z == 7))
                return HarleyRoomBlocks.facing(HarleyRoomBlocks.CLOTH.get().defaultBlockState(),
                        x == 0 ? Direction.SOUTH : Direction.NORTH);
            if (x == 0 && z == 1) return Blocks.BLACK_CARPET.defaultBlockState();
        }
        return null;
    }

    /**
     * Writes only the part of the room inside this chunk. The room spans x and z from -1 to 9, so
     * it touches four chunks. For chunks that miss it, the clamped ranges are empty.
     */
    public static void fill(ChunkAccess chunk) {
        int cx = chunk.getPos().getMinBlockX(), cz = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = Math.max(cx, MIN); x <= Math.min(cx + 15, MAX); x++)
            for (int z = Math.max(cz, MIN); z <= Math.min(cz + 15, MAX); z++)
                for (int y = FLOOR_Y; y <= CEILING_Y; y++) {
                    BlockState s = at(x, y, z);
                    // Positions where at() returns null are left unchanged, not set to air.
                    if (s != null) chunk.setBlockState(m.set(x, y, z), s, false);
                }
    }
}
