package com.lanvetix.wanderers.world;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds the Dreamscape: a round, roofed cavern with a moss floor, a small pool, a glowing orb and
 * vines hanging from the walls. Deterministic, and skipped once the chamber exists.
 */
public final class DreamShaper {

    /**
     * Horizontal radius 26 around (0, 0); columns past radius 24 are solid wall, leaving a ring
     * two blocks thick.
     */
    private static final int ROOM_R = 26;
    private static final int FLOOR_Y = 4;
    private static final int CEIL_Y = 24;
    // Centre and radius of the Remembered Orb.
    private static final int ORB_X = 0;
    /**
     * The orb spans y 4 to 14 and z 11 to 21, sitting just above the floor at y 4.
     */
    private static final int ORB_Y = 9;
    private static final int ORB_Z = 16;
    private static final int ORB_R = 5;

    private DreamShaper() {
    }

    /** Builds the dream chamber if it isn't there yet (sentinel = the ceiling block at the centre). */
    public static void ensureBuilt(ServerLevel level) {
        // The centre ceiling block is placed by carveCavern, so its presence means the chamber was
        // already built; replacing it with anything else triggers a full rebuild.
        BlockPos sentinel = new BlockPos(0, CEIL_Y, 0);
        if (level.getBlockState(sentinel).is(Blocks.DEEPSLATE)) {
            return;
        }

        // Deterministic, so a rebuild never disagrees with itself.
        Random rng = new Random(201399066L);

        // Order matters: the orb overwrites floor and ceiling nothing, but vines test for air, so
        // they must come after the cavern is carved.
        carveCavern(level, rng);
        buildOrb(level);
        drapeVines(level, rng);
    }

    private static void carveCavern(ServerLevel level, Random rng) {
        BlockState shell = Blocks.DEEPSLATE.defaultBlockState();
        BlockState moss = Blocks.MOSS_BLOCK.defaultBlockState();
        BlockState flower = Blocks.BLUE_ORCHID.defaultBlockState();
        BlockState lantern = Blocks.SEA_LANTERN.defaultBlockState();
        BlockState water = Blocks.WATER.defaultBlockState();

        // Columns outside this radius become solid wall from floor to ceiling.
        final int taperStart = 24;
        // Compared against squared distance to avoid square roots: 24 squared is 576, 26 squared
        // is 676.
        final int innerWall = taperStart * taperStart;
        final int r2 = ROOM_R * ROOM_R;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -ROOM_R; x <= ROOM_R; x++) {
            for (int z = -ROOM_R; z <= ROOM_R; z++) {
                int d2 = x * x + z * z;
                if (d2 > r2) {
                    continue;
                }
                if (d2 > innerWall) {
                    // Outer rim: fill the whole column from floor to ceiling.
                    for (int y = FLOOR_Y; y <= CEIL_Y; y++) {
                        level.setBlock(pos.set(x, y, z), shell, Block.UPDATE_CLIENTS);
                    }
                    continue;
                }
                // Interior air between floor and ceiling is never set, so whatever already fills
                // those blocks stays.
                level.setBlock(pos.set(x, CEIL_Y, z), shell, Block.UPDATE_CLIENTS);
                // 36 is radius 6 squared around the orb's footprint, one block wider than the orb
                // itself.
                boolean nearOrb = (x - ORB_X) * (x - ORB_X) + (z - ORB_Z) * (z - ORB_Z) <= 36;
                if (inPool(x, z)) {
                    level.setBlock(pos.set(x, FLOOR_Y, z), water, Block.UPDATE_CLIENTS);
                } else if (!nearOrb && rng.nextFloat() < 0.02f) {
                    level.setBlock(pos.set(x, FLOOR_Y, z), lantern, Block.UPDATE_CLIENTS);
                } else {
                    level.setBlock(pos.set(x, FLOOR_Y, z), moss, Block.UPDATE_CLIENTS);
                    // About 35% of moss columns away from the orb get an orchid on top.
                    if (!nearOrb && rng.nextFloat() < 0.35f) {
                        level.setBlock(pos.set(x, FLOOR_Y + 1, z), flower, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    /** Pool boundary: an ellipse centred at (-11, -2) with radii 7 along x and 5 along z. */
    private static boolean inPool(int dx, int dz) {
        // Example: dx -11, dz -2 is the pool centre (0); dx -4, dz -2 gives nx 1, nz 0, on the
        // edge.
        double nx = (dx + 11) / 7.0;
        double nz = (dz + 2) / 5.0;
        return nx * nx + nz * nz <= 1.0;
    }

    private static void buildOrb(ServerLevel level) {
        BlockState glass = Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
        BlockState lantern = Blocks.SEA_LANTERN.defaultBlockState();
        int r2 = ORB_R * ORB_R;
        // Squared radii: core up to 2 is lantern, shell from 4 out to 5 is glass; the band between
        // keeps its existing blocks.
        int coreR2 = 4;
        int glassFrom = 16;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -ORB_R; x <= ORB_R; x++) {
            for (int y = -ORB_R; y <= ORB_R; y++) {
                for (int z = -ORB_R; z <= ORB_R; z++) {
                    int d2 = x * x + y * y + z * z;
                    if (d2 > r2) {
                        continue;
                    }
                    pos.set(ORB_X + x, ORB_Y + y, ORB_Z + z);
                    if (d2 <= coreR2) {
                        level.setBlock(pos, lantern, Block.UPDATE_CLIENTS);
                    } else if (d2 >= glassFrom) {
                        level.setBlock(pos, glass, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    private static void drapeVines(ServerLevel level, Random rng) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 48; i++) {
            double angle = rng.nextDouble() * Math.PI * 2.0;
            double ux = Math.cos(angle);
            double uz = Math.sin(angle);
            // Rounding 24 times the unit direction, stepped back along the dominant axis while it
            // falls in the wall, lands the vine on the innermost air ring, just inside the wall.
            int wx = (int) Math.round(ux * 24.0);
            int wz = (int) Math.round(uz * 24.0);
            while (wx * wx + wz * wz > 24 * 24) {
                if (Math.abs(ux) >= Math.abs(uz)) {
                    wx -= Integer.signum(wx);
                } else {
                    wz -= Integer.signum(wz);
                }
            }
            // The vine attaches to whichever axis dominates the direction, facing the wall it
            // hangs on.
            Direction face = Math.abs(ux) >= Math.abs(uz)
                    ? (ux > 0 ? Direction.EAST : Direction.WEST)
                    : (uz > 0 ? Direction.SOUTH : Direction.NORTH);
            BlockState vine = Blocks.VINE.defaultBlockState()
                    .setValue(VineBlock.getPropertyForFace(face), true);
            // Vines run 3 to 7 blocks down from just under the ceiling and stop above the floor.
            int length = 3 + rng.nextInt(5);
            for (int y = CEIL_Y - 1; y > CEIL_Y - 1 - length && y > FLOOR_Y; y--) {
                pos.set(wx, y, wz);
                // Only air is replaced, so vines never overwrite the orb, flowers or other vines.
                if (level.getBlockState(pos).isAir()) {
                    level.setBlock(pos, vine, Block.UPDATE_CLIENTS);
                }
            }
        }
    }
}
