package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Freeze Shell: faceted hexagonal ice crystals grow around the companion's
 * anchor, glow up as the shell nears its end, then shatter into tumbling
 * shards with a flash, ring and puff.
 */
public final class IceShellFx {

    private IceShellFx() {}

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("wanderers", "textures/entity/ice_fx/" + name + ".png");
    }

    /** Frost patch on the ground under the shell. */
    private static final ResourceLocation FROST = tex("frost_ground");
    /** The crystal facet texture used by {@link #prism}. */
    static final ResourceLocation FACET = tex("ice_facet");

    // Translucent body colour, ground frost tint, additive glint and plain white.
    private static final float[] ICE = {0.68f, 0.86f, 1.0f};
    private static final float[] FROST_TINT = {0.55f, 0.84f, 1.0f};
    private static final float[] GLINT = {0.70f, 0.92f, 1.0f};
    private static final float[] WHITE = {1.0f, 1.0f, 1.0f};

    // ── layout / motion ─────────────────────────────────────────────────────
    private static final int MAIN = 11;              // main crystals around the base
    private static final int OUTER = 7;              // short outer shards
    private static final int SHARDS = 46;            // flying shards on shatter
    private static final int MOTES = 16;
    private static final int MISTS = 6;
    private static final int PUFFS = 10;
    private static final float GROW = 6.0f;          // seed → full size
    private static final float CRACK = 16.0f;        // how long the crack glow builds before the shatter
    private static final float DEBRIS_LIFE = 40.0f;
    private static final float FADE_TAIL = 60.0f;    // ticks the effect lingers after the shell ends

    private static final float GRAVITY = 0.045f;

    /** Shell duration in ticks. */
    private static float shell() { return CompanionEntity.iceShellTicks(); }

    /** Ticks since the shell started, or -1 when the effect is inactive. */
    public static float age(CompanionEntity e, float partialTick) {
        long start = e.getIceShellStart();
        // A start at or below zero means no shell is active.
        if (start <= 0L || e.level() == null) return -1f;
        float elapsed = (e.level().getGameTime() - start) + partialTick;
        // A game clock behind the recorded start counts as inactive.
        if (elapsed < 0) return -1f;
        // The effect ends FADE_TAIL ticks after the shell; everything that fades after the shatter
        // has to finish inside that window.
        if (elapsed > shell() + FADE_TAIL) return -1f;
        return elapsed;
    }

    /** Frost coverage: fades in with the growth and fades out after the shatter. */
    public static float frostAmount(CompanionEntity e, float partialTick) {
        float e2 = age(e, partialTick);
        if (e2 < 0) return 0f;
        // 6 matches GROW, so the frost coverage fills as the crystals reach full size.
        float grow = Mth.clamp(e2 / 6.0f, 0f, 1f);
        // Fades to zero over the 14 ticks after the shell ends.
        float decay = 1f - Mth.clamp((e2 - shell()) / 14f, 0f, 1f);
        return grow * decay;
    }

    /** A facet: base position, unit direction, length, base radius, twist,
     *  reveal delay, and a stable 0..1 hash for per-facet effects. */
    record Crystal(float bx, float bz, Vector3f dir, float len, float rad, float twist, float delay, float h) {}

    /**
     * Radial layout: {@code MAIN} tall crystals evenly spaced around the base,
     * leaning slightly inward and sideways, plus {@code OUTER} short shards
     * further out, leaning outward.
     */
    private static Crystal[] layout(int seed) {
        Crystal[] out = new Crystal[MAIN + OUTER];
        int idx = 0;
        for (int i = 0; i < MAIN; i++) {
            float h = FxDraw.hash(seed + i * 31);
            float h2 = FxDraw.hash(seed + i * 31 + 7);
            // Evenly spaced angle with up to ±0.175 rad of jitter.
            float th = (i / (float) MAIN) * Mth.TWO_PI + (h - 0.5f) * 0.35f;
            float r = 0.56f + h2 * 0.12f;
            float bx = Mth.cos(th) * r;
            float bz = Mth.sin(th) * r;
            // Tilt from vertical toward the centre, plus a small sideways tilt.
            float lean = (7.0f + h * 6.0f) * 0.017453292f;
            // A sideways tilt of ±5°.
            float side = (h2 - 0.5f) * 10.0f * 0.017453292f;
            // rin points toward the centre and rtan along the circle. mul changes them in place,
            // and they are used only once.
            Vector3f rin = new Vector3f(-Mth.cos(th), 0f, -Mth.sin(th));
            Vector3f rtan = new Vector3f(-Mth.sin(th), 0f, Mth.cos(th));
            // The sum of vertical, inward and sideways parts is not unit length, so it is
            // normalised.
            Vector3f d = new Vector3f(0, Mth.cos(lean), 0).add(rin.mul(Mth.sin(lean))).add(rtan.mul(Mth.sin(side))).normalize();
            float len = 2.05f + h2 * 0.5f;
            // The reveal delay is 0–4 ticks for main crystals. Outer shards below use 3–7 ticks,
            // so they appear later.
            out[idx++] = new Crystal(bx, bz, d, len, 0.13f + h * 0.07f, h * Mth.TWO_PI, h2 * 4f, h);
        }
        for (int j = 0; j < OUTER; j++) {
            float h = FxDraw.hash(seed + 900 + j * 17);
            float h2 = FxDraw.hash(seed + 900 + j * 17 + 5);
            float th = h * Mth.TWO_PI;
            float r = 0.9f + h2 * 0.45f;
            // Leans 25–45° off vertical, away from the centre.
            float lean = (25.0f + h2 * 20.0f) * 0.017453292f;
            Vector3f rr = new Vector3f(Mth.cos(th), 0, Mth.sin(th));
            Vector3f d = new Vector3f(0, Mth.cos(lean), 0).add(rr.mul(Mth.sin(lean))).normalize();
            float len = 0.45f + h * 0.5f;
            out[idx++] = new Crystal(Mth.cos(th) * r, Mth.sin(th) * r, d,
                    len, 0.07f + h2 * 0.05f, h2 * Mth.TWO_PI, 3.0f + h * 4.0f, h);
        }
        return out;
    }

    /** Overshoot ease for the spring emergence. */
    private static float easeOutBack(float x) {
        // The standard back-ease constants: 0 at x = 0, 1 at x = 1, peaking about 10% above 1 in
        // between.
        float c1 = 1.70158f, c3 = c1 + 1f, t = x - 1f;
        return 1f + c3 * t * t * t + c1 * t * t;
    }

    private static float easeOut(float x) {
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // RENDER
    // ═════════════════════════════════════════════════════════════════════════

    public static void render(CompanionEntity e, float partialTick, PoseStack ps, MultiBufferSource buffers) {
        // Stopping in finally records the timing even if drawing throws.
        long _t = FxProfiler.start();
        try { renderUntimed(e, partialTick, ps, buffers); }
        finally { FxProfiler.stop("ice_shell", _t); }
    }

    private static void renderUntimed(CompanionEntity e, float partialTick, PoseStack ps, MultiBufferSource buffers) {
        float age = age(e, partialTick);
        if (age < 0) return;

        final float SHELL = shell();
        // The whole layout is rebuilt every frame from this seed, so it must depend only on values
        // fixed for the shell's lifetime. The start tick is cast to int before the multiply, and
        // overflow only wraps, which is harmless for hashing. A new shell start gives a new
        // arrangement.
        int seed = (int) e.getIceShellStart() * 7919 + e.getId();
        Crystal[] xl = layout(seed);

        // Crystals grow from the recorded anchor; fall back to the current
        // position when no anchor was recorded.
        Vec3 pos = e.getIceShellPos();
        Vec3 now = e.getPosition(partialTick);
        // A zero vector means no anchor was recorded. An anchor exactly at the world origin is
        // also treated as unset and falls back to the current position.
        if (pos.lengthSqr() == 0) pos = now;

        // Draw everything relative to the anchor rather than the entity.
        ps.pushPose();
        // The pose stack is at the entity's interpolated position, so shifting by anchor minus
        // current position keeps the crystals fixed in the world while the companion moves.
        ps.translate(pos.x - now.x, pos.y - now.y, pos.z - now.z);
        try {
            drawAll(e, age, SHELL, seed, xl, pos, partialTick, ps, buffers);
        } finally {
            // Popping in finally keeps the pose stack balanced if drawing throws.
            ps.popPose();
        }
    }

    private static void drawAll(CompanionEntity e, float age, float SHELL, int seed, Crystal[] xl, Vec3 pos, float partialTick, PoseStack ps, MultiBufferSource buffers) {
        // ─── Layer 1: frost on the ground ───────────────────────────────────
        drawFrostGround(age, SHELL, ps, buffers);

        // Before SHELL the crust is drawn; from SHELL on, the shatter replaces it.
        if (age < SHELL) {
            // ── Ongoing: the crust grows around the body ────────────────────
            drawCocoon(pos, age, SHELL, xl, ps, buffers);
            drawFreezeLight(age, SHELL, seed, ps, buffers);
        } else {
            // ── Shatter + aftermath ────────────────────────────────────────
            float t = age - SHELL;
            drawShatter(t, xl, seed, ps, buffers);
        }
    }

    // ─── 1. FROST UNDERFOOT ─────────────────────────────────────────────────
    private static void drawFrostGround(float age, float SHELL, PoseStack ps, MultiBufferSource buffers) {
        // Spreads out quickly, pulses gently, then fades out after the shatter.
        float grow = easeOut(Mth.clamp(age / 12f, 0f, 1f));
        // Starts fading 10 ticks after the shatter and reaches zero at SHELL + 60, exactly when
        // age() starts returning −1.
        float decay = 1f - Mth.clamp((age - SHELL - 10f) / 50f, 0f, 1f);
        float gr = 1.9f * grow;
        float pulse = 0.85f + 0.15f * Mth.sin(age * 0.12f);
        if (gr < 0.01f || decay <= 0f) return;

        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.additive(FROST));
        Matrix4f m = ps.last().pose();
        float y = 0.02f;
        float a = 0.9f * decay * pulse;
        FxDraw.vertex(vc, m, -gr, y, -gr, 0, 0, FROST_TINT, a);
        FxDraw.vertex(vc, m, -gr, y, gr, 0, 1, FROST_TINT, a);
        FxDraw.vertex(vc, m, gr, y, gr, 1, 1, FROST_TINT, a);
        FxDraw.vertex(vc, m, gr, y, -gr, 1, 0, FROST_TINT, a);
    }

    // ─── 2. THE CRUST ───────────────────────────────────────────────────────
    private static void drawCocoon(Vec3 x0, float age, float SHELL, Crystal[] xl, PoseStack ps, MultiBufferSource buffers) {
        // Crack level ramps up over the last CRACK ticks before the shatter.
        float crack = Mth.clamp((age - (SHELL - CRACK)) / CRACK, 0f, 1f);

        // Back-to-front order by distance from the camera so the translucent
        // crust blends correctly.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(x0);
        Integer[] order = new Integer[xl.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // The key is the negated squared distance to each crystal's midpoint, so the farthest
        // crystals are drawn first.
        Arrays.sort(order, Comparator.comparingDouble(i -> {
            Crystal c = xl[i];
            double mx = c.bx + c.dir.x * c.len * 0.5;
            double my = c.dir.y * c.len * 0.5;
            double mz = c.bz + c.dir.z * c.len * 0.5;
            return -((cam.x - mx) * (cam.x - mx) + (cam.y - my) * (cam.y - my) + (cam.z - mz) * (cam.z - mz));
        }));

        // Crust body — translucent facets.
        VertexConsumer matter = buffers.getBuffer(FxRenderTypes.translucent(FACET));
        for (int i : order) {
            Crystal c = xl[i];
            float g = growth(age, c);
            if (g <= 0.0f) continue;

            // Shudder grows with the crack level.
            float jit = crack * crack * 0.025f;
            float jx = Mth.sin(age * 7.3f + i) * jit;
            float jz = Mth.cos(age * 6.1f + i * 2) * jit;

            ps.pushPose();
            ps.translate(c.bx + jx, -0.08f, c.bz + jz);
            Quaternionf q = new Quaternionf().rotationTo(0, 1, 0, c.dir.x, c.dir.y, c.dir.z).rotateY(c.twist);
            ps.mulPose(q);
            // The radius reaches full size at g ≈ 0.77, ahead of the length, and is capped at 1.
            // The easeOutBack overshoot therefore stretches only the length.
            prism(matter, ps.last().pose(), q, c.rad * Math.min(1f, g * 1.3f), c.len * g,
                    0.42f + 0.35f * crack, /*additive*/false, /*sweepGain*/0f, age, c);
            ps.popPose();
        }

        // Glow layer — additive facets with the climbing sweep, brightening
        // as the crack builds.
        VertexConsumer light = buffers.getBuffer(FxRenderTypes.additive(FACET));
        // The additive glow pass needs no sorting because additive blending gives the same result
        // in any order.
        for (int i = 0; i < xl.length; i++) {
            Crystal c = xl[i];
            float g = growth(age, c);
            if (g <= 0.0f) continue;
            ps.pushPose();
            ps.translate(c.bx, -0.08f, c.bz);
            Quaternionf q = new Quaternionf().rotationTo(0, 1, 0, c.dir.x, c.dir.y, c.dir.z).rotateY(c.twist);
            ps.mulPose(q);
            // Slightly wider than the body so it sits just outside it.
            float base = 0.18f + 0.90f * crack * crack;
            prism(light, ps.last().pose(), q, c.rad * Math.min(1f, g * 1.3f) * 1.02f, c.len * g,
                    base, /*additive*/true, /*sweepGain*/1f, age, c);
            ps.popPose();
        }
    }

    private static float growth(float age, Crystal c) {
        float t = (age - c.delay) / GROW;
        if (t <= 0) return 0f;
        if (t >= 1) return 1f;
        // Growth is clamped to be non-negative, and t ≥ 1 is pinned to exactly 1 above, so the
        // overshoot only happens mid-growth.
        return Math.max(0f, easeOutBack(t));
    }

    /**
     * Hexagonal prism with a pointed tip: four rows of side quads up to 78% of
     * the length, then a tapered cap to the apex, textured with {@link #FACET}.
     */
    static void prism(VertexConsumer vc, Matrix4f m, Quaternionf q, float rad, float len, float amount, boolean additive, float sweepGain, float age, Crystal c) {
        // Lengths this small are skipped; freshly revealed crystals start with near-zero length.
        if (len < 0.02f) return;
        final int layers = 4;
        float bodyLen = len * 0.78f;

        // Highlight band climbing the crystal, looping over time.
        float prog = ((age - c.delay) / 26f + c.h) % 1f;
        // Maps 0..1 to −0.2..1.2, so the band enters below the base and leaves above the tip
        // instead of popping in and out.
        float sweep = prog * 1.4f - 0.2f;

        for (int k = 0; k < 6; k++) {
            float a0 = (k * 60f + 30f) * Mth.DEG_TO_RAD;
            float a1 = ((k + 1) * 60f + 30f) * Mth.DEG_TO_RAD;
            float x0 = Mth.cos(a0) * rad, z0 = Mth.sin(a0) * rad;
            float x1 = Mth.cos(a1) * rad, z1 = Mth.sin(a1) * rad;
            // Face shading from the face normal; shared by the side rows.
            float am = (a0 + a1) * 0.5f;
            float shade = faceShade(q, Mth.cos(am), 0f, Mth.sin(am));
            for (int s = 0; s < layers; s++) {
                // Four equal rows up to bodyLen. For len = 2, bodyLen is 1.56 and each row is 0.39
                // tall.
                float y0 = bodyLen * s / layers, y1 = bodyLen * (s + 1) / layers;
                // v runs from 1 at the base to 0 at the apex.
                float v0 = 1f - y0 / len, v1 = 1f - y1 / len;
                float l0 = level(amount, shade, additive, sweepGain, y0 / len, sweep);
                float l1 = level(amount, shade, additive, sweepGain, y1 / len, sweep);
                emit(vc, m, x0, y0, z0, 0f, v0, l0, additive);
                emit(vc, m, x1, y0, z1, 1f, v0, l0, additive);
                emit(vc, m, x1, y1, z1, 1f, v1, l1, additive);
                emit(vc, m, x0, y1, z0, 0f, v1, l1, additive);
            }
            // The cap normal tilts 53° up from the face normal; (0.6, 0.8) has unit length.
            float tl = faceShade(q, Mth.cos(am) * 0.6f, 0.8f, Mth.sin(am) * 0.6f);
            float lr = level(amount, tl, additive, sweepGain, bodyLen / len, sweep);
            float lt = level(amount, tl, additive, sweepGain, 1f, sweep);
            float vr = 1f - bodyLen / len;
            emit(vc, m, x0, bodyLen, z0, 0f, vr, lr, additive);
            emit(vc, m, x1, bodyLen, z1, 1f, vr, lr, additive);
            // Every face is four vertices. Repeating the apex turns the cap quad into a triangle.
            emit(vc, m, 0f, len, 0f, 0.5f, 0f, lt, additive);
            emit(vc, m, 0f, len, 0f, 0.5f, 0f, lt, additive);
        }
    }

    private static final org.joml.Vector3f LIGHT_DIR =
            new org.joml.Vector3f(0.35f, 0.85f, 0.4f).normalize();

    /** Brightness of a face from its rotated normal against a fixed light direction. */
    private static float faceShade(Quaternionf q, float lx, float ly, float lz) {
        // Rotates the local normal into the anchor frame, so the light direction does not turn
        // with a crystal's twist.
        Vector3f n = q.transform(new Vector3f(lx, ly, lz));
        float lit = Math.max(0f, n.dot(LIGHT_DIR));
        // Shade ranges from 0.62 on faces turned away from the light to 1.0.
        return 0.62f + 0.38f * lit;
    }

    private static float level(float amount, float shade, boolean additive, float sweepGain, float norm, float sweep) {
        if (!additive) {
            // Translucent body: flat, only lightly shaded.
            return amount * (0.75f + 0.25f * shade);
        }
        // A Gaussian band: 0.12 of the length from its centre the added glow drops to about 37%.
        float d = (norm - sweep) / 0.12f;
        return amount * shade + sweepGain * 0.85f * (float) Math.exp(-d * d);
    }

    /** Emit one facet vertex: additive pieces use the glint colour scaled by the
     *  capped level; the translucent body uses the ice colour with the level as alpha. */
    private static void emit(VertexConsumer vc, Matrix4f m, float x, float y, float z, float u, float v, float level, boolean additive) {
        if (additive) {
            // Capping the level at 1.4 keeps the glint alpha at or below 0.77.
            FxDraw.vertex(vc, m, x, y, z, u, v, GLINT, Math.min(level, 1.4f) * 0.55f);
        } else {
            FxDraw.vertexAlpha(vc, m, x, y, z, u, v, ICE, Mth.clamp(level, 0f, 1f));
        }
    }

    // ─── 3. FREEZE LIGHT (ongoing) ──────────────────────────────────────────
    private static void drawFreezeLight(float age, float SHELL, int seed, PoseStack ps, MultiBufferSource buffers) {
        VertexConsumer glow = buffers.getBuffer(FxRenderTypes.additive(FxDraw.GLOW));
        // Initial freeze flash, growing and fading.
        if (age < 8f) {
            float tf = age / 8f;
            float a = (1f - tf) * (1f - tf);
            FxDraw.sprite(glow, ps, 0, 1.0, 0, 1.6f + 2.2f * tf, 0f, WHITE, a);
        }
        // The freeze ripple spreading just above the ground.
        if (age < 11f) {
            float p = age / 11f;
            float r = 0.2f + 2.6f * easeOut(p);
            VertexConsumer ring = buffers.getBuffer(FxRenderTypes.additive(FxDraw.RING));
            flat(ring, ps.last().pose(), r, 0.04f, FROST_TINT, (1f - p) * 1.1f);
        }
        // Freeze stars spiralling up over the crust.
        VertexConsumer star = buffers.getBuffer(FxRenderTypes.additive(FxDraw.STAR));
        for (int i = 0; i < 14; i++) {
            // Stars start 0.45 ticks apart and each lives 8 ticks. The last starts at 5.85 and
            // ends at 13.85.
            float p = Mth.clamp((age - i * 0.45f) / 8f, 0f, 1f);
            if (p <= 0 || p >= 1) continue;
            float ang = i * 0.9f + p * 4f;
            float rr = 0.85f * (1f - p * 0.45f);
            FxDraw.sprite(star, ps, Mth.cos(ang) * rr, p * 2.4f, Mth.sin(ang) * rr,
                    0.22f, p * 3f, WHITE, Mth.sin(p * Mth.PI));
        }
        // Twinkling glints rising around the ice.
        if (age > 6f) {
            float vis = Mth.clamp((age - 6f) / 8f, 0f, 1f);
            for (int i = 0; i < MOTES; i++) {
                float h = FxDraw.hash(seed + 4000 + i);
                float h2 = FxDraw.hash(seed + 4100 + i);
                float period = 30f + h * 20f;
                // The phase offset keeps the motes out of step with each other.
                float prog = ((age + h * period) % period) / period;
                float ang = h2 * Mth.TWO_PI + prog * 0.8f;
                float rr = 0.75f + h * 0.35f;
                float tw = 0.5f + 0.5f * Mth.sin(age * 0.9f + i * 1.7f);
                FxDraw.sprite(star, ps, Mth.cos(ang) * rr, 0.2f + prog * 2.4f, Mth.sin(ang) * rr,
                        0.12f + h2 * 0.1f, age * 0.05f + i, GLINT, vis * Mth.sin(prog * Mth.PI) * tw);
            }
        }
        // Blue mist slowly circling low around the base.
        VertexConsumer mist = buffers.getBuffer(FxRenderTypes.additive(FxDraw.GLOW));
        float mv = Mth.clamp(age / 10f, 0f, 1f);
        for (int i = 0; i < MISTS; i++) {
            float h = FxDraw.hash(seed + 5000 + i);
            float ang = (i / (float) MISTS) * Mth.TWO_PI + h + age * 0.004f;
            float rr = 0.9f + 0.25f * Mth.sin(age * 0.05f + i);
            FxDraw.sprite(mist, ps, Mth.cos(ang) * rr, 0.25, Mth.sin(ang) * rr,
                    1.3f, 0f, FROST_TINT, 0.10f * mv);
        }
    }

    // ─── 4. BREACH (shatter) + 5. AFTERMATH ─────────────────────────────────
    private static void drawShatter(float t, Crystal[] xl, int seed, PoseStack ps, MultiBufferSource buffers) {
        // The breach — a flash and an expanding ring at body height.
        VertexConsumer glow = buffers.getBuffer(FxRenderTypes.additive(FxDraw.GLOW));
        if (t < 8f) {
            float p = t / 8f;
            FxDraw.sprite(glow, ps, 0, 1.1, 0, 2.2f + 2.4f * p, 0f, WHITE, (1f - p) * (1f - p) * 1.20f);
        }
        if (t < 12f) {
            float p = t / 12f;
            VertexConsumer ring = buffers.getBuffer(FxRenderTypes.additive(FxDraw.RING));
            ps.pushPose();
            ps.translate(0, 1.0, 0);
            flat(ring, ps.last().pose(), 0.3f + 3.0f * easeOut(p), 0f, GLINT, (1f - p) * 1.20f);
            ps.popPose();
        }

        // Flying shards, tumbling ballistically, each starting at a point
        // along one of the crystals.
        if (t < DEBRIS_LIFE) {
            shards(t, xl, seed, ps, buffers.getBuffer(FxRenderTypes.translucent(FACET)), false);
            shards(t, xl, seed, ps, buffers.getBuffer(FxRenderTypes.additive(FACET)), true);
        }

        drawPuff(t, seed, ps, buffers);
    }

    /** One pass of burst shards — translucent body or additive glow. */
    private static void shards(float t, Crystal[] xl, int seed, PoseStack ps, VertexConsumer vc, boolean additive) {
        // The fade runs from t = 28 to 40, ending at DEBRIS_LIFE.
        float fade = 1f - Mth.clamp((t - 28f) / 12f, 0f, 1f);
        for (int i = 0; i < SHARDS; i++) {
            // 46 shards wrap over 18 crystals: crystals 0–9 shed three shards each and the rest
            // shed two.
            Crystal f = xl[i % xl.length];
            float h = FxDraw.hash(seed + 7000 + i);
            float h2 = FxDraw.hash(seed + 7100 + i);
            float h3 = FxDraw.hash(seed + 7200 + i);
            // Detach point: 15–95% up this crystal.
            float frac = 0.15f + h * 0.8f;
            float ox = f.bx + f.dir.x * f.len * frac, oy = f.dir.y * f.len * frac, oz = f.bz + f.dir.z * f.len * frac;
            // The 0.001 avoids dividing by zero when the detach point lies on the vertical axis.
            float hl = Mth.sqrt(ox * ox + oz * oz) + 0.001f;
            float dx = ox / hl + (h2 - 0.5f) * 0.6f;
            float dz = oz / hl + (h3 - 0.5f) * 0.6f;
            float sp = 0.07f + h2 * 0.15f;
            float vy = 0.05f + h3 * 0.2f;
            // Stop where the parabola meets the ground.
            float tLand = (vy + Mth.sqrt(vy * vy + 2f * GRAVITY * oy)) / GRAVITY;
            // After landing, both position and tumble stop at their landing values.
            float tt = Math.min(t, tLand);
            float sx = ox + dx * sp * tt, sz = oz + dz * sp * tt;
            // Keeps shards just above the ground, matching the frost plane height.
            float sy = Math.max(0.03f, oy + vy * tt - 0.5f * GRAVITY * tt * tt);
            Quaternionf q = new Quaternionf().rotationTo(0, 1, 0, h - 0.5f, h2, h3 - 0.5f)
                    .rotateAxis(tt * (0.25f + h * 0.35f), 0.6f, 0.3f, 0.74f);
            float rad = 0.035f + h3 * 0.04f;
            float len = 0.12f + h * 0.22f;
            ps.pushPose();
            ps.translate(sx, sy, sz);
            ps.mulPose(q);
            if (additive) {
                // A sweep gain of 0 and age 0 mean shards get no climbing band, only flat glow.
                prism(vc, ps.last().pose(), q, rad, len, 0.35f * fade, true, 0f, 0f, f);
            } else {
                prism(vc, ps.last().pose(), q, rad, len, 0.8f * fade, false, 0f, 0f, f);
            }
            ps.popPose();
        }
    }

    // ─── 6. AFTERMATH PUFF ──────────────────────────────────────────────────
    private static void drawPuff(float t, int seed, PoseStack ps, MultiBufferSource buffers) {
        // The puff lasts 18 ticks after the shatter.
        if (t >= 18f) return;

        float p = t / 18f;
        VertexConsumer puff = buffers.getBuffer(FxRenderTypes.additive(FxDraw.GLOW));
        for (int i = 0; i < PUFFS; i++) {
            float h = FxDraw.hash(seed + 8000 + i);
            float ang = (i / (float) PUFFS) * Mth.TWO_PI + h;
            float r = 0.3f + 1.4f * easeOut(p) * (0.7f + 0.3f * h);
            FxDraw.sprite(puff, ps, Mth.cos(ang) * r, 0.4f + h * 1.4f + p * 0.3f, Mth.sin(ang) * r,
                    0.8f + p * 1.2f, 0f, WHITE, 0.22f * (1f - p));
        }
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private static void flat(VertexConsumer vc, Matrix4f m, float r, float y, float[] rgb, float a) {
        FxDraw.vertex(vc, m, -r, y, -r, 0, 0, rgb, a);
        FxDraw.vertex(vc, m, -r, y, r, 0, 1, rgb, a);
        FxDraw.vertex(vc, m, r, y, r, 1, 1, rgb, a);
        FxDraw.vertex(vc, m, r, y, -r, 1, 0, rgb, a);
    }
}
