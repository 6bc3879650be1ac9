package com.lanvetix.wanderers.world;

import com.lanvetix.wanderers.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Chunk-by-chunk shaping of the moon: noise surface, craters, boulders.
 * Everything is a pure function of (x, z), so shaping order never matters and
 * chunks never need to see their neighbours.
 *
 * <p>Columns above the base height {@value #SURFACE_BASE} are filled with moon
 * blocks up to their surface; columns below it are carved to air down to their
 * surface. The spawn pad around (0, 0) stays flat at the base height.
 */
public final class MoonShaper {

    private static final int SURFACE_BASE = 8;
    private static final int MIN_SURFACE = 3;
    private static final int MAX_SURFACE = 34;
    private static final int PAD_R = 5;           // flat spawn pad radius
    private static final int CELL = 72;           // crater lattice spacing (blocks)

    private MoonShaper() {}

    /** Player spawn height: first free block on the spawn pad. */
    public static int spawnY() {
        return SURFACE_BASE + 1;
    }

    /** Shape terrain, craters and boulders into {@code cp}. */
    public static void shapeChunk(ServerLevel level, ChunkPos cp) {
        BlockState regolith = ModBlocks.MOON_BLOCK.get().defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int x0 = cp.getMinBlockX();
        int z0 = cp.getMinBlockZ();

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = x0 + lx;
                int z = z0 + lz;
                int surf = surfaceAt(x, z);

                // Raise columns above the base with regolith; carve columns
                // below it down to their surface.
                if (surf > SURFACE_BASE) {
                    // Only the range above the base is filled. This relies on the chunk already
                    // being solid up to SURFACE_BASE.
                    for (int y = SURFACE_BASE + 1; y <= surf; y++) {
                        // Flag 2 sends client updates without neighbour block updates, so shaping
                        // triggers no physics chains.
                        level.setBlock(pos.set(x, y, z), regolith, 2);
                    }
                } else if (surf < SURFACE_BASE) {
                    // Carving stops at the base, so a column at surface 3 removes blocks 4 through
                    // 8.
                    for (int y = surf + 1; y <= SURFACE_BASE; y++) {
                        level.setBlock(pos.set(x, y, z), air, 2);
                    }
                }

                // Sparse single-block boulders on ground at or above the base.
                if (surf >= SURFACE_BASE && boulderAt(x, z)) {
                    level.setBlock(pos.set(x, surf + 1, z), regolith, 2);
                }
            }
        }
    }

    /** Surface height (terrain top block) at an absolute column. */
    public static int surfaceAt(int x, int z) {
        // Guaranteed-flat landing pad at worldspawn, independent of noise.
        if (x * x + z * z <= PAD_R * PAD_R) {
            return SURFACE_BASE;
        }
        // Rolling relief: low-frequency gentle swells everywhere, plus a
        // highland emphasis gated by a very-low-frequency selector so highland
        // and gentle country occur in patches.
        double gentle = valueNoise(x * 0.0125, z * 0.0125) * 8.0;
        double highland = valueNoise(x * 0.0150 + 50.5, z * 0.0150 + 50.5) * 20.0;
        double selector = valueNoise(x * 0.006 + 200.5, z * 0.006 + 200.5);
        // The selector is mapped so t reaches 1 once the noise is above about 0.475 and stays 0
        // below -0.15. The blend is gentle-only, highland-only, or a ramp between.
        double t = clamp((selector + 0.15) * 1.6, 0.0, 1.0);
        double relief = gentle + (highland - gentle) * t;
        double crater = craterField(x, z);
        int surf = (int) Math.round(SURFACE_BASE + relief + crater);
        // Clamped to 3..34, so deep craters on high ground never cut below y=3.
        return Math.max(MIN_SURFACE, Math.min(MAX_SURFACE, surf));
    }

    /** Deepest crater bowl from the nearest lattice cells, or a rim if none. */
    private static double craterField(int x, int z) {
        double bowl = 0.0;
        double rim = 0.0;
        int baseCX = Math.floorDiv(x, CELL);
        int baseCZ = Math.floorDiv(z, CELL);
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                int cx = baseCX + ox;
                int cz = baseCZ + oz;
                // Primes scatter neighbouring cell indices before hashing, so adjacent cells get
                // unrelated crater layouts.
                long h = hash(cx * 7919, cz * 104729);
                // About 150 of 256 cells carry a crater.
                if ((h & 0xFF) >= 150) continue;
                // Centre offsets are 0..63 within a 72-block cell. Searching the 3×3 neighbourhood
                // covers radii up to 38 that spill into adjacent cells.
                double fx = cx * (double) CELL + ((h >>> 8) & 63);
                double fz = cz * (double) CELL + ((h >>> 14) & 63);
                double size = 7 + ((h >>> 20) & 31); // 7..38 block radius
                double dist = Math.sqrt((x - fx) * (x - fx) + (z - fz) * (z - fz));
                double r = dist / size;
                if (r < 1.0) {
                    // Flat-bottomed bowl, max depth 32 percent of radius.
                    double r2 = r * r;
                    // Example: size 20 at its centre is 6.4 deep. At r=0.5 it is
                    // 6.4×(1−0.0625)=6.0, giving a flat floor and steep walls.
                    double depth = size * 0.32 * (1.0 - r2 * r2);
                    bowl = Math.min(bowl, -depth);
                } else if (r < 1.16) {
                    rim = Math.max(rim, 1.5);
                }
            }
        }
        // Any bowl overrides rims, so overlapping craters never raise a ridge inside another's
        // floor.
        return bowl < 0.0 ? bowl : rim;
    }

    /**
     * Value noise, range [-1, 1). Interpolates integer-lattice hashes with a
     * smoothstep curve.
     */
    private static double valueNoise(double x, double z) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double sx = smoothstep(x - x0);
        double sz = smoothstep(z - z0);
        double n00 = hashUnit(x0, z0);
        double n10 = hashUnit(x0 + 1, z0);
        double n01 = hashUnit(x0, z0 + 1);
        double n11 = hashUnit(x0 + 1, z0 + 1);
        return lerp(lerp(n00, n10, sx), lerp(n01, n11, sx), sz);
    }

    /** Deterministic lattice value in [-1, 1). */
    private static double hashUnit(int x, int z) {
        // 21 bits scaled by 2^20 give 0..2 minus 1, so the range is [-1, 1).
        return ((hash(x, z) >>> 11) & 0x1FFFFF) / (double) 0x100000 - 1.0;
    }

    /** Cubic ease curve: 0 at 0, 1 at 1, zero slope at both ends. */
    private static double smoothstep(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static boolean boulderAt(int x, int z) {
        long h = hash(x * 73856093, z * 19349663);
        // One column in 128, and none within radius 8 of the origin, clear of the flat pad.
        return (h & 0x7F) == 0 && x * x + z * z > 64; // outside the pad area
    }

    private static long hash(int a, int b) {
        // The overflow wrap is part of the mixing. The shifts and multiplies afterwards spread the
        // high bits into the low bits used by the callers.
        long h = a * 341873128712L + b * 132897987541L + 13198889213677L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        return h;
    }
}
