package com.lanvetix.wanderers.world;

import com.lanvetix.wanderers.block.RakedStoneBlock;
import com.lanvetix.wanderers.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * Euthymia's ground: a raised circular plateau with a raked garden at its
 * centre, surrounded by low dunes of sand. Every block is a pure function of
 * world XZ, so no stored layout is needed.
 */
public final class EuthymiaLayout {

    /** Height of the plateau's top surface. */
    public static final int FLOOR_Y = 64;

    /** Walkable radius. */
    private static final int ARENA_R = 41;

    /**
     * Zen-garden geometry, in block units from the centre: three whorls set
     * at 120 degrees, each with a tail running along the rim, between an
     * inner ring and an outer rim.
     */
    private static final double CENTRE_R = 12.5;
    private static final double RIM_R = 36.0;
    private static final double WHORL_AT = 21.0;
    private static final double WHORL_R = 11.5;

    private static final double TAIL_ARCS = 7.0;

    private static final double BLEND = 3.0;

    /** Radius of the plateau's flat roof. */
    private static final double PLATEAU_R = 70.0;

    /** Base sand level off the plateau. */
    static final int SAND_Y = 54;

    /** Lowest y written. */
    private static final int BASE_Y = 48;

    /** Highest y written. */
    private static final int TOP_Y = 255;

    /** Groove period of the raked garden floor. */
    private static final int RAKE_PERIOD = 3;

    /** Groove period of the ripples outside the arena. */
    private static final int RIPPLE_PERIOD = 5;

    /** Groove period of the field between the whorls. */
    private static final int FIELD_PERIOD = 4;

    /** Groove period used for the renderer's furrow lines. */
    private static final double FINE_PERIOD = 1.0;

    /** Moon position and radius. */
    public static final double MOON_X = 0, MOON_Y = 84, MOON_Z = -122, MOON_R = 46;

    private EuthymiaLayout() {}

    /** Distance from the centre, in block units. */
    private static double radius(int x, int z) {
        // Distances are taken from block centres, so the disc is centred on the corner where
        // blocks -1 and 0 meet, and x = -1 mirrors x = 0.
        return Math.sqrt((x + 0.5) * (x + 0.5) + (z + 0.5) * (z + 0.5));
    }

    /** Inside the walkable disc. */
    public static boolean inArena(int x, int z) {
        return radius(x, z) < ARENA_R;
    }

    /** Roof radius at an XZ, wobbled by noise so the rim is not a perfect circle. */
    private static boolean onPlateau(int x, int z) {
        double r = radius(x, z);
        // Dividing by r leaves only the direction, so the wobble depends on angle alone and
        // samples noise on a circle of radius 2. The half-block offset keeps r at least about
        // 0.71, and the roof edge lies between about 66 and 74.
        return r < PLATEAU_R + 4.0 * noise((x + 0.5) / r * 2 + 5, (z + 0.5) / r * 2 + 5);
    }

    /** Wall: cells outside the walkable disc that border it. */
    private static boolean isWall(int x, int z) {
        // Barrier columns go only on the one-cell ring touching the disc, diagonals included.
        if (inArena(x, z)) return false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (inArena(x + dx, z + dz)) return true;
            }
        }
        return false;
    }

    /** Noise-wobbled concentric ripples for the sand outside the arena. */
    private static double rippled(int x, int z) {
        double d = Math.sqrt((double) x * x + (double) z * z)
                + 2.2 * noise(x * 0.06 + 3, z * 0.06 + 8);
        return groove(d / RIPPLE_PERIOD);
    }

    private static double groove(double phase) {
        return 0.5 + 0.5 * Math.cos((fract(phase) - 0.25) * Math.PI * 2);
    }

    /** Depth quantised to half-steps: 0, 1 or 2. */
    private static int level(double depth) {
        // This gives 0..2 only for depths within 0..1; a depth of 0.25 rounds up to 1.
        return (int) Math.round(depth * 2.0);
    }

    /** Packs the levels of a block's four corners into a base-3 tile index. */
    private static int tile(int x, int z, Corner c) {
        // Each level is 0..2, so the index is 0..80; for example, levels 2, 1, 0, 2 give 2 + 3 + 0
        // + 54 = 59. Neighbouring blocks sample the same corner points, so their tiles meet at
        // matching heights.
        return level(c.depth(x, z)) + 3 * level(c.depth(x + 1, z))
                + 9 * level(c.depth(x + 1, z + 1)) + 27 * level(c.depth(x, z + 1));
    }

    private static BlockState tiled(DeferredBlock<Block> block, int bits) {
        return block.get().defaultBlockState().setValue(RakedStoneBlock.TILE, bits);
    }

    /** 0..1 groove profile of a ring pattern at distance d. */
    private static double rings(double d, double period) {
        return groove(d / period);
    }

    /** Angle from 'to' back to 'from', wrapped into [0, 2*pi). */
    private static double turnDown(double from, double to) {
        // Java's % keeps the sign of the dividend, so negative results are lifted by a full turn.
        double d = (from - to) % (Math.PI * 2);
        return d < 0 ? d + Math.PI * 2 : d;
    }

    private static double spiralLine(int k, double x, double z, double period) {
        double dx = x - whorlX(k), dz = z - whorlZ(k);
        double d = Math.sqrt(dx * dx + dz * dz);
        // The angle term shifts the radius by one period per full turn, so the grooves join into
        // one spiral instead of closed rings. Where atan2 jumps from pi to -pi, the phase moves by
        // exactly 1, which groove() cannot see.
        return groove((WHORL_R - d - Math.atan2(dz, dx) / (Math.PI * 2) * period) / period);
    }

    /** The three whorls at 120 degrees apart. */
    private static double whorlAngle(int k) { return Math.toRadians(-57 + 120 * k); }

    private static double whorlX(int k) { return WHORL_AT * Math.cos(whorlAngle(k)); }

    private static double whorlZ(int k) { return WHORL_AT * Math.sin(whorlAngle(k)); }

    private static double smooth(double from, double to, double v) {
        // Either argument order works; with from above to it falls from 1 to 0. For example,
        // smooth(13, 10, d) is 1 up to d = 10 and 0 from 13.
        double t = Math.max(0, Math.min(1, (v - from) / (to - from)));
        return t * t * (3 - 2 * t);
    }

    private static double mix(double a, double b, double t) { return a + (b - a) * t; }

    /** Inside margin of a whorl's tail, tapering along the rim over a third of a turn. */
    private static double tailInside(int k, double x, double z) {
        double rho = Math.sqrt(x * x + z * z);
        double sweep = Math.toRadians(120.0);
        // Fraction of 120 degrees turned from the whorl's angle toward lower atan2 angles.
        double s = turnDown(whorlAngle(k), Math.atan2(z, x)) / sweep;
        double outer = RIM_R - 3.5;
        // Width is 19 at the whorl's own angle, about 7.7 halfway (s = 0.5), and 0 from 120
        // degrees on. With zero width the result is -|outer - rho|, never positive, so no tail
        // remains.
        double width = s >= 1 ? 0 : 19.0 * Math.pow(1 - s, 1.3);
        return Math.min(outer - rho, rho - (outer - width));
    }

    /** A smooth maximum, so a near-tie rounds off instead of cornering.
     *  Equals max() wherever the pieces are far apart. */
    private static double softMax(double a, double b, double k) {
        // At a tie the result exceeds the larger piece by k/4, e.g. 0.75 for k = 3. Once the
        // pieces differ by k or more, it is exactly max().
        double h = Math.max(k - Math.abs(a - b), 0) / k;
        return Math.max(a, b) + h * h * k * 0.25;
    }

    private interface Corner {
        double depth(int x, int z);
    }

    /**
     * Three sets of straight grooves at different directions, blended by
     * angle around the centre, so the field's direction turns without a seam.
     */
    private static double fieldDepth(double x, double z) {
        double a = Math.atan2(z, x);
        double sum = 0, total = 0;
        for (int i = 0; i < 3; i++) {
            double centre = Math.toRadians(-120 + 120 * i);
            // Scaled by 0.75, a set's weight reaches zero 120 degrees from its centre, where the
            // next set peaks.
            double w = Math.pow(Math.max(0, Math.cos((a - centre) * 0.75)), 3);
            double dir = Math.toRadians(35 + 120 * i);
            sum += w * groove((x * Math.cos(dir) + z * Math.sin(dir)) / FIELD_PERIOD);
            total += w;
        }
        // Falls back to mid-depth if every weight is zero.
        return total < 1e-6 ? 0.5 : sum / total;
    }

    /**
     * @param depth the floor's groove depth
     * @param figure how much of the whorl figure covers this point
     * @param lines the figure's groove lines alone
     */
    private record Garden(double depth, double figure, double lines) {}

    /** The whole raked garden at a point, resolved to one record. */
    private static Garden garden(double x, double z, double period) {
        double best = -1e9, bestDist = 0;
        double rimward = RIM_R - 3.5 - Math.sqrt(x * x + z * z);
        int whorl = 0;
        for (int k = 0; k < 3; k++) {
            double d = Math.hypot(x - whorlX(k), z - whorlZ(k));
            double e = softMax(WHORL_R - d, tailInside(k, x, z), 3.0);
            if (e > best) { best = e; bestDist = d; whorl = k; }
        }
        double outline = mix(rings(WHORL_R - bestDist, period), rings(rimward, period),
                smooth(WHORL_R - 0.5, WHORL_R + 2.5, bestDist));
        // Spiral grooves within 8 blocks of the whorl's centre, the outline beyond 11.
        double lines = mix(spiralLine(whorl, x, z, period), outline,
                smooth(8.0, 11.0, bestDist));
        double keep = Math.max(smooth(13.0, 10.0, bestDist),
                1 - smooth(5.5, 8.5, best));
        // best is a signed margin, positive inside a whorl or its tail; the figure is 0 below -0.9
        // and full above 0.9.
        double figure = smooth(-0.9, 0.9, best) * keep;
        double r = Math.sqrt(x * x + z * z);
        // The field fades out near the figure, the centre ring and the rim.
        double calm = smooth(1.2, 4.5, Math.abs(best))
                * smooth(CENTRE_R + 1.5, CENTRE_R + 4.5, r)
                * smooth(RIM_R - 1.5, RIM_R - 4.5, r);
        double depth = mix(fieldDepth(x, z) * calm, lines, figure);
        double round = Math.max(smooth(CENTRE_R + 1.2, CENTRE_R - 1.2, r),
                smooth(RIM_R - 1.5, RIM_R + 1.5, r));
        double wide = smooth(-2.4, -1.2, best)
                * Math.max(smooth(WHORL_R + 3, WHORL_R, bestDist),
                1 - smooth(8.0, 10.0, best));
        double wideRound = Math.max(smooth(15.5, 14.0, r), smooth(33.0, 34.5, r));
        double ring = rings(r, period);
        // The stored figure reaches wider than the blend weight. wideRound alone is 1 within r 14
        // and beyond r 34.5, so the centre disc and the rim band are always raked stone.
        return new Garden(mix(depth, ring, round),
                Math.max(wide, wideRound), mix(lines * figure, ring, round));
    }

    /** The block a floor position carries: raked stone under the figure,
     *  ripple sand everywhere else. */
    private static BlockState gardenTop(int x, int z) {
        // The block choice samples the block centre while the tile samples its corners, so
        // coverage and groove shape are resolved separately.
        boolean raked = garden(x + 0.5, z + 0.5, RAKE_PERIOD).figure >= 0.5;
        return tiled(raked ? ModBlocks.EUTHYMIA_RAKED_STONE : ModBlocks.EUTHYMIA_RIPPLE_SAND,
                tile(x, z, (a, b) -> garden(a, b, RAKE_PERIOD).depth));
    }

    /**
     * Shadow casters: x, z and half-width of each stone's shadow, which is
     * cast away from the moon.
     */
    private static final double[][] CASTERS = {
            {-50, -30, 3.2}, {30, -52, 2.2}, {56, -44, 2.4}, {68, -24, 3.0}, {78, -4, 3.2},
            {-72, 10, 2.8}, {-46, 50, 2.6}, {54, 44, 2.8}, {-34, -54, 3.4}, {-60, -12, 2.8},
            {50, -24, 3.2}, {-28, 56, 2.6}, {62, 16, 2.4}, {40, 32, 5.0}, {-44, 26, 3.8},
            {12, 54, 4.2}, {-18, -50, 3.4}, {47, -8, 3.0} };

    /** Floor brightness at an XZ: a soft central pool, darkened by the casters' shadows. */
    public static double floorLight(double x, double z) {
        // The pool is centred at (0, -6): full light within 10 blocks of it, 0.6 beyond 62.
        double light = mix(0.6, 1.0, 1 - smooth(10, 62, Math.hypot(x, z + 6)));
        for (double[] c : CASTERS) {
            double ux = c[0] - MOON_X, uz = c[1] - MOON_Z, L = Math.hypot(ux, uz);
            ux /= L; uz /= L;
            double dx = x - c[0], dz = z - c[1];
            double along = dx * ux + dz * uz;
            // Only points from 1 block in front of a caster to 85 blocks behind it, along the
            // moon-to-caster direction, can be shaded.
            if (along < -1 || along > 85) continue;
            double side = Math.abs(dz * ux - dx * uz);
            double reach = smooth(-1, 1, along) * (1 - smooth(45, 85, along));
            // Each shadow at most halves the light, and overlapping shadows multiply, so two give
            // a quarter. The soft edge widens with distance; at 40 blocks it runs 3.5 past the
            // half-width.
            light *= 1 - 0.5 * reach * (1 - smooth(c[2], c[2] + 1.5 + along * 0.05, side));
        }
        return light;
    }

    /** Whiteness of the floor, fading out from near the centre. */
    public static double floorWhite(double x, double z) {
        return 1 - smooth(6, 30, Math.hypot(x - 0.5, z + 4.5));
    }

    /** 0..1 furrow line at an XZ, for the renderer. Set wherever the top-face
     *  lines would be drawn; zero outside the arena. */
    public static double furrow(double x, double z) {
        // Uses continuous coordinates and a period of 1, finer than the block tiles.
        if (x * x + z * z < ARENA_R * ARENA_R) return garden(x, z, FINE_PERIOD).lines;
        return 0.0;
    }

    public static int groundY(int x, int z) {
        // Matches fill(): plateau columns top out at FLOOR_Y, others at the sand height, not
        // counting a loose stone above it.
        return onPlateau(x, z) ? FLOOR_Y : sandY(x, z);
    }

    private static int sandY(int x, int z) {
        double dune = noise(x * 0.035, z * 0.035) * 1.2 + noise(x * 0.11 + 40, z * 0.11 + 9) * 0.5;
        // Dunes add about -1.7 to 1.7 before rounding, so the sand top lies between 52 and 56.
        return SAND_Y + (int) Math.round(dune);
    }

    /** Writes one chunk of the field. */
    static void fill(ChunkAccess chunk) {
        Writer out = new Writer(chunk);
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();

        BlockState kerb = ModBlocks.EUTHYMIA_KERB.get().defaultBlockState();
        BlockState sand = ModBlocks.EUTHYMIA_SAND.get().defaultBlockState();
        BlockState rock = Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        BlockState barrier = Blocks.BARRIER.defaultBlockState();

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = x0 + lx, z = z0 + lz;
                if (onPlateau(x, z)) {
                    for (int y = BASE_Y; y < FLOOR_Y; y++) out.set(x, y, z, kerb);
                    out.set(x, FLOOR_Y, z, inArena(x, z) ? gardenTop(x, z)
                            : tiled(ModBlocks.EUTHYMIA_RIPPLE_SAND, tile(x, z, EuthymiaLayout::rippled)));
                    if (isWall(x, z)) {
                        for (int y = FLOOR_Y + 1; y <= TOP_Y; y++) out.set(x, y, z, barrier);
                    }
                } else {
                    int top = sandY(x, z);
                    for (int y = BASE_Y; y <= top; y++) out.set(x, y, z, sand);
                    long h = hash(x, z);
                    // Stray stones resting on the sand, and patches where the
                    // sand's top block is rock.
                    if ((h & 63) == 0) out.set(x, top + 1, z, rock);
                    // x >> 3 rounds down, so negative coordinates also group into 8-by-8 patches.
                    // About 1 patch in 32 is picked, and 3 columns in 4 inside it get a rock top.
                    if ((hash(x >> 3, z >> 3) & 31) == 0 && (h & 3) != 0) out.set(x, top, z, rock);
                }
            }
        }

        // Stones are written after the ground so they replace it where they overlap, and anchors
        // come last so no stone overwrites them.
        stones(out, x0, z0);

        // Gate anchors: one in the chunk's corner column, in the top block of
        // each section that EuthymiaGates names for this chunk.
        BlockState anchor = ModBlocks.EUTHYMIA_GATE_ANCHOR.get().defaultBlockState();
        for (int section : EuthymiaGates.sectionsIn(chunk.getPos().toLong())) {
            // The Writer drops y outside 48 to 255, so a section whose top block falls outside
            // that band gets no anchor.
            out.set(x0, section * 16 + 15, z0, anchor);
        }
    }

    /** Positional chunk writer that keeps the column heightmaps in step. */
    private static final class Writer {
        final ChunkAccess chunk;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final Heightmap ocean, surface;
        final int x0, z0;

        Writer(ChunkAccess chunk) {
            this.chunk = chunk;
            ocean = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
            surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
            x0 = chunk.getPos().getMinBlockX();
            z0 = chunk.getPos().getMinBlockZ();
        }

        void set(int x, int y, int z, BlockState state) {
            int lx = x - x0, lz = z - z0;
            // Writes outside this chunk or the 48 to 255 band are silently dropped.
            if (lx < 0 || lx > 15 || lz < 0 || lz > 15) return;
            if (y < BASE_Y || y > TOP_Y) return;
            chunk.setBlockState(pos.set(lx, y, lz), state, false);
            // Both generation heightmaps are updated on every write, so later reads of them see
            // the written blocks.
            ocean.update(lx, y, lz, state);
            surface.update(lx, y, lz, state);
        }
    }

    /**
     * Standing stones (x, z, radius, height) rising from the plateau floor,
     * and boulders (x, z, radius) lying on it. Each is bounds-tested so a
     * chunk only loops over the stones near it.
     */
    private static final double[][] STANDING = {
            {-34, -54, 3.4, 15}, {-60, -12, 2.8, 12}, {50, -24, 3.2, 16},
            {-28, 56, 2.6, 11}, {62, 16, 2.4, 10} };
    /**
     * The last ten CASTERS entries share the centres listed in STANDING and BOULDERS, so moving a
     * stone here does not move its shadow.
     */
    private static final double[][] BOULDERS = {
            {40, 32, 6.0}, {-44, 26, 4.5}, {12, 54, 5.0}, {-18, -50, 4.0}, {47, -8, 3.5} };

    private static final BlockState[] DARK_STONE = {
            Blocks.DEEPSLATE.defaultBlockState(), Blocks.COBBLED_DEEPSLATE.defaultBlockState(),
            Blocks.TUFF.defaultBlockState(), Blocks.COBBLED_DEEPSLATE.defaultBlockState() };
    private static final BlockState[] PALE_STONE = {
            Blocks.ANDESITE.defaultBlockState(), Blocks.TUFF.defaultBlockState(),
            Blocks.COBBLESTONE.defaultBlockState(), Blocks.ANDESITE.defaultBlockState() };

    private static BlockState stoneAt(BlockState[] palette, int x, int y, int z) {
        double v = noise(x * 0.31 + y * 0.17, z * 0.31 - y * 0.23) * 0.5 + 0.5;
        // Noise can slightly exceed 1, so v can land just over 1 and the raw index can equal the
        // palette length. The min keeps it on the last entry.
        return palette[Math.min(palette.length - 1, (int) (v * palette.length))];
    }

    private static void stones(Writer out, int x0, int z0) {
        for (int n = 0; n < STANDING.length; n++) {
            double[] s = STANDING[n];
            // The widest layer is 1.18 radii, enlarged by at most sqrt(1.3), about 1.14, by the
            // noise, plus 0.28 radii of sway. That totals about 1.63, inside 1.7.
            double reach = s[2] * 1.7;
            if (s[0] + reach < x0 || s[0] - reach > x0 + 16
                    || s[1] + reach < z0 || s[1] - reach > z0 + 16) continue;
            // Each layer is a noisy ellipse that tapers with height and sways
            // sideways, so the stone leans and narrows toward its tip.
            for (int y = 0; y <= s[3]; y++) {
                double t = y / s[3];
                double r = s[2] * (1.18 - 0.74 * t);
                double cx = s[0] + Math.sin(t * 2.6 + n) * s[2] * 0.28;
                for (int x = x0; x < x0 + 16; x++) {
                    for (int z = z0; z < z0 + 16; z++) {
                        // Squashed along z so the stones read as slim blades.
                        double dx = (x + 0.5 - cx) / r, dz = (z + 0.5 - s[1]) / (r * 0.8);
                        if (dx * dx + dz * dz
                                < 1.0 + 0.3 * noise(x * 0.4 + y * 0.2 + n, z * 0.4 - y * 0.2)) {
                            // Layers start one above FLOOR_Y and include s[3], so a height of 15
                            // fills y 65 to 80.
                            out.set(x, 65 + y, z, stoneAt(DARK_STONE, x, y, z));
                        }
                    }
                }
            }
        }
        for (int n = 0; n < BOULDERS.length; n++) {
            double[] b = BOULDERS[n];
            // A boulder spans at most about sqrt(1.35), roughly 1.16 radii, along x, inside this
            // 1.4.
            double reach = b[2] * 1.4;
            if (b[0] + reach < x0 || b[0] - reach > x0 + 16
                    || b[1] + reach < z0 || b[1] - reach > z0 + 16) continue;
            // The centre sits 0.3 radii above the floor and layers begin at 65, so the lower part
            // of the ellipsoid is never written; a radius-6 boulder reaches y 71.
            double cy = FLOOR_Y + b[2] * 0.30;
            for (int x = x0; x < x0 + 16; x++) {
                for (int z = z0; z < z0 + 16; z++) {
                    for (int y = 65; y <= cy + b[2]; y++) {
                        double u = (x + 0.5 - b[0]) / b[2];
                        double v = (y + 0.5 - cy) / (b[2] * 0.72);
                        double w = (z + 0.5 - b[1]) / (b[2] * 0.86);
                        if (u * u + v * v + w * w
                                < 1.0 + 0.35 * noise(x * 0.3 + n * 5, z * 0.3 + y * 0.3)) {
                            out.set(x, y, z, stoneAt(PALE_STONE, x, y, z));
                        }
                    }
                }
            }
        }
    }

    private static double fract(double v) { return v - Math.floor(v); }

    /** Smooth value noise in roughly [-1,1], seamless per integer cell. */
    private static double noise(double x, double z) {
        // Math.floor keeps negative inputs in the lower cell; a plain cast would put -0.5 in cell
        // 0.
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double fx = x - ix, fz = z - iz;
        // The smoothstep fade gives the noise a continuous slope across cell edges.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = unit(ix, iz), b = unit(ix + 1, iz);
        double c = unit(ix, iz + 1), d = unit(ix + 1, iz + 1);
        return mix(mix(a, b, fx), mix(c, d, fx), fz);
    }

    private static double unit(int x, int z) {
        // Twenty hash bits divided by 0x7FFFF give 0 to just over 2, so the result spans -1 to
        // about 1.000002.
        return ((hash(x, z) >>> 12) & 0xFFFFF) / (double) 0x7FFFF - 1.0;
    }

    /** Deterministic per-cell hash, independent of any seed or level RNG. */
    private static long hash(int a, int b) {
        // Long arithmetic wraps on overflow; the shift-xor and multiply steps spread the bits so
        // adjacent cells get unrelated values.
        long h = a * 341873128712L + b * 132897987541L + 24301L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return h;
    }
}
