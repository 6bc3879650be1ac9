/*
 * Draws short-lived ice-shatter bursts in world space on the client. spawn stores each burst's
 * position, start game time, scale and seed in a static list bound to the current client level.
 * onRenderLevel runs at the after-particles stage: it drops expired bursts, translates to each
 * remaining one relative to the camera and draws it, then flushes the buffer source once. Every
 * frame's look is computed only from elapsed ticks plus partial tick and the seed, so a burst
 * replays the same way each frame. Changing or leaving the level discards all pending bursts.
 */
package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * A burst of shattered ice: a fast white flash that expands and fades, soft glow puffs, a frost
 * ring that races outward, and a spray of faceted shards drawn with IceShellFx's crystal prism,
 * topped with a few glints. A transient one-shot effect (self-expiring).
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class IceImpactFx {
    /**
     * Lifetime in ticks: a burst is removed once its elapsed time reaches this, and the shard fade
     * spans its last 8 ticks (16 to 24).
     */
    private static final float LIFE = 24f;
    /**
     * Applied as 0.5 * GRAVITY * t² in blocks, so at t = 10 a shard has dropped 0.5 * 0.035 * 100
     * = 1.75 below its straight-line path.
     */
    private static final float GRAVITY = 0.035f;
    private static final float[] FROST = {0.55f, 0.85f, 1.0f};
    private static final float[] GLINT = {0.75f, 0.94f, 1.0f};
    private static final float[] WHITE = {1f, 1f, 1f};

    /**
     * start is in game ticks and seed feeds every FxDraw.hash call, so each burst has a fixed
     * random layout.
     */
    private record Burst(Vec3 at, long start, float scale, int seed) {
    }

    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * Level that BURSTS belongs to; bursts are timed against this level's game time.
     */
    private static ClientLevel owner;

    private IceImpactFx() {
    }

    public static void spawn(Vec3 at, float scale) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Start times from another level's clock would be meaningless here, so the list is reset
        // when the level changes.
        if (owner != mc.level) {
            BURSTS.clear();
            owner = mc.level;
        }
        // The BURSTS.size() * 101 term gives bursts spawned in the same tick different seeds.
        BURSTS.add(new Burst(at, mc.level.getGameTime(), scale, (int) mc.level.getGameTime() * 37 + BURSTS.size() * 101));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || BURSTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // The level changed or was unloaded since spawning, so the stored bursts are dropped
        // without drawing.
        if (mc.level == null || mc.level != owner) {
            BURSTS.clear();
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        for (Iterator<Burst> it = BURSTS.iterator(); it.hasNext(); ) {
            Burst b = it.next();
            float t = (now - b.start) + partial;
            // Also drops bursts whose start lies more than a tick ahead of the current game time.
            if (t >= LIFE || t < -1f) {
                it.remove();
                continue;
            }
            pose.pushPose();
            pose.translate(b.at.x - cam.x, b.at.y - cam.y, b.at.z - cam.z);
            // Slightly negative t (down to -1) is drawn as t = 0.
            draw(b, Math.max(0f, t), pose, buffers);
            pose.popPose();
        }
        // One flush after all bursts, since every draw shares this buffer source.
        buffers.endBatch();
    }

    private static void draw(Burst b, float t, PoseStack ps, MultiBufferSource buffers) {
        long fxStart = FxProfiler.start();
        try {
            drawUntimed(b, t, ps, buffers);
        } finally {
            FxProfiler.stop("ice_impact", fxStart);
        }
    }

    private static void drawUntimed(Burst b, float t, PoseStack ps, MultiBufferSource buffers) {
        float s = b.scale;

        VertexConsumer glow = buffers.getBuffer(FxRenderTypes.additive(FxDraw.GLOW));
        // Flash over 6 ticks grows from 0.7s to 1.6s with alpha (1-k)²; at t = 3, k = 0.5 and
        // alpha is 0.25.
        if (t < 6) {
            float k = t / 6f;
            FxDraw.sprite(glow, ps, 0, 0, 0, (0.7f + 0.9f * k) * s, 0f, WHITE, (1f - k) * (1f - k));
        }
        if (t < 16) {
            float k = t / 16f;
            int puffs = Math.round(5 * s);
            for (int p = 0; p < puffs; p++) {
                // Hash offsets 300/400 (and 700/800 for glints) keep these random streams apart
                // from the shard streams at seed + i*13.
                float h = FxDraw.hash(b.seed + 300 + p), h2 = FxDraw.hash(b.seed + 400 + p);
                float ang = h * Mth.TWO_PI;
                float r = (0.15f + 0.5f * easeOut(k)) * s;
                FxDraw.sprite(glow, ps, Mth.cos(ang) * r, (h2 - 0.4f) * 0.4f * s + k * 0.15f, Mth.sin(ang) * r,
                        (0.4f + 0.5f * k) * s, 0f, WHITE, 0.2f * (1f - k));
            }
        }
        if (t < 9) {
            float k = t / 9f;
            VertexConsumer ring = buffers.getBuffer(FxRenderTypes.additive(FxDraw.RING));
            FxDraw.sprite(ring, ps, 0, 0, 0, (0.25f + 1.1f * easeOut(k)) * s, 0f, FROST,
                    (1f - k) * 0.85f);
        }

        // Shard spray: crystals fly radially out, fall under gravity, and fade near the end of the
        // burst, re-using IceShellFx's prism for their faceted ice look.
        int count = Math.round(9 * s);
        // Stays 1 until t = 16, then falls linearly to 0 at t = 24; at t = 20 it is 0.5.
        float fade = 1f - Mth.clamp((t - 16f) / 8f, 0f, 1f);
        IceShellFx.Crystal c = new IceShellFx.Crystal(0, 0, new org.joml.Vector3f(0, 1, 0), 0.2f, 0.04f, 0f, 0f, 0f);
        // Pass 0 draws the translucent shard bodies; pass 1 redraws them additively at lower alpha
        // as a highlight.
        for (int pass = 0; pass < 2; pass++) {
            boolean light = pass == 1;
            VertexConsumer vc = buffers.getBuffer(light
                    ? FxRenderTypes.additive(IceShellFx.FACET)
                    : FxRenderTypes.translucent(IceShellFx.FACET));
            for (int i = 0; i < count; i++) {
                float h = FxDraw.hash(b.seed + i * 13), h2 = FxDraw.hash(b.seed + i * 13 + 5), h3 = FxDraw.hash(b.seed + i * 13 + 9);
                float yaw = h * Mth.TWO_PI;
                // For h2 between 0 and 1 the pitch runs from -0.25 to 0.65 of a right angle, so
                // most shards fly upward.
                float pitch = (h2 * 0.9f - 0.25f) * (Mth.PI / 2f);
                float dx = Mth.cos(yaw) * Mth.cos(pitch), dy = Mth.sin(pitch), dz = Mth.sin(yaw) * Mth.cos(pitch);
                float sp = (0.08f + h3 * 0.12f) * (0.7f + 0.3f * s);
                // Straight-line flight at speed sp per tick; gravity is subtracted from y below.
                float x = dx * sp * t, z = dz * sp * t;
                float y = dy * sp * t - 0.5f * GRAVITY * t * t;
                // Turns the prism's +Y axis onto the flight direction, then spins it about a fixed
                // tilted axis at a per-shard rate.
                org.joml.Quaternionf q = new org.joml.Quaternionf().rotationTo(0, 1, 0, dx, dy, dz)
                        .rotateAxis(t * (0.3f + h * 0.4f), 0.6f, 0.3f, 0.74f);
                ps.pushPose();
                ps.translate(x, y, z);
                ps.mulPose(q);
                // Shard size grows with scale but is capped at 1.4 times its base.
                float rad = (0.025f + h2 * 0.025f) * Math.min(1.4f, s);
                float len = (0.09f + h * 0.12f) * Math.min(1.4f, s);
                IceShellFx.prism(vc, ps.last().pose(), q, rad, len, (light ? 0.45f : 0.85f) * fade, light, 0, 0, c);
                ps.popPose();
            }
        }

        // A few sparkles glinting around the burst.
        VertexConsumer star = buffers.getBuffer(FxRenderTypes.additive(FxDraw.STAR));
        int glints = Math.round(6 * s);
        for (int g = 0; g < glints; g++) {
            float h = FxDraw.hash(b.seed + 700 + g), h2 = FxDraw.hash(b.seed + 800 + g);
            float ang = h * Mth.TWO_PI;
            float r = (0.2f + 0.45f * easeOut(Math.min(1f, t / 10f))) * s;
            float life = Mth.clamp(t / LIFE, 0f, 1f);
            // Alpha fades out over the whole lifetime and twinkles with a sine phase offset by g.
            FxDraw.sprite(star, ps, Mth.cos(ang) * r, (h2 - 0.5f) * 0.6f * s - life * 0.15f, Mth.sin(ang) * r,
                    0.12f + h2 * 0.08f, t * 0.12f + h * 5f, GLINT, (1f - life) * (0.6f + 0.4f * Mth.sin(t * 1.4f + g)));
        }
    }

    /**
     * Cubic ease-out 1 - (1-x)³: fast start, slow finish; x = 0.5 gives 0.875.
     */
    private static float easeOut(float x) {
        float t = 1f - x;
        return 1f - t * t * t;
    }
}
