package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * World-space water splash bursts spawned at a bolt's hit point; entity hits
 * are drawn larger than block hits. Purely client-side: bursts age against the
 * level game time and render from {@link RenderLevelStageEvent}.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class HydroImpactFx {

    private static final float LIFE = 18.0F;

    private record Burst(Vec3 at, long start, float scale, int seed) {
    }

    private static final List<Burst> BURSTS = new ArrayList<>();
    private static ClientLevel owner;

    private HydroImpactFx() {
    }

    public static void spawn(Vec3 at, boolean onEntity) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Bursts belong to a level; switching worlds discards them so old positions never draw in
        // the new one.
        if (owner != mc.level) {   // new world — drop any bursts from the old one
            BURSTS.clear();
            owner = mc.level;
        }
        // The int cast applies to game time before the multiply, and adding the list size
        // separates bursts spawned in the same tick.
        BURSTS.add(new Burst(at, mc.level.getGameTime(), onEntity ? 1.0F : 0.6F,
                (int) mc.level.getGameTime() * 31 + BURSTS.size()));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || BURSTS.isEmpty()) {
            return;   // draw once per frame, after particles, and only when there is something to draw
        }
        Minecraft mc = Minecraft.getInstance();
        // Also clears when the level changed without a new spawn.
        if (mc.level == null || mc.level != owner) {
            BURSTS.clear();
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        Iterator<Burst> it = BURSTS.iterator();
        while (it.hasNext()) {
            Burst b = it.next();
            float t = (now - b.start) + partial;
            // Expired bursts are removed here. A start more than a tick in the future (game time
            // went backwards) is dropped too.
            if (t >= LIFE || t < -1.0F) {
                it.remove();
                continue;
            }
            pose.pushPose();
            pose.translate(b.at.x - cam.x, b.at.y - cam.y, b.at.z - cam.z);
            // Draw time is clamped so a burst from the next tick draws as freshly spawned.
            draw(b, Math.max(0.0F, t), pose, buffers);
            pose.popPose();
        }
        // Flushes the batched quads now, while this stage's pose is in effect.
        buffers.endBatch();
    }

    private static final ResourceLocation DROP =
            FxDraw.mask("water_drop");
    private static final ResourceLocation BUBBLE =
            FxDraw.mask("bubble");
    private static final ResourceLocation SPLASH_RING =
            FxDraw.mask("water_ring");

    private static final float[] WATER = {0.62F, 0.88F, 1.0F};
    private static final float GRAVITY = 0.04F;

    /**
     * A 0..1 random remapped to a skewed distribution — most of the spread sits in
     * the low end, so a burst is mostly small bubbles/drops with only a rare large
     * one. Works for any range via {@code min + span * roll²}.
     */
    private static float sized(float min, float max, float roll) {
        // Squaring skews toward min, e.g. sized(0.06, 0.22, 0.5) = 0.06 + 0.16 * 0.25 = 0.10.
        return min + (max - min) * roll * roll;
    }

    /** Splash ring, then droplets and rising bubbles sharing one timeline, and a short flash. */
    private static void draw(Burst b, float t, PoseStack pose, MultiBufferSource buffers) {
        long t0 = FxProfiler.start();
        try { drawUntimed(b, t, pose, buffers); }
        finally { FxProfiler.stop("hydro_impact", t0); }
    }

    private static void drawUntimed(Burst b, float t, PoseStack pose, MultiBufferSource buffers) {
        float s = b.scale;   // entity hits are bigger
        float rt = t / 8.0F;
        if (rt < 1.0F) {
            // Grows from 0.35 * s at t = 0 to 1.85 * s at t = 8, e.g. 1.475 * s at t = 4, then the
            // ring is gone.
            float r = (0.35F + 1.5F * (1.0F - (1.0F - rt) * (1.0F - rt))) * s;   // ease_out_quad
            FxDraw.spriteAlpha(buffers.getBuffer(FxRenderTypes.translucent(SPLASH_RING)),
                    pose, 0, 0, 0, r, FxDraw.WHITE, 0.9F * (1.0F - rt));
        }

        float dt = t / LIFE;
        if (dt < 1.0f) {
            VertexConsumer drops = buffers.getBuffer(FxRenderTypes.translucent(DROP));
            // Each piece gets a fixed seeded size, so small ones dominate and
            // only a few are large.
            for (int i = 0; i < 14; i++) {
                float yaw = FxDraw.hash(b.seed + i * 7) * Mth.TWO_PI;
                float speed = (0.10F + 0.08F * FxDraw.hash(b.seed + i * 3)) * s;
                float lift = (0.08F + 0.10F * FxDraw.hash(b.seed + i * 11)) * s;
                double x = Mth.cos(yaw) * speed * t;
                double z = Mth.sin(yaw) * speed * t;
                // Rises until t = lift / GRAVITY, i.e. 2 to 4.5 ticks for lifts 0.08 to 0.18 at s
                // = 1.
                double y = lift * t - GRAVITY * 0.5 * t * t;   // radial pop, then fall
                FxDraw.spriteAlpha(drops, pose, x, y, z,
                        sized(0.06F, 0.22F, FxDraw.hash(b.seed + i * 5)) * s, WATER, 0.9F * (1.0F - dt));
            }
            VertexConsumer bubbles = buffers.getBuffer(FxRenderTypes.translucent(BUBBLE));
            // A few separated bubbles only — no dust cloud.
            for (int i = 0; i < 7; i++) {
                float yaw = FxDraw.hash(b.seed + i * 17) * Mth.TWO_PI;
                float size = sized(0.07F, 0.4F, FxDraw.hash(b.seed + i * 23));   // mostly small
                // Bubbles spread outward over the first 4 ticks, then hold their radius while
                // rising.
                double d = (0.20F + 0.35F * FxDraw.hash(b.seed + i * 19)) * s * Math.min(1.0F, t / 4.0F);
                // big bubbles rise faster; all fade on the shared timeline
                FxDraw.spriteAlpha(bubbles, pose, Mth.cos(yaw) * d,
                        t * (0.012 + size * 0.04) + 0.1 * FxDraw.hash(b.seed + i), Mth.sin(yaw) * d,
                        size * s, FxDraw.WHITE, 0.9F * (1.0F - dt));
            }
        }

        // The flash lasts 3 ticks, e.g. half strength at t = 1.5.
        float flash = 1.0f - t / 3.0f;
        if (flash > 0.0f) {
            FxDraw.sprite(buffers.getBuffer(FxRenderTypes.additive(FxDraw.GLOW)), pose,
                    0, 0, 0, 1.1F * s * flash, 0.0F, FxDraw.CYAN, 0.45F * flash);
        }
    }
}
