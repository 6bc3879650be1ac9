package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.companion.HydroProjectile;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Hydro bolt in flight: a koi-shaped body (tail → head along velocity, a gentle
 * wag) with a cyan glow, falling droplets, a thin water trail through its past
 * positions, and a few translucent bubbles that rise behind it. Everything is
 * drawn relative to the lerped position, so it moves smoothly.
 *
 * Trail samples need a per-tick history, so points are recorded here, at most
 * one per game tick, and stay where they were recorded as the bolt moves on.
 */
public final class HydroBoltFx {

    private static final ResourceLocation KOI =
            FxDraw.mask("water_koi");
    private static final ResourceLocation DROP =
            FxDraw.mask("water_drop");
    private static final ResourceLocation BUBBLE =
            FxDraw.mask("bubble");
    private static final ResourceLocation RIBBON =
            FxDraw.mask("water_trail");

    private record Point(Vec3 at, int tick) {
    }

    private static final class Trail {
        final ArrayDeque<Point> points = new ArrayDeque<>();
        int lastTick = -1;
    }

    private static final int HISTORY = 12;
    private static final int RIBBON_POINTS = 5;   // how many recent points the ribbon spans
    private static final float RIBBON_WIDTH = 0.20F;   // head-end width in world units
    private static final float KOI_SIZE = 1.15F;   // koi body length
    private static final float GRAVITY = 0.035F; // droplet fall, blocks/tick²
    private static final float[] WATER = {0.62F, 0.88F, 1.0F};
    private static final float[] KOI_TINT = {1.0F, 1.0F, 1.0F};

    // Weak refs so trails vanish with their entity and never leak.
    private static final Map<HydroProjectile, Trail> TRAILS = new WeakHashMap<>();

    private HydroBoltFx() {
    }

    public static void render(HydroProjectile bolt, float partialTick, PoseStack poseStack,
                              MultiBufferSource buffers) {
        long t0 = FxProfiler.start();
        try { renderUntimed(bolt, partialTick, poseStack, buffers); }
        finally { FxProfiler.stop("hydro_bolt", t0); }
    }

    private static void renderUntimed(HydroProjectile bolt, float partialTick,
                              PoseStack poseStack, MultiBufferSource buffers) {
        Vec3 here = bolt.getPosition(partialTick);

        // Record this tick's live position once into the history.
        Trail trail = TRAILS.computeIfAbsent(bolt, b -> new Trail());
        // Render runs once per frame but tickCount only changes per tick, so this records at most
        // one point per tick; the initial -1 makes the first render always record.
        if (trail.lastTick != bolt.tickCount) {
            trail.lastTick = bolt.tickCount;
            // Newest first: index 0 is this tick's position, and the deque is trimmed to the
            // HISTORY (12) most recent ticks.
            trail.points.addFirst(new Point(bolt.position(), bolt.tickCount));
            while (trail.points.size() > HISTORY) {
                trail.points.removeLast();
            }
        }

        float age = bolt.tickCount + partialTick;
        // Grows from 0 to 1 over the first two ticks, e.g. age 1.0 gives 0.5.
        float born = Mth.clamp(age / 2.0f, 0.0f, 1.0f);
        Vec3 dir = bolt.getDeltaMovement();
        // With (near) zero velocity, heading falls back to the displacement from the previous
        // tick's sample; skip(1) passes over the point just recorded for this tick.
        if (dir.lengthSqr() < 1.0e-6 && trail.points.size() > 1) {
            dir = here.subtract(trail.points.stream().skip(1).findFirst().map(Point::at).orElse(here));
        }
        // If both are degenerate, +X is used so normalize never sees a zero vector.
        dir = dir.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : dir.normalize();

        // Trail first (behind the bolt).
        Matrix4f m = poseStack.last().pose();
        drawRibbon(trail, here, m, buffers.getBuffer(FxRenderTypes.translucent(RIBBON)), born);

        VertexConsumer drops = buffers.getBuffer(FxRenderTypes.translucent(DROP));
        int i = 0;
        for (Point p : trail.points) {
            // Ticks since this sample was recorded; for the newest sample this is only
            // partialTick.
            float t = age - p.tick;
            if (i++ == 0 || t <= 0) {
                continue;   // first point is 'here' — drawn as the live head instead
            }
            // Linear over HISTORY, e.g. t = 6 gives 0.5; the oldest samples reach near zero.
            float fade = 1.0f - t / HISTORY;
            // A small cluster of 2 droplets per sample: they flare outward and
            // arc down under gravity, trailing the bolt like a falling shower.
            for (int k = 0; k < 2; k++) {
                // Seeding by sample tick keeps each droplet's offset and size the same every
                // frame.
                int seed = p.tick * 7 + k;
                double ox = (FxDraw.hash(seed) - 0.5) * 0.25 * (1.0 + t * 0.15);
                double oz = (FxDraw.hash(seed + 3) - 0.5) * 0.25 * (1.0 + t * 0.15);
                // Drop grows with t², e.g. t = 4 gives 0.035 * 0.5 * 16 = 0.28 blocks.
                double oy = (FxDraw.hash(seed + 5) - 0.5) * 0.15 - GRAVITY * 0.5 * t * t;
                Vec3 at = p.at.subtract(here).add(ox, oy, oz);
                FxDraw.spriteAlpha(drops, poseStack, at.x, at.y, at.z,
                        0.11F + 0.05F * FxDraw.hash(seed + 9), WATER, 0.85F * fade);
            }
        }

        VertexConsumer bubbles = buffers.getBuffer(FxRenderTypes.translucent(BUBBLE));
        for (Point p : trail.points) {
            // Only even-tick samples get a bubble.
            if ((p.tick & 1) == 1) {
                continue;   // fewer bubbles than droplets
            }
            float t = age - p.tick;
            if (t <= 1.0f) {
                continue;   // just shed — still too close to the head
            }
            float fade = 1.0f - t / HISTORY;
            int seed = p.tick * 13;
            Vec3 at = p.at.subtract(here).add((FxDraw.hash(seed) - 0.5) * 0.3,
                    0.05 + t * 0.025, (FxDraw.hash(seed + 1) - 0.5) * 0.3);
            FxDraw.spriteAlpha(bubbles, poseStack, at.x, at.y, at.z,
                    0.16F + 0.08F * FxDraw.hash(seed + 2), FxDraw.WHITE, 0.9F * fade);
        }

        // Soft cyan glow at the head.
        FxDraw.sprite(buffers.getBuffer(FxRenderTypes.additive(FxDraw.GLOW)), poseStack,
                0, 0, 0, 0.95F * born, 0.0F, FxDraw.CYAN, 0.28F);

        Vec3 up = FxDraw.sideways(here, dir);
        if (up != null) {
            // The koi texture's v=0 edge is on the +up side; forcing up.y >= 0 keeps that edge
            // facing world-up instead of flipping as the heading turns.
            if (up.y < 0) {
                up = up.scale(-1);
            }
            // Length ramps in with born, e.g. half = 1.15 * 0.5 = 0.575 once age reaches 2 ticks.
            float half = KOI_SIZE * 0.5f * born;
            drawKoi(m, buffers.getBuffer(FxRenderTypes.translucent(KOI)),
                    dir.scale(half), up.scale(half), up.scale(Mth.sin(age * 1.5f) * 0.05f * born));
        }
    }

    /**
     * The koi as a single quad along the velocity (tail → head): u runs from the
     * tail (0) to the head (1), v spans its height. The tail end is shifted by
     * {@code wag} so the body sways.
     */
    private static void drawKoi(Matrix4f m, VertexConsumer vc, Vec3 half, Vec3 up, Vec3 wag) {
        Vec3 tail = half.scale(-1).add(wag);
        FxDraw.vertexAlpha(vc, m, (float) (tail.x - up.x), (float) (tail.y - up.y),
                (float) (tail.z - up.z), 0, 1, KOI_TINT, 1.0F);
        FxDraw.vertexAlpha(vc, m, (float) (half.x - up.x), (float) (half.y - up.y),
                (float) (half.z - up.z), 1, 1, KOI_TINT, 1.0F);
        FxDraw.vertexAlpha(vc, m, (float) (half.x + up.x), (float) (half.y + up.y),
                (float) (half.z + up.z), 1, 0, KOI_TINT, 1.0F);
        FxDraw.vertexAlpha(vc, m, (float) (tail.x + up.x), (float) (tail.y + up.y),
                (float) (tail.z + up.z), 0, 0, KOI_TINT, 1.0F);
    }

    /**
     * Taper a thin translucent ribbon through the last {@link #RIBBON_POINTS} points:
     * width shrinks toward the tail, opacity falls off, and the live head end is
     * anchored to {@code here} so the trail follows the bolt smoothly. Vertices are
     * emitted relative to {@code here}.
     */
    private static void drawRibbon(Trail trail, Vec3 here, Matrix4f m, VertexConsumer vc, float born) {
        // With 12 points this gives 5 segments; with 3 points, 2; with fewer than 2, no ribbon.
        int n = Math.min(trail.points.size(), RIBBON_POINTS + 1) - 1;   // segments
        if (n < 1) {
            return;
        }
        // Assemble ordered points: head anchor, then sampled history (idx 1..n).
        Vec3[] pts = new Vec3[n + 1];
        // The live lerped position replaces the newest recorded sample, which is skipped below.
        pts[0] = here;
        Iterator<Point> it = trail.points.iterator();
        it.next();   // skip the recorded 'here' (we use the live head instead)
        for (int i = 1; i <= n; i++) {
            pts[i] = it.next().at;
        }

        Vec3 prevA = null;
        Vec3 prevB = null;
        float prevFade = 0, prevU = 0;
        for (int i = 0; i <= n; i++) {
            Vec3 p = pts[i];
            // Each point's direction runs toward the head; the tail point reuses the previous
            // segment's direction.
            Vec3 along = i < n ? p.subtract(pts[i + 1]) : pts[i - 1].subtract(p);
            if (along.lengthSqr() < 1.0e-6) {
                continue;
            }
            Vec3 side = FxDraw.sideways(p, along.normalize());
            if (side == null) {
                continue;
            }
            // u and width come from the index, not from drawn points, so a skipped point leaves a
            // gap in u. For example i = 2 of 5 gives t = 0.4, width 0.144 * born and alpha 0.45.
            float t = (float) i / n;             // 0 at the head, 1 at the tail
            float w = RIBBON_WIDTH * (1.0f - 0.7f * t) * born;
            float fade = 1.0f - t;
            Vec3 rel = p.subtract(here);
            Vec3 a = rel.add(side.scale(w * 0.5));
            Vec3 b = rel.subtract(side.scale(w * 0.5));
            // A quad is emitted only once two usable edges exist; a skipped point makes its
            // neighbours join directly.
            if (prevA != null) {
                FxDraw.vertexAlpha(vc, m, (float) prevA.x, (float) prevA.y, (float) prevA.z, prevU, 0, WATER, prevFade * 0.75f);
                FxDraw.vertexAlpha(vc, m, (float) prevB.x, (float) prevB.y, (float) prevB.z, prevU, 1, WATER, prevFade * 0.75f);
                FxDraw.vertexAlpha(vc, m, (float) b.x, (float) b.y, (float) b.z, t, 1, WATER, fade * 0.75f);
                FxDraw.vertexAlpha(vc, m, (float) a.x, (float) a.y, (float) a.z, t, 0, WATER, fade * 0.75f);
            }
            prevA = a;
            prevB = b;
            prevFade = fade;
            prevU = t;
        }
    }
}
