package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.client.fx.hq.CartethyiaHq;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Ground effects for the Gale of Tides: a rolling, glowing ocean swell, a ring of mist bands at its
 * rim, drifting light motes and a lit road along a bearing. All of it is vertex FX drawn per frame.
 * Time-banded, no per-tick state.
 */
final class GaleGroundFx {

    private GaleGroundFx() {
    }

    private static final ResourceLocation DEEP = CartethyiaHq.tex("dome_deep");
    private static final ResourceLocation CAUSTIC = CartethyiaHq.tex("dome_caustic"); // lit caps, foam
    private static final ResourceLocation MIST = CartethyiaHq.tex("mist_band"); // mist bands at the rim
    private static final ResourceLocation GLOW = CartethyiaHq.tex("glow"); // motes, lit road
    private static final ResourceLocation STAR4 = CartethyiaHq.tex("star4"); // glints along the lit road

    // Palette
    private static final float[] TROUGH = {0.015f, 0.05f, 0.16f};   // wave troughs (deep navy)
    private static final float[] CREST = {0.10f, 0.32f, 0.72f};    // wave crests (saturated blue)
    private static final float[] LIGHT = {0.35f, 0.70f, 1.00f};    // crests / foam / specular (sky blue)
    private static final float[] PINK = {1.0f, 0.30f, 0.55f};    // path tint driven by red
    private static final float[] FOAM = {0.75f, 0.92f, 1.00f};    // breaking edge
    private static final float[] MIST_TINT = {0.40f, 0.66f, 0.90f};
    private static final float[] WHITE = {1.0f, 1.0f, 1.0f};

    /** Sea timeline (ticks). */
    static final float SEA_IN_FROM = 2, SEA_IN_TO = 20; // the ocean blooms up and out
    static final float SEA_BREAK = 55;                  // begins to break apart
    static final float SEA_GONE = 64;                   // back to nothing by end

    private static final float SEA_R = 34f;  // ocean reach
    private static final int GRID = 44;      // surface grid resolution
    private static final int MOTES = 120;    // drifting light motes

    /** Lifetime of the world-fixed ground light along a bearing. */
    private static final float LIT_LIFE = 44;

    private static float ramp(float t, float a, float b) {
        // Callers must pass b > a, since a == b would divide by zero.
        return Mth.clamp((t - a) / (b - a), 0, 1);
    }

    private static float ease(float x) {
        // Smoothstep. It expects x in 0..1, which ramp guarantees.
        return x * x * (3 - 2 * x);
    }

    /** Procedural swell: layered sines for a multi-direction sea (no per-tick state). */
    private static float wave(float x, float z, float T) {
        return 0.20f * Mth.sin(0.55f * x + 0.25f * z - 1.6f * T)
                + 0.13f * Mth.sin(-0.30f * x + 0.70f * z - 1.9f * T + 1.3f)
                + 0.07f * Mth.sin(1.3f * x + 1.1f * z - 2.7f * T + 2.0f)
                + 0.04f * Mth.sin(2.3f * x - 1.7f * z - 3.5f * T + .4f);
    }

    /** Static "noise" for break texture — a fixed blend of sines over the surface (not time-dependent). */
    private static float breakNoise(float x, float z) {
        float n = 0.5f
                + 0.25f * Mth.sin(0.21f * x + 0.9f) * Mth.sin(0.17f * z + 2.1f)
                + 0.15f * Mth.sin(0.47f * x - 0.39f * z + 0.5f)
                + 0.10f * Mth.sin(0.93f * z + 0.81f * x + 1.7f);
        return Mth.clamp(n, 0, 1);
    }

    /**
     * The ocean surface. {@code beam} scales the lit path running toward the camera and {@code red}
     * tints that path from light blue toward pink. Two passes: body and caustic light.
     */
    static void sea(MultiBufferSource buffers, Matrix4f m, Vec3 ground, float t, float beam, float red) {
        if (t < SEA_IN_FROM || t >= SEA_GONE) return;
        long t0 = FxProfiler.start();
        try {
            seaUntimed(buffers, m, ground, t, beam, red);
        } finally {
            FxProfiler.stop("gale_sea", t0);
        }
    }

    private static void seaUntimed(MultiBufferSource buffers, Matrix4f m, Vec3 ground,
                                   float t, float beam, float red) {
        float reach = SEA_R * ease(ramp(t, SEA_IN_FROM, SEA_IN_TO));
        // Wave height peaks at tick 26, after the reach is full at tick 20.
        float swell = ease(ramp(t, SEA_IN_FROM, SEA_IN_FROM + 24)); // wave height builds with the bloom
        float brk = ramp(t, SEA_BREAK, SEA_GONE);
        // This converts ticks to seconds, at 20 ticks per second.
        float T = t / 20f;
        // Surface samples, computed ONCE and shared by both passes so the light maps exactly to crests.
        int n = GRID + 1;
        // 68 blocks across divided by 44 cells gives about 1.55 blocks per cell.
        float step = (SEA_R * 2) / GRID;
        // There is one sample per grid vertex, 45 × 45 = 2025. Both passes read the same values.
        float[] hx = new float[n * n], al = new float[n * n], edge = new float[n * n], lit = new float[n * n];
        // Lit path: runs from the centre of the sea toward the camera, measured in a frame
        // aligned with that direction.
        double toCamX = -ground.x, toCamZ = -ground.z;
        double len = Math.sqrt(toCamX * toCamX + toCamZ * toCamZ);
        // Ground is treated as camera-relative, so its negation points from the sea centre to the
        // camera. When the camera sits almost straight above the centre that direction is
        // undefined, so +X is used instead of dividing by a near-zero length.
        double dirX = len < 1e-3 ? 1 : toCamX / len, dirZ = len < 1e-3 ? 0 : toCamZ / len;   // toward the camera
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                float x = -SEA_R + i * step, z = -SEA_R + j * step;
                float r = Mth.sqrt(x * x + z * z);
                float h = wave(x, z, T) * swell;
                // Alpha combines two fades. One is the blooming front, which has a 4-block soft
                // edge. The other is a fixed fade from 0.72 of SEA_R to the rim, so from about
                // 24.5 to 34 blocks.
                float a = Mth.clamp((reach - r) / 4f, 0, 1) * (1 - ease(ramp(r, SEA_R * 0.72f, SEA_R)));
                float nz = breakNoise(x, z);
                if (brk > 0) {
                    // This dissolves the sea through the fixed noise as brk rises. At nz equal to
                    // brk the alpha is 0.3. It reaches 1 about 0.1 above brk and 0 about 0.04
                    // below it.
                    a *= Mth.clamp((nz - brk) * 7f + 0.3f, 0, 1);
                    // Foam lines the dissolving boundary within about 0.1 of brk. Below brk 0.02
                    // it stays 0. It also stays 0 before the break, because the array starts
                    // zeroed.
                    edge[j * n + i] = brk > 0.02f ? Mth.clamp(1 - Math.abs(nz - brk) * 10f, 0, 1) : 0;
                    h -= brk * 0.45f;
                }
                // Gaussian band around the path, widening with distance, scaled by beam.
                double along = (double) x * dirX + z * dirZ;                 // distance along the path
                double across = Math.abs((double) -x * dirZ + z * dirX);      // offset from the path
                // The band only exists ahead of a point two blocks behind the centre, toward the
                // camera. Its spread grows with distance. At along 0, an offset of 1.5 gives
                // exp(-2.25/2.2), about 0.36. At along 30 the divisor is 3.7.
                float path = along > -2 ? (float) Math.exp(-(across * across) / (2.2 + 0.05 * Math.max(0, along))) : 0;
                hx[j * n + i] = h;
                al[j * n + i] = a;
                lit[j * n + i] = path * beam;
            }
        }
        float y0 = (float) ground.y + 0.5f;   // surface rests half a block above ground

        // ---- body: height-keyed trough→crest colour, soft edge fade ----
        VertexConsumer body = buffers.getBuffer(FxRenderTypes.translucent(DEEP));
        for (int j = 0; j < GRID; j++) for (int i = 0; i < GRID; i++) {
            // The corner order walks the cell's perimeter. It must stay consistent so each quad is
            // emitted as a proper loop.
            int[] idx = {j * n + i, j * n + i + 1, (j + 1) * n + i + 1, (j + 1) * n + i};
            float amax = Math.max(Math.max(al[idx[0]], al[idx[1]]), Math.max(al[idx[2]], al[idx[3]]));
            // Quads are skipped only when all four corners are near zero. Drawn quads keep their
            // faded corners, so edges taper instead of stepping.
            if (amax <= 0.002f) continue;   // tile with no water yet / already gone — skip the whole quad
            for (int c : idx) {
                int ci = c % n, cj = c / n;
                float x = -SEA_R + ci * step, z = -SEA_R + cj * step;
                // This maps heights of about ±0.42 to 0..1. The four sine amplitudes sum to 0.44,
                // so the clamp only trims the rare overshoot.
                float crest = Mth.clamp(hx[c] / 0.42f * 0.5f + 0.5f, 0, 1);
                // Troughs read as deep navy; crests sweep to a saturated blue.
                float[] col = mix(TROUGH, CREST, crest * crest);
                FxDraw.vertexAlpha(body, m, (float) ground.x + x, y0 + hx[c],
                        (float) ground.z + z, x / 9f, z / 9f, col, al[c] * 0.90f);
            }
        }

        // ---- caustic light: crest-lit shimmer, lit path and breaking foam ----
        VertexConsumer light = buffers.getBuffer(FxRenderTypes.additive(CAUSTIC));
        float sc = T * 0.05f;
        float[] pathCol = mix(LIGHT, PINK, red);   // tinted toward pink by red
        for (int j = 0; j < GRID; j++) for (int i = 0; i < GRID; i++) {
            int[] idx = {j * n + i, j * n + i + 1, (j + 1) * n + i + 1, (j + 1) * n + i};
            float amax = Math.max(Math.max(al[idx[0]], al[idx[1]]), Math.max(al[idx[2]], al[idx[3]]));
            if (amax <= 0.002f) continue;
            for (int c : idx) {
                int ci = c % n, cj = c / n;
                float x = -SEA_R + ci * step, z = -SEA_R + cj * step;
                float crest = Mth.clamp(hx[c] / 0.42f * 0.5f + 0.5f, 0, 1);
                // Faint ambient shimmer + strong lit path + breaking foam.
                float k = al[c] * (0.10f + 0.55f * crest * crest * crest) + lit[c] * 0.90f + edge[c] * 0.9f;
                // The path colour shifts toward pathCol where the path is lit.
                float[] col = lit[c] > 0.05f ? mix(LIGHT, pathCol, Math.min(1, lit[c] * 2f)) : LIGHT;
                if (edge[c] > 0.05f) col = mix(col, FOAM, edge[c]);
                // Texture scrolls slowly over time.
                FxDraw.vertex(light, m, (float) ground.x + x, y0 + hx[c] + 0.02f,
                        (float) ground.z + z, x / 5f + sc, z / 5f - sc * .6f, col, k);
            }
        }
    }

    /**
     * Mist bands ringing the sea around {@code ground}, texture drifting around them.
     * {@code storm} scales their opacity. No-op when near zero (saves fill).
     */
    static void mist(MultiBufferSource buffers, Matrix4f m, Vec3 ground, float t, float storm) {
        if (storm <= 0.01f) return;
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.translucent(MIST));
        float T = t / 20f;
        // Two concentric bands drifting at different speeds: an inner wall at the rim + a taller,
        // fainter outer one.
        float[][] rings = {{SEA_R * 0.92f, 8f, 0.85f, 0.010f}, {SEA_R * 1.25f, 12f, 0.60f, -0.006f}};
        int segs = 48;   // angular segments; texture scrolls around in U + a vertical gradient
        for (float[] ring : rings) {
            // T × 20 is t again, so the drift is a rate per tick.
            float r = ring[0], h = ring[1], k = ring[2] * storm, drift = T * ring[3] * 20f;
            for (int i = 0; i < segs; i++) {
                float a0 = Mth.TWO_PI * i / segs, a1 = Mth.TWO_PI * (i + 1) / segs;
                // The texture repeats 4 times around each ring.
                float u0 = 4f * i / segs + drift, u1 = 4f * (i + 1) / segs + drift;
                float x0 = Mth.cos(a0) * r, z0 = Mth.sin(a0) * r;
                float x1 = Mth.cos(a1) * r, z1 = Mth.sin(a1) * r;
                // The bottom sits half a block below ground so no gap shows at the base.
                float yb = (float) ground.y - 0.5f, yt = (float) ground.y + h;
                // ribbon around the ring, V running 1 at the bottom to 0 at the top, texture drifting in U
                FxDraw.vertexAlpha(vc, m, (float) ground.x + x0, yb, (float) ground.z + z0, u0, 1, MIST_TINT, k);
                FxDraw.vertexAlpha(vc, m, (float) ground.x + x1, yb, (float) ground.z + z1, u1, 1, MIST_TINT, k);
                FxDraw.vertexAlpha(vc, m, (float) ground.x + x1, yt, (float) ground.z + z1, u1, 0, MIST_TINT, k);
                FxDraw.vertexAlpha(vc, m, (float) ground.x + x0, yt, (float) ground.z + z0, u0, 0, MIST_TINT, k);
            }
        }
    }

    /**
     * Light motes rising and circling above {@code ground}, each a soft camera-facing sprite.
     * Fades in and out with the sea. No-op when faded out.
     */
    static void motes(PoseStack ps, MultiBufferSource buffers, Vec3 ground, float t) {
        // Fades in over ticks 3–14 and out over 58–65. At SEA_GONE the motes are still faintly
        // visible.
        float k = ease(ramp(t, 3, 14)) * (1 - ease(ramp(t, SEA_GONE - 6, SEA_GONE + 1)));
        if (k <= 0.002f) return;
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.additive(GLOW));
        float T = t / 20f;
        for (int i = 0; i < MOTES; i++) {
            float h0 = FxDraw.hash(i * 7 + 501), h1 = FxDraw.hash(i * 7 + 502), h2 = FxDraw.hash(i * 7 + 503);
            float ang = h0 * Mth.TWO_PI + T * (0.05f + 0.1f * h1);
            // The square root spreads the motes evenly by area, at radii from 2 to 17.
            float r = 2f + 15f * (float) Math.sqrt(h1);                // spread evenly over the disc
            // The modulo wraps the height, so motes loop between 0.4 and 9.4 above ground.
            float y = 0.4f + (h2 * 9f + T * (0.25f + 0.3f * h0)) % 9f; // rising and wrapping around
            // Each mote spends part of its cycle at the 0.45 floor and brightens only on the
            // positive half of its sine.
            float tw = 0.45f + 0.55f * Math.max(0, Mth.sin(T * (2f + 3f * h2) + i));   // soft shimmer
            FxDraw.sprite(vc, ps, ground.x + Mth.cos(ang) * r, ground.y + y,
                    ground.z + Mth.sin(ang) * r, 0.06f + 0.08f * h2, 0, LIGHT, k * tw);
        }
    }

    // ---------------- lit ground: world-fixed light along a bearing -------------

    /**
     * World-fixed ground light laid along a bearing. {@code a} is its age (0 -> LIT_LIFE); it fades
     * in quickly and out over the rest of its life. {@code start} is the ground point where the road
     * begins, {@code yawRad} the bearing in radians.
     */
    static void floorLit(PoseStack ps, MultiBufferSource buffers, Matrix4f m, Vec3 start, float yawRad, float a) {
        if (a < 0 || a > LIT_LIFE) return;
        // Fades in over the first 2 units of age and fades out from 8 until LIT_LIFE.
        float k = ease(ramp(a, 0, 2)) * (1 - ease(ramp(a, 8, LIT_LIFE)));

        // Yaw 0 faces +Z. Side is fwd rotated a quarter turn in the horizontal plane.
        Vec3 fwd = new Vec3(-Mth.sin(yawRad), 0, Mth.cos(yawRad));
        Vec3 side = new Vec3(fwd.z, 0, -fwd.x);
        // Centred 10 ahead with a half-length of 15, the road runs from 5 behind start to 25
        // ahead. The heights 0.07, 0.08 and 0.12 stack the road, the foam and the glints without
        // z-fighting.
        Vec3 mid = start.add(fwd.scale(10)).add(0, .07, 0);
        // ---- the road: a long soft blue ribbon + a white center stripe along the bearing ----
        VertexConsumer g = buffers.getBuffer(FxRenderTypes.additive(GLOW));
        flatQuad(g, m, mid, fwd, side, 15f, 6.5f, LIGHT, k * .85f);
        flatQuad(g, m, mid, fwd, side, 12f, 3.2f, WHITE, k * .80f);
        // a pale foam patch at the start of the road.
        flatQuad(g, m, start.add(0, .08, 0), fwd, side, 6f, 6f, FOAM, k * .6f);
        // ---- twinkling glints scattered along the road ----
        VertexConsumer st = buffers.getBuffer(FxRenderTypes.additive(STAR4));
        for (int i = 0; i < 26; i++) {
            float h0 = FxDraw.hash(i * 11 + 901), h1 = FxDraw.hash(i * 11 + 902);
            // Glints land 1–21 blocks ahead. Their side spread narrows from ±3.5 near start to
            // about ±1.75 at the far end.
            Vec3 at = start.add(fwd.scale(1 + 20f * h0))
                    .add(side.scale((h1 - .5f) * 7f * (1 - 0.5f * h0))).add(0, .12, 0);
            // Clamping the sine at 0 leaves each glint dark for part of its cycle.
            float tw = Math.max(0, Mth.sin(a * (0.35f + 0.4f * h1) + i * 2.3f));
            FxDraw.sprite(st, ps, at.x, at.y, at.z, 0.18f + 0.22f * h1, 0, WHITE, k * tw);
        }
    }

    /** A flat quad centred on {@code c}, spanning halfLen along fwd and halfWid along side. */
    private static void flatQuad(VertexConsumer vc, Matrix4f m, Vec3 c, Vec3 fwd, Vec3 side,
                                  float halfLen, float halfWid, float[] rgb, float k) {
        if (k <= 0.002f) return;
        Vec3 f = fwd.scale(halfLen), s = side.scale(halfWid);
        Vec3[] q = {c.subtract(f).subtract(s), c.subtract(f).add(s),
                c.add(f).add(s), c.add(f).subtract(s)};
        float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int i = 0; i < 4; i++)
            FxDraw.vertex(vc, m, (float) q[i].x, (float) q[i].y, (float) q[i].z, uv[i][0], uv[i][1], rgb, Math.min(k, 1.5f));
    }

    /** Lerps two RGB colours by {@code k}, clamped to 0..1. */
    private static float[] mix(float[] a, float[] b, float k) {
        k = Mth.clamp(k, 0, 1);
        return new float[]{Mth.lerp(k, a[0], b[0]), Mth.lerp(k, a[1], b[1]), Mth.lerp(k, a[2], b[2])};
    }
}
