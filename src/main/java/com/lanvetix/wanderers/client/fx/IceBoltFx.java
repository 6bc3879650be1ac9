package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.companion.IceShard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The ice bolt in flight — a real icicle, not a camera-facing card: a faceted ice
 * prism flying nose-first along its live velocity, spinning slowly about its
 * axis, with a frost glow and a fading ribbon, plus a few drifting sparkles.
 */
public final class IceBoltFx {

    private record Point(Vec3 at, int tick) {
    }

    private static final class Trail {
        final ArrayDeque<Point> points = new ArrayDeque<>();
        int lastTick = -1;
    }

    private static final int HISTORY = 9;
    private static final float[] FROST = {0.55F, 0.85F, 1.0F};
    private static final float[] WHITE = {1.0F, 1.0F, 1.0F};
    private static final float RIBBON_WIDTH = 0.16F;
    private static final double RIBBON_LENGTH = 1.2;   // blocks of trail behind the bolt
    private static final double MOTE_REACH = 2.4;      // sparkles only this close behind

    private static final Map<IceShard, Trail> TRAILS = new WeakHashMap<>();

    private IceBoltFx() {
    }

    public static void render(IceShard shard, float partialTick, PoseStack ps, MultiBufferSource buffers) {
        long t0 = FxProfiler.start();
        try { renderUntimed(shard, partialTick, ps, buffers); }
        finally { FxProfiler.stop("ice_bolt", t0); }
    }

    private static void renderUntimed(IceShard shard, float partialTick, PoseStack ps, MultiBufferSource buffers) {
        Vec3 here = shard.getPosition(partialTick);

        Trail trail = TRAILS.computeIfAbsent(shard, s -> new Trail());
        if (trail.lastTick != shard.tickCount) {
            trail.lastTick = shard.tickCount;
            trail.points.addFirst(new Point(shard.position(), shard.tickCount));
            while (trail.points.size() > HISTORY) {
                trail.points.removeLast();
            }
        }

        float age = shard.tickCount + partialTick;
        float born = Mth.clamp(age / 2.0f, 0.0f, 1.0f);
        Vec3 dir = shard.getDeltaMovement();
        // The threshold is a speed of 0.01 blocks per tick.
        boolean moving = dir.lengthSqr() > 1.0e-4;   // when (nearly) still, point straight down
        if (!moving) {
            dir = new Vec3(0, -1, 0);
        }
        dir = dir.normalize();

        // Slow spin about the heading: the same axis carries a second, flipped
        // prism so the two bases join into one shard. Both passes below
        // (matter + additive rim) use the same rotations so their facets line up.
        float spin = age * 0.35f;
        // Seeding from the entity id keeps sparkle offsets and crystal variation stable across
        // frames.
        int seed = shard.getId();   // deterministic per bolt
        org.joml.Vector3f fwd = new org.joml.Vector3f((float) dir.x, (float) dir.y, (float) dir.z);
        // Maps the prism's +Y axis onto the heading, then spins about that local axis.
        Quaternionf qf = new Quaternionf().rotationTo(0, 1, 0, fwd.x, fwd.y, fwd.z).rotateY(spin);
        // The axis here is reversed, so the negated angle gives the same turning sense in world
        // space as the front prism.
        Quaternionf qb = new Quaternionf().rotationTo(0, 1, 0, -fwd.x, -fwd.y, -fwd.z).rotateY(-spin);
        IceShellFx.Crystal c = new IceShellFx.Crystal(0, 0, fwd, 0.60F, 0.08F, 0, 0, FxDraw.hash(seed));
        float rad = 0.065F * born;
        float front = 0.38F * born;   // long, tapering nose
        float back = 0.13F * born;   // the flipped prism's nose stubs the rear end
        float sweepClock = age * 3.0f;

        // Frost body: a translucent pass plus a slightly larger additive rim pass.
        VertexConsumer matter = buffers.getBuffer(FxRenderTypes.translucent(IceShellFx.FACET));
        crystal(matter, ps, qf, qb, fwd, rad, front, back, 0.70F, false, 0, sweepClock, c);
        VertexConsumer light = buffers.getBuffer(FxRenderTypes.additive(IceShellFx.FACET));
        // The rim is 4% wider than the body; only the front prism gets the sweep (the back passes
        // 0 in crystal).
        crystal(light, ps, qf, qb, fwd, rad * 1.04F, front, back, 0.50F, true, 1.0F, sweepClock, c);

        // A thin, fading wake clipped to a bounded length. (Only once it's
        // moving — the spawn point has no direction.)
        if (moving) {
            ribbon(trail, here, born, ps, buffers.getBuffer(FxRenderTypes.additive(FxDraw.TRAIL)));
        }

        // A few spaced sparkles drifting away from the bolt — close behind only, so
        // the wake never spreads into an expanding cloud.
        VertexConsumer star = buffers.getBuffer(FxRenderTypes.additive(FxDraw.STAR));
        int i = 0;
        for (Point p : trail.points) {
            if (i++ == 0) {
                continue;   // skip the sample at the head
            }
            // Normalised to HISTORY (9 ticks).
            float t = (age - p.tick) / HISTORY;
            // Points run newest to oldest, so once one is too old, every later one is older still.
            if (t >= 1.0f || p.at.distanceTo(here) > MOTE_REACH) {
                break;   // old or far enough — stop here, not drift lazily outward
            }
            float h = FxDraw.hash(seed * 131 + p.tick);
            float h2 = FxDraw.hash(seed * 131 + p.tick + 7);
            // Sparkles sink up to 0.18 blocks as t approaches 1.
            Vec3 at = p.at.subtract(here).add((h - 0.5) * 0.25, (h2 - 0.5) * 0.25 - t * 0.18, (h2 - h) * 0.25);
            float tw = 0.6f + 0.4f * Mth.sin(age * 1.3f + p.tick);
            FxDraw.sprite(star, ps, at.x, at.y, at.z, 0.10f + h * 0.08f, age * 0.1f + h * 6.0f,
                    WHITE, (1.0f - t) * tw * 0.9f);
        }

        // The core frost light — flickering, so the bolt feels alive rather than
        // a static painted card.
        VertexConsumer glow = buffers.getBuffer(FxRenderTypes.additive(FxDraw.GLOW));
        float flicker = 0.85F + 0.15F * Mth.sin(age * 2.1F);
        FxDraw.sprite(glow, ps, 0, 0, 0, 0.5F * born, 0, FROST, 0.38F * flicker);
    }

    /** Draws the front prism along the heading and the flipped back prism, both from the same base. */
    private static void crystal(VertexConsumer vc, PoseStack ps, Quaternionf qf, Quaternionf qb,
                                org.joml.Vector3f fwd, float rad, float front, float back, float amount,
                                boolean additive, float sweepGain, float sweepClock, IceShellFx.Crystal c) {
        // Pull the whole spindle slightly back along the heading.
        ps.pushPose();
        // Applied before either rotation, so the 0.12 shift is along the world-space heading and
        // both prisms share it.
        ps.translate(-fwd.x * 0.12f, -fwd.y * 0.12f, -fwd.z * 0.12f);
        ps.pushPose();
        ps.mulPose(qf);
        IceShellFx.prism(vc, ps.last().pose(), qf, rad, front, amount, additive, sweepGain, sweepClock, c);
        ps.popPose();
        ps.pushPose();
        ps.mulPose(qb);
        IceShellFx.prism(vc, ps.last().pose(), qb, rad, back, amount, additive, 0, sweepClock, c);
        ps.popPose();
        ps.popPose();
    }

    private static void ribbon(Trail trail, Vec3 here, float born, PoseStack ps, VertexConsumer vc) {
        // Anchor at the live head position; then walk the history until the
        // ribbon spans RIBBON_LENGTH (interpolating the endpoint so the fade
        // stays smooth instead of popping as samples drop off).
        List<Vec3> pts = new ArrayList<>();
        pts.add(here);
        Iterator<Point> it = trail.points.iterator();
        if (it.hasNext()) {
            it.next();   // skip the recorded point AT the head — the anchor covers it
        }
        double run = 0;
        // The total arc length is capped at RIBBON_LENGTH; once no points remain, a shorter ribbon
        // is drawn.
        while (it.hasNext() && run < RIBBON_LENGTH) {
            Vec3 next = it.next().at;
            Vec3 last = pts.get(pts.size() - 1);
            double seg = next.distanceTo(last);
            if (run + seg > RIBBON_LENGTH) {
                // Cuts the crossing segment at the exact length, e.g. run 1.0 and seg 0.5 place
                // the end 0.2 along it (scale 0.4).
                pts.add(last.add(next.subtract(last).scale((RIBBON_LENGTH - run) / seg)));
                break;
            }
            run += seg;
            pts.add(next);
        }
        int n = pts.size();
        // With no past sample there is only the anchor, and nothing to draw.
        if (n < 2) {
            return;
        }

        Matrix4f m = ps.last().pose();
        Vec3 prevA = null;
        Vec3 prevB = null;
        float prevU = 0;
        float prevFade = 0;
        for (int i = 0; i < n; i++) {
            Vec3 p = pts.get(i);
            Vec3 along = i + 1 < n ? p.subtract(pts.get(i + 1)) : pts.get(i - 1).subtract(p);
            if (along.lengthSqr() < 1.0e-6) {
                continue;
            }
            Vec3 side = FxDraw.sideways(p, along.normalize());
            if (side == null) {
                continue;
            }
            // 0 at the head, 1 at the clipped end.
            float t = (float) i / (n - 1);
            float w = RIBBON_WIDTH * (1.0f - 0.75f * t) * born;
            // Falls off faster than linear, e.g. t = 0.5 gives 0.25 and alpha 0.2.
            float fade = (1.0f - t) * (1.0f - t);   // quad, not linear — long brighter stretch first
            Vec3 rel = p.subtract(here);   // emit relative to the head, like the body
            Vec3 a = rel.add(side.scale(w * 0.5));
            Vec3 b = rel.subtract(side.scale(w * 0.5));
            if (prevA != null) {
                FxDraw.vertex(vc, m, (float) prevA.x, (float) prevA.y, (float) prevA.z, prevU, 0, FROST, prevFade * 0.8f);
                FxDraw.vertex(vc, m, (float) prevB.x, (float) prevB.y, (float) prevB.z, prevU, 1, FROST, prevFade * 0.8f);
                FxDraw.vertex(vc, m, (float) b.x, (float) b.y, (float) b.z, t, 1, FROST, fade * 0.8f);
                FxDraw.vertex(vc, m, (float) a.x, (float) a.y, (float) a.z, t, 0, FROST, fade * 0.8f);
            }
            prevA = a;
            prevB = b;
            prevU = t;
            prevFade = fade;
        }
    }
}
