/*
 * Builds, once during class initialisation, a fixed set of scenery meshes as world-space quads:
 * eight gates, eight tapering columns, three swords and a partial sphere for the moon. Each shape
 * is described in a local frame by a Builder, turned into rings of points, and lofted into quads
 * by loft, which hands every quad to face. face orients the normal, derives the section from the
 * quad's centroid, and files the Face in the shared section map, in the current gate's list while
 * a gate is being built, and in the moon lists when its material is MOON. After all shapes exist,
 * the static block builds a per-chunk index of occupied section y values, so later lookups only
 * read these maps.
 */
package com.lanvetix.wanderers.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

/**
 * The gates, tower crowns, swords and moon, built as lofted quad geometry and
 * indexed by the section each face's centre falls in.
 */
public final class EuthymiaGates {
    /**
     * One quad: xyz holds four vertices as x,y,z triples, uv four u,v pairs in the same vertex
     * order, the normal is unit length and points away from the shape's inside, rgb is four packed
     * 0xRRGGBB vertex colours or null, and gate is an index into the gate list or NO_GATE.
     */
    public record Face(float[] xyz, float[] uv, int material,
                       float nx, float ny, float nz, int[] rgb, int gate) {}

    /** {@link Face#gate()} for geometry that belongs to no gate. */
    private static final int NO_GATE = -1;

    // --- moon -------------------------------------------------------------

    public static final int WOOD = 0;
    /**
     * Material ids stored in Face.material; WOOD is used for posts, sleeves, the top beam,
     * columns, guards and pommels, LACQUER for the lower beams, the plaque and the sword grip.
     */
    public static final int LACQUER = 1;
    /** Material of the moon's sphere faces. */
    public static final int MOON = 2;
    /** Material of the sword blades. */
    public static final int STEEL = 3;

    /**
     * Filled by face for every MOON-material quad; moonFaces returns this list itself, not a copy.
     */
    private static final List<Face> MOON_FACES = new ArrayList<>();
    /**
     * SectionPos keys of the sections those moon faces fall in.
     */
    private static final Set<Long> MOON_SECTIONS = new HashSet<>();

    public static List<Face> moonFaces() {
        return MOON_FACES;
    }

    public static Set<Long> moonSections() {
        return MOON_SECTIONS;
    }

    // --- torii -------------------------------------------------------------

    private static final List<List<Face>> GATES = new ArrayList<>();
    /**
     * Index of the gate whose faces are being emitted; face tags each Face with it and appends to
     * that gate's list when it is non-negative. Only gate sets it, and it resets it in a finally
     * block so a thrown exception cannot leave later shapes tagged as gate geometry.
     */
    private static int building = NO_GATE;

    public static int gateCount() {
        return GATES.size();
    }

    /**
     * Faces of gate g in emission order; g must lie in 0..gateCount()-1, numbered by the order of
     * the gate calls in the static block, or List.get throws.
     */
    public static List<Face> gate(int g) {
        return GATES.get(g);
    }

    /** Every section holding at least one face that belongs to a gate. */
    public static Set<Long> gateSections() {
        // Recomputed on each call by scanning every section; a section counts as soon as its first
        // gate face is found, hence the break.
        Set<Long> out = new HashSet<>();
        BY_SECTION.forEach((key, faces) -> {
            for (Face f : faces) {
                if (f.gate() >= 0) {
                    out.add(key);
                    break;
                }
            }
        });
        return out;
    }

    /**
     * Section key to every face whose centroid lies in that section. Declared, like the other
     * collections, before the static block so it is already initialised when the block runs;
     * static initialisers run in textual order, so moving the block above them would make face hit
     * null fields.
     */
    private static final Map<Long, List<Face>> BY_SECTION = new HashMap<>();
    /** Which sections hold geometry, per chunk. */
    private static final Map<Long, List<Integer>> SECTIONS_IN_CHUNK = new HashMap<>();

    static {
        // Where the gates stand.
        gate(-40, -66, 6, 6, 2.0, false);
        gate(-66, -88, -6, 1, 1.35, false);
        gate(40, -62, 14, -58, 1.5, false);
        gate(70, -96, -10, 1, 0.9, false);
        // true marks a fallen gate, built with one snapped post and loose, tilted beams.
        gate(101, -38, 38, 3, 1.7, true);
        gate(-112, -34, -30, 2, 2.4, false);
        gate(34, 92, 172, 0, 1.9, false);
        gate(-58, 78, 200, 7, 1.4, true);
        // Tower crowns: solid tapering columns.
        pillar(-50, -30, 10, 5, 3.2, 96.0);
        pillar(30, -52, 0, 0, 2.2, 104.0);
        pillar(56, -44, 20, 1, 2.4, 100.0);
        pillar(68, -24, 0, -12, 3.0, 92.0);
        pillar(78, -4, 15, -16, 3.2, 86.0);
        pillar(-72, 10, 40, 8, 2.8, 88.0);
        pillar(-46, 50, 25, 6, 2.6, 90.0);
        pillar(54, 44, 60, -5, 2.8, 94.0);
        // The moon.
        new Builder(0, 0, 0, 0, 0, 1, 0).moon();
        // Three swords standing point-down with the hilt up.
        sword(122, -6, 25, 9, 1.5);
        sword(84, 34, 70, -12, 1.0);
        sword(-94, 22, -40, -7, 1.3);

        // Runs after every shape so the chunk index sees all sections; each key is split into its
        // chunk x,z and its y, and the y is appended to that chunk's list. Keys in BY_SECTION are
        // unique, so no y repeats within a chunk.
        BY_SECTION.keySet().forEach(key -> SECTIONS_IN_CHUNK
                .computeIfAbsent(ChunkPos.asLong(SectionPos.x(key), SectionPos.z(key)), k -> new ArrayList<>())
                .add(SectionPos.y(key)));
    }

    private EuthymiaGates() {
    }

    private static void gate(double cx, double cz, double facing, double leanDeg, double scale, boolean fallen) {
        // The new gate's index is the list size before adding, so indices count up from zero in
        // call order.
        building = GATES.size();
        GATES.add(new ArrayList<>());
        try {
            gateShape(cx, cz, facing, leanDeg, scale, fallen);
        } finally {
            building = NO_GATE;
        }
    }

    private static void gateShape(double cx, double cz, double facing, double leanDeg, double scale, boolean fallen) {
        // Gates stand on a base height of 54; the +0.5 puts the frame origin at the block centre.
        double y = 54;
        Builder b = new Builder(cx + 0.5, y, cz + 0.5, facing, leanDeg, scale, 0);
        if (!fallen) {
            b.posts(false);
            b.beams();
            return;
        }
        // one post snapped short, the crossbeams shifted and tilted loose
        b.posts(true);
        // A second frame at the same origin, leaned 13 degrees more and shifted -2.5*scale along
        // its own x before rotation, so the beams slide sideways and tilt; with scale 2.0 the
        // shift is -5 blocks.
        new Builder(cx + 0.5, y, cz + 0.5, facing, leanDeg + 13, scale, -2.5 * scale).beams();
    }

    /** A single sword, point down. */
    private static void sword(double cx, double cz, double facing, double leanDeg, double scale) {
        // Swords start at y 52 with the tip at the frame origin; the blade grows upward from
        // there.
        new Builder(cx + 0.5, 52, cz + 0.5, facing, leanDeg, scale, 0).sword();
    }

    private static void pillar(double cx, double cz, double facing, double leanDeg, double halfWidth, double height) {
        // The column's top sits at height + 55 above the base at 52, so 96 becomes 151 local
        // units, lofted in ceil(151 / 4) = 38 steps.
        new Builder(cx + 0.5, 52, cz + 0.5, facing, leanDeg, 1, 0)
                .pillar(halfWidth, height + 55);
    }

    /**
     * Faces whose centroid lies in the given SectionPos key, or an immutable empty list.
     */
    public static List<Face> section(long key) {
        return BY_SECTION.getOrDefault(key, List.of());
    }

    /** The section y indices in the given chunk that hold faces. */
    static List<Integer> sectionsIn(long chunkLong) {
        // Keyed by ChunkPos.asLong, with an immutable empty list for chunks holding no faces. The
        // order of the y values follows HashMap iteration, not height.
        return SECTIONS_IN_CHUNK.getOrDefault(chunkLong, List.of());
    }

    /**
     * Places the shapes in a local frame that is yawed, leaned, scaled and
     * shifted along its x axis.
     */
    private static final class Builder {
        /**
         * s scales lengths but world never applies it; every shape multiplies its local
         * coordinates by s itself. shift is added to local x before rotating.
         */
        final double ox, oy, oz, s, shift;
        /**
         * Row-major 3x3 rotation: the lean turns the frame about local z, tilting its y axis
         * within the x-y plane, then the yaw turns the result about the vertical.
         */
        final double[] m = new double[9];

        Builder(double ox, double oy, double oz, double yawDeg, double leanDeg, double s, double shiftX) {
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.s = s;
            this.shift = shiftX;
            double yaw = Math.toRadians(yawDeg);
            double lean = Math.toRadians(leanDeg);
            double cy = Math.cos(yaw), sy = Math.sin(yaw), cl = Math.cos(lean), sl = Math.sin(lean);
            // R = Ry(yaw) * Rz(lean)
            m[0] = cy * cl;
            m[1] = -cy * sl;
            m[2] = sy;
            m[3] = sl;
            m[4] = cl;
            m[5] = 0;
            m[6] = -sy * cl;
            m[7] = sy * sl;
            m[8] = cy;
        }

        double[] world(double x, double y, double z) {
            // With yaw 0 and lean 0 the matrix is the identity, so local (1, 2, 3) with shift -5
            // lands at origin + (-4, 2, 3).
            x += shift;
            return new double[]{
                    ox + m[0] * x + m[1] * y + m[2] * z,
                    oy + m[3] * x + m[4] * y + m[5] * z,
                    oz + m[6] * x + m[7] * y + m[8] * z};
        }

        // --- uprights, sleeves, beams -------------------------------------

        void posts(boolean snapped) {
            // Full post height is 26*s, 52 with s 2.0. The snapped post keeps this as its taper
            // length, so its radius matches an intact post at each height, but it stops at 0.42*h
            // with a top slanted by 0.55.
            double h = 26 * s;
            post(-1, h, h, 0);
            post(1, h, snapped ? 0.42 * h : h, snapped ? 0.55 : 0);
            // sleeves around the foot of each shaft
            sleeve(-1);
            sleeve(1);
        }

        void beams() {
            // the straight lower tie beam, with the plaque above it
            beam(10.5, 21, 0.62, 0.42, 0.42, 0.0, LACQUER);
            plaque();
            // the curved crossbeam
            beam(12.8, 25.7, 0.70, 1.15, 1.00, 1.1, LACQUER);
            // the top beam with the strongest curl
            beam(14.2, 27.0, 0.72, 1.90, 1.45, 1.5, WOOD);
        }

        // --- the moon ------------------------------------------------------

        private static double smooth(double a, double b, double x) {
            // Hermite smoothstep: x is mapped onto [a, b] as t clamped to [0, 1], so smooth(0.55,
            // 0.97, 0.76) gives t 0.5 and returns 0.5.
            double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
            return t * t * (3 - 2 * t);
        }

        private static int rgb(double r, double g, double b) {
            // Each channel is clamped to 0..255 and truncated, then packed as 0xRRGGBB; rgb(300,
            // 12.9, -4) gives 0xFF0C00.
            return (int) Math.min(255, Math.max(0, r)) << 16
                    | (int) Math.min(255, Math.max(0, g)) << 8
                    | (int) Math.min(255, Math.max(0, b));
        }

        private static double[] blend(double[] a, double[] b, double t) {
            // Linear mix per channel; t 0 gives a and t 1 gives b.
            return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
        }

        /** The moon: a partial sphere coloured per vertex. */
        void moon() {
            // The moon ignores the builder frame: points are computed from this centre directly
            // and passed straight to face.
            double radius = 46;
            double[] centre = {0, 84, -122};
            // craters from a fixed seed, placed on the visible side
            Random rng = new Random(919465L);
            double[][] craters = new double[18][];
            for (int k = 0; k < craters.length; k++) {
                // Crater centres are unit vectors in the same longitude/latitude convention as the
                // sphere grid, within longitude -75..75 and latitude -30..70; the fourth value is
                // the angular radius in radians, 0.07 to 0.27, with the product of two uniforms
                // skewing it toward small craters.
                double lon = Math.toRadians(-75 + rng.nextDouble() * 150);
                double lat = Math.toRadians(-30 + rng.nextDouble() * 100);
                craters[k] = new double[]{Math.cos(lat) * Math.sin(lon), Math.sin(lat),
                        Math.cos(lat) * Math.cos(lon), 0.07 + rng.nextDouble() * rng.nextDouble() * 0.20};
            }
            // the visible part of the sphere, coloured per vertex
            int stacks = 60, slices = 112;
            // The grid covers latitude -42 to 90 in 60 stacks and longitude -115 to 115 in 112
            // slices, so 61 by 113 shared vertices feed 60*112 = 6720 quads; each vertex colour is
            // computed once and reused by up to four quads.
            double[][][] pts = new double[stacks + 1][slices + 1][];
            int[][] cols = new int[stacks + 1][slices + 1];
            for (int i = 0; i <= stacks; i++) {
                double lat = Math.toRadians(-42 + 132.0 * i / stacks);
                for (int j = 0; j <= slices; j++) {
                    double lon = Math.toRadians(-115 + 230.0 * j / slices);
                    double nx = Math.cos(lat) * Math.sin(lon), ny = Math.sin(lat),
                            nz = Math.cos(lat) * Math.cos(lon);
                    pts[i][j] = new double[]{centre[0] + radius * nx, centre[1] + radius * ny, centre[2] + radius * nz};
                    // how directly the point faces the viewpoint at (0, 66, 0)
                    double vx = -pts[i][j][0], vy = 66 - pts[i][j][1], vz = -pts[i][j][2];
                    // Cosine between the outward normal and the direction to the viewpoint: 1
                    // where the surface faces it squarely, 0 or less at and past the visible edge.
                    double facing = (nx * vx + ny * vy + nz * vz) / Math.sqrt(vx * vx + vy * vy + vz * vz);
                    cols[i][j] = moonColour(nx, ny, nz, facing, craters);
                }
            }
            // uv tiles the texture once every four faces in each direction
            for (int i = 0; i < stacks; i++) {
                for (int j = 0; j < slices; j++) {
                    float u0 = (j % 4) / 4f, v0 = (i % 4) / 4f;
                    float u1 = u0 + 0.25f, v1 = v0 + 0.25f;
                    // The sphere centre serves as the inside point, so face orients each normal
                    // outward.
                    face(new double[][]{pts[i][j], pts[i + 1][j], pts[i + 1][j + 1], pts[i][j + 1]},
                            new float[]{u0, v0, u0, v1, u1, v1, u1, v0}, centre, MOON,
                            new int[]{cols[i][j], cols[i + 1][j], cols[i + 1][j + 1], cols[i][j + 1]});
                }
            }
        }

        /** Colour from a mottled surface and craters, reddened and brightened
         * toward the limb on the lit side. */
        private static int moonColour(double nx, double ny, double nz, double facing, double[][] craters) {
            // large-scale mottling
            double maria = 0.5 + 0.22 * Math.sin(3.1 * nx + 1.7 * ny + 0.6)
                    + 0.18 * Math.sin(4.3 * ny - 2.2 * nz + 2.1)
                    + 0.10 * Math.sin(9.1 * nx - 6.3 * ny + 4.0);
            for (double[] c : craters) {
                // Angular distance to the crater centre in units of its radius; the min keeps
                // rounding from pushing the acos argument past 1.
                double d = Math.acos(Math.min(1, nx * c[0] + ny * c[1] + nz * c[2])) / c[3];
                if (d < 1.25) {
                    // Inside the crater the surface darkens, e.g. d 0.5 lowers maria by 0.34 * (1
                    // - 0.125) = 0.2975; from d 1.0 to 1.25 a rim brightens it, by 0.12 at d 1.1,
                    // fading to zero at 1.25. Overlapping craters add up, and maria is clamped
                    // only when blending.
                    maria += d < 1.0 ? -0.34 * (1 - d * d * d) : 0.20 * (1.25 - d) / 0.25;
                }
            }
            double[] base = {8, 4, 6};   // the basin floor, nearly black
            base = blend(base, new double[]{34, 15, 20}, Math.max(0, Math.min(1, maria)));
            // limb is 0 where the surface faces the viewpoint and 1 at or beyond the visible edge.
            double limb = 1 - Math.max(0, facing);
            // which side of the limb is lit
            double hot = nx * -0.62 + ny * 0.78;
            double glare = smooth(0.55, 0.97, limb) * 0.22;
            double burn = smooth(0.74, 0.97, limb) * smooth(-0.1, 0.4, hot);
            double flare = smooth(0.94, 1.0, limb) * smooth(0.25, 0.62, hot);
            // The three blends run from faint to strongest so later tints override: at limb 1 and
            // hot 0.7 every weight is full (glare at its 0.22 cap) and the colour ends as exactly
            // {255, 196, 170}.
            base = blend(base, new double[]{150, 22, 32}, glare);
            base = blend(base, new double[]{226, 38, 44}, burn);
            base = blend(base, new double[]{255, 196, 170}, flare);
            return rgb(base[0], base[1], base[2]);
        }

        /** A blade lofted from six-point rings that widen from the tip and bend
         * off-axis near it, then a guard, a cord-bound grip and a pommel. */
        void sword() {
            int steps = 18, n = 6;
            // The blade runs from the tip at local y 0 up to top, where the guard sits.
            double top = 38 * s;
            List<double[][]> rings = new ArrayList<>();
            List<int[]> rgb = new ArrayList<>();
            for (int i = 0; i <= steps; i++) {
                double u = (double) i / steps;
                // Over the first tenth the width ramps from a quarter to full, then tapers by up
                // to 14% toward the hilt; at u 0.05 half is 2.2*s*0.625.
                double half = 2.2 * s * (u < 0.10 ? 0.25 + 0.75 * u / 0.10 : 1 - 0.14 * u);
                double depth = 0.50 * s * (u < 0.10 ? 0.30 + 0.70 * u / 0.10 : 1.0);
                // the blade bends off-axis toward the tip
                double bend = 3.2 * s * (1 - u) * (1 - u);
                double y = top * u;
                // Six points around the cross-section, the sharp edge at +half and the blunter
                // back on the negative side; entries line up with the colour array below, index 0
                // being the edge.
                double[][] ring = {
                        world(bend + half, y, 0),
                        world(bend + half * 0.25, y, depth),
                        world(bend - half * 0.8, y, depth * 0.7),
                        world(bend - half, y, 0),
                        world(bend - half * 0.8, y, -depth * 0.7),
                        world(bend + half * 0.25, y, -depth)
                };
                rings.add(ring);
                // bright edge, darker flats and back
                int edge = rgb(232, 236, 248), flat = rgb(150, 156, 178), back = rgb(92, 96, 116);
                rgb.add(new int[]{edge, flat, back, back, back, flat});
            }
            // rgb holds one colour array per ring, matching the ring order and length, as loft
            // requires.
            loft(rings, STEEL, rgb);
            // the guard
            drum(top - 0.4 * s, top + 0.75 * s, 3.9 * s, 3.7 * s, 16, WOOD);
            // the cord-bound tang: eight-sided, every second band wrapped white
            List<double[][]> tang = new ArrayList<>();
            List<int[]> binding = new ArrayList<>();
            int wraps = 12;
            for (int i = 0; i <= wraps; i++) {
                // Thirteen rings span 13*s above the guard top; the last lands at top + 13.75*s,
                // where the pommel starts.
                double y = top + 0.75 * s + 13 * s * i / wraps;
                double r = (i % 2 == 0 ? 1.28 : 1.12) * s;
                tang.add(circle(0, y, r, 8, 0));
                // Each band fades between the white and dark colours of its two rings through
                // per-vertex colour.
                int fold = i % 2 == 0 ? rgb(255, 255, 255) : rgb(120, 104, 110);
                int[] four = new int[8];
                Arrays.fill(four, fold);
                binding.add(four);
            }
            loft(tang, LACQUER, binding);
            double pommel = top + 13.75 * s;
            drum(pommel, pommel + 1.5 * s, 1.55 * s, 1.0 * s, 8, WOOD);
        }

        // --- pieces ---------------------------------------------------------

        private void drum(double y, double toY, double rFrom, double rTo, int n, int mat) {
            // Two rings make a single frustum band plus two caps; n is the number of sides.
            List<double[][]> rings = new ArrayList<>();
            rings.add(circle(0, y, rFrom, n, 0));
            rings.add(circle(0, toY, rTo, n, 0));
            loft(rings, mat);
        }

        /** A tapering eight-sided shaft with a faint ripple and a slanted top, capped. */
        void pillar(double halfWidth, double height) {
            // About one ring per 4 units of height, giving steps + 1 rings.
            int steps = (int) Math.ceil(height / 4.0);
            List<double[][]> rings = new ArrayList<>();
            for (int i = 0; i <= steps; i++) {
                double t = (double) i / steps;
                // shallow taper plus a faint ripple; the top ring is slanted
                double r = halfWidth * 1.08 * (1 - 0.20 * t) * (1 + 0.03 * Math.sin(i * 1.7 + halfWidth * 5));
                // Only the top ring gets the 1.6 slant passed to circle.
                rings.add(circle(0, height * t, r, 8, i == steps ? 1.6 : 0));
            }
            loft(rings, WOOD);
        }

        private double postX(int side, double y, double legH) {
            // Posts lean inward: with s 1 and legH 26 the centre is 7.5 from the middle at y 0 and
            // 6.7 at y 26; a negative y, as the sleeve uses, pushes it slightly wider.
            return side * (7.5 - 0.8 * (y / legH)) * s;
        }

        private void post(int side, double legH, double topY, double lean) {
            // Roughly one ring per 3 units; the radius tapers from 1.28*s at the foot to 0.98*s at
            // legH.
            int steps = (int) Math.ceil(topY / 3.0);
            List<double[][]> rings = new ArrayList<>();
            for (int i = 0; i <= steps; i++) {
                double y = topY * i / steps;
                double r = (1.28 - 0.30 * (y / legH)) * s;
                rings.add(circle(postX(side, y, legH), y, r, 14, i == steps ? lean : 0));
            }
            loft(rings, WOOD);
        }

        private void sleeve(int side) {
            double h = 2.4 * s;
            List<double[][]> rings = new ArrayList<>();
            // The sleeve starts 4 units below the base and follows the post's inward slope using
            // the intact post height 26*s, so it hugs the shaft.
            rings.add(circle(postX(side, -4, 26 * s), -4, 1.72 * s, 14, 0));
            rings.add(circle(postX(side, h * 0.8, 26 * s), h * 0.8, 1.60 * s, 14, 0));
            rings.add(circle(postX(side, h, 26 * s), h, 1.36 * s, 14, 0));
            loft(rings, WOOD);
        }

        private double[][] circle(double cx, double cy, double r, int n, double lean) {
            double[][] ring = new double[n][];
            for (int i = 0; i < n; i++) {
                // Vertices start half a step past angle zero; lean raises and lowers each point by
                // lean*r*cos(a), tilting the ring's plane about local z.
                double a = Math.PI * 2 * (i + 0.5) / n;
                ring[i] = world(cx + r * Math.cos(a), cy + lean * r * Math.cos(a), r * Math.sin(a));
            }
            return ring;
        }

        /** A beam lofted along x that curls upward toward its ends, its depth
         * {@code droopIn} at the lower edge and {@code droopOut} at the upper. */
        private void beam(double halfLen, double rise, double thickness,
                          double droopIn, double droopOut, double curl, int mat) {
            double len = halfLen * 2 * s;
            // At least four steps; with halfLen 10.5 and s 2.0, len 42 gives ceil(16.8) = 17
            // steps, so 18 rings.
            int steps = Math.max(4, (int) Math.ceil(len / 2.5));
            List<double[][]> rings = new ArrayList<>();
            for (int i = 0; i <= steps; i++) {
                double t = (double) i / steps * 2 - 1;
                double x = t * halfLen * s;
                // The ends rise by curl*s, since |t|^2.5 is 0 at the middle and 1 at both ends.
                double y = rise * s + curl * s * Math.pow(Math.abs(t), 2.5);
                double v = thickness * s;
                double dIn = droopIn * s, dOut = droopOut * s;
                rings.add(new double[][]{
                        world(x, y - v, -dIn), world(x, y + v, -dOut),
                        world(x, y + v, dOut), world(x, y - v, dIn)});
            }
            loft(rings, mat);
        }

        private void plaque() {
            // the plaque: a small block lofted through three levels
            double w = 0.90 * s, ins = 0.34 * s;
            List<double[][]> rings = new ArrayList<>();
            // Three equal rectangles at rising heights give a box from 21.4*s to 25.2*s in two
            // bands.
            for (double y : new double[]{21.4 * s, 23.2 * s, 25.2 * s}) {
                rings.add(new double[][]{
                        world(-w, y, -ins), world(w, y, -ins),
                        world(w, y, ins), world(-w, y, ins)});
            }
            loft(rings, LACQUER);
        }

        private void loft(List<double[][]> rings, int mat) {
            loft(rings, mat, null);
        }

        /** Quads between consecutive rings, capped at both ends. A non-null
         * {@code tint} gives each ring its own per-vertex colour. */
        private void loft(List<double[][]> rings, int mat, List<int[]> tint) {
            // Every ring and every tint array must have n entries, and at least two rings are
            // needed, since the caps read rc[1] and rc[last - 1].
            int n = rings.get(0).length;
            int last = rings.size() - 1;
            double[][] rc = new double[rings.size()][];
            for (int i = 0; i <= last; i++) {
                rc[i] = average(rings.get(i));
            }
            for (int i = 0; i < last; i++) {
                double[][] a = rings.get(i), b = rings.get(i + 1);
                // v alternates between bands, 0 to 1 then 1 to 0, so texture rows meet at shared
                // rings; u repeats every four quads around.
                float v0 = i % 2, v1 = 1 - v0;
                // The midpoint of the two ring centroids is the inside point that orients each
                // side quad outward.
                double[] mid = average(new double[][]{rc[i], rc[i + 1]});
                for (int k = 0; k < n; k++) {
                    int k2 = (k + 1) % n;
                    float u0 = (k % 4) / 4f, u1 = u0 + 0.25f;
                    int[] col = tint == null ? null
                            : new int[]{tint.get(i)[k], tint.get(i + 1)[k],
                                    tint.get(i + 1)[k2], tint.get(i)[k2]};
                    face(new double[][]{a[k], b[k], b[k2], a[k2]},
                            new float[]{u0, v0, u0, v1, u1, v1, u1, v0}, mid, mat, col);
                }
            }
            cap(rings.get(0), rc[0], rc[1], mat, tint == null ? null : tint.get(0));
            // Each end cap uses the neighbouring ring's centroid as its inside reference, so its
            // normal points away from the shape.
            cap(rings.get(last), rc[last], rc[last - 1], mat, tint == null ? null : tint.get(last));
        }

        private void cap(double[][] ring, double[] centre, double[] inward, int mat, int[] tint) {
            for (int k = 0; k < ring.length; k++) {
                int k2 = (k + 1) % ring.length;
                double[] p = ring[k], q = ring[k2];
                int[] col = tint == null ? null
                        : new int[]{tint[k], tint[k], tint[k2], tint[k2]};
                // A triangle stored as a quad by repeating q; the uv puts the centre at (0.5,
                // 0.5).
                face(new double[][]{centre, p, q, q},
                        new float[]{0.5f, 0.5f, 0, 0, 0.25f, 0, 0.25f, 0}, inward, mat, col);
            }
        }

        /** Normal by cross product, flipped to face away from {@code inside}, so
         * the winding above can stay simple. */
        private void face(double[][] p, float[] uv, double[] inside, int mat) {
            face(p, uv, inside, mat, null);
        }

        /** A non-null {@code rgb} is per-vertex colour, reordered like the xyz so
         * the winding flip carries it along. */
        private void face(double[][] p, float[] uv, double[] inside, int mat, int[] rgb) {
            double[] a = sub(p[1], p[0]);
            // cap faces repeat their last vertex; use the third one then
            double[] b = sub(p[3].equals(p[2]) ? p[2] : p[3], p[0]);
            double nx = a[1] * b[2] - a[2] * b[1];
            double ny = a[2] * b[0] - a[0] * b[2];
            double nz = a[0] * b[1] - a[1] * b[0];
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Quads with a near-zero cross product are dropped entirely and indexed nowhere.
            if (len < 1e-9) {
                return; // degenerate face
            }
            nx /= len;
            ny /= len;
            nz /= len;
            double[] c = average(p);
            double[] out = sub(c, inside);
            int[] order = {0, 1, 2, 3};
            // If the normal points toward the inside reference, the winding is reversed to
            // 0,3,2,1, keeping vertex 0 first, and the normal is flipped to match.
            if (nx * out[0] + ny * out[1] + nz * out[2] < 0) {
                order = new int[]{0, 3, 2, 1};
                nx = -nx;
                ny = -ny;
                nz = -nz;
            }
            float[] xyz = new float[12];
            float[] uvOut = new float[8];
            int[] rgbOut = rgb == null ? null : new int[4];
            for (int i = 0; i < 4; i++) {
                int o = order[i];
                for (int k = 0; k < 3; k++) {
                    xyz[i * 3 + k] = (float) p[o][k];
                }
                uvOut[i * 2] = uv[o * 2];
                uvOut[i * 2 + 1] = uv[o * 2 + 1];
                if (rgbOut != null) {
                    rgbOut[i] = rgb[o];
                }
            }
            // The section comes from the centroid, not the vertices, so a large quad may reach
            // into neighbouring sections; centroid x -65.5 floors to -66 and floorDiv gives -5,
            // where plain division would round toward zero to -4.
            long key = SectionPos.asLong(
                    Math.floorDiv((int) Math.floor(c[0]), 16),
                    Math.floorDiv((int) Math.floor(c[1]), 16),
                    Math.floorDiv((int) Math.floor(c[2]), 16));
            // building is read here, so a face belongs to a gate only when it is emitted inside a
            // gate call.
            Face f = new Face(xyz, uvOut, mat, (float) nx, (float) ny, (float) nz, rgbOut, building);
            BY_SECTION.computeIfAbsent(key, k -> new ArrayList<>()).add(f);
            if (building >= 0) {
                GATES.get(building).add(f);
            }
            if (mat == MOON) {
                MOON_FACES.add(f);
                MOON_SECTIONS.add(key);
            }
        }

        private static double[] sub(double[] a, double[] b) {
            return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
        }

        private static double[] average(double[][] points) {
            double[] c = new double[3];
            for (double[] p : points) {
                for (int k = 0; k < 3; k++) {
                    // Each point is divided as it is added, giving the mean without a separate
                    // division step.
                    c[k] += p[k] / points.length;
                }
            }
            return c;
        }
    }
}
