package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.client.fx.hq.CartethyiaHq;
import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Cartethyia's water dome: with her ultimate a dome of deep water rises around her, holds, and
 * sinks away. It is drawn in {@link StarBodyFx}'s pass, and the sky's clouds are hidden while one
 * stands near the camera.
 */
public final class WaterDomeFx {
    private WaterDomeFx() {}

    /** The dome's timeline in ticks from the ultimate: risen at RISEN, sinking from SINK, gone at END. */
    private static final float RISEN = 12f, SINK = 80f, END = 100f;
    private static final float RADIUS = 7f;
    /** Clouds are hidden while a dome stands within this many blocks of the camera. */
    private static final double CLOUD_RANGE = 64.0;
    private static final int SEGMENTS = 24, RINGS = 8;
    private static final ResourceLocation DEEP = CartethyiaHq.tex("dome_deep");
    private static final float[] WATER = {0.45f, 0.75f, 1f};

    /** Ticks since her ultimate (with partial tick) while the dome stands; -1 otherwise. */
    public static float time(CompanionEntity c, float partialTick) {
        if (c.cartethyia() == null || !CartethyiaHq.present()) return -1f;
        int stamp = c.getUltimateAnimTick();
        if (stamp == Integer.MIN_VALUE) return -1f;
        float t = c.animClock() - stamp + partialTick;
        return t >= 0f && t < END ? t : -1f;
    }

    /** True while a dome stands near the camera. */
    public static boolean hidesClouds(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof CompanionEntity c && time(c, partialTick) >= 0f
                    && c.position().distanceToSqr(cam) < CLOUD_RANGE * CLOUD_RANGE) return true;
        }
        return false;
    }

    /** Draws the dome around her, camera-relative, at dome time {@code t}. */
    public static void draw(PoseStack ps, MultiBufferSource buffers, CompanionEntity c, float t,
                            float partialTick, Vec3 cam) {
        float rise = ease(Mth.clamp(t / RISEN, 0f, 1f));
        float sink = 1f - ease(Mth.clamp((t - SINK) / (END - SINK), 0f, 1f));
        float alpha = 0.55f * rise * sink;
        if (alpha <= 0.01f) return;
        Vec3 o = c.getPosition(partialTick).subtract(cam);
        float r = RADIUS * (0.4f + 0.6f * rise);
        float height = r * rise;
        float scroll = t * 0.004f;
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.additive(DEEP));
        Matrix4f m = ps.last().pose();
        for (int j = 0; j < RINGS; j++) {
            float e0 = (float) j / RINGS * Mth.HALF_PI, e1 = (float) (j + 1) / RINGS * Mth.HALF_PI;
            for (int i = 0; i < SEGMENTS; i++) {
                float a0 = (float) i / SEGMENTS * Mth.TWO_PI, a1 = (float) (i + 1) / SEGMENTS * Mth.TWO_PI;
                vertex(vc, m, o, r, height, e0, a0, scroll, alpha);
                vertex(vc, m, o, r, height, e0, a1, scroll, alpha);
                vertex(vc, m, o, r, height, e1, a1, scroll, alpha);
                vertex(vc, m, o, r, height, e1, a0, scroll, alpha);
            }
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 o, float r, float height,
                               float el, float az, float scroll, float alpha) {
        float ring = Mth.cos(el) * r;
        FxDraw.vertex(vc, m, (float) o.x + Mth.cos(az) * ring, (float) o.y + Mth.sin(el) * height,
                (float) o.z + Mth.sin(az) * ring, az / Mth.TWO_PI * 4f + scroll, el / Mth.HALF_PI, WATER, alpha);
    }

    private static float ease(float x) {
        return x * x * (3f - 2f * x);
    }
}
