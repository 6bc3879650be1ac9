/*
 * Drives the client-side sky, wind, ground, screen and sound effects of a companion's ultimate,
 * all timed by a float clock t counted in ticks from that companion's ultimate stamp. Every event
 * hook calls find, which picks the nearest qualifying companion within RANGE of the camera and
 * memoizes the result per game tick and partial tick, so the hooks of one frame share a single
 * Active snapshot. The level hook draws the storm dome and cyclone at the AFTER_SKY stage and the
 * beam, pulses, glyph, rain and sparkles at AFTER_PARTICLES; the fog, camera and GUI hooks tint
 * and thicken the fog, shake the view, run an impact post shader and flash the screen. The client
 * tick plays sound cues when t crosses set marks. The sword tip, floor height and glyph pose are
 * locked in static fields keyed by companion id and ultimate stamp, so they stay put once the
 * strike has happened.
 */
package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.client.cinema.CameraPath;
import com.lanvetix.wanderers.client.fx.hq.CartethyiaHq;
import com.lanvetix.wanderers.companion.CartethyiaKit;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Client-side sky, wind and screen effects for Cartethyia's ultimate.
 * <p>
 * Scoping rule: effects anchor to HER entity, never the local player — the
 * sequence reads the same from any camera angle.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class GaleSkyFx {
    /**
     * Timeline in ticks of t, which is animClock minus the ultimate stamp plus the partial tick;
     * scan drops any companion whose t lies outside 0..END, so END bounds the whole sequence.
     */
    private static final float RAY = 20f;
    private static final float WEATHER = 35f;
    private static final float IMPACT = 65f;   // impact freeze begins
    private static final float HIT = 94f;      // impact freeze ends, the hit lands
    private static final float END = 205f;
    private static final float GLYPH_END = 170f;
    /**
     * Rain starts with the impact freeze, ramps in over its first 6 ticks in drawRain, begins
     * fading at 132 and is gone by 160.
     */
    private static final float RAIN_FROM = IMPACT, RAIN_FADE_FROM = 132f, RAIN_TO = 160f;
    private static final float SPARKLE_FROM = 132f, SPARKLE_TO = END;
    /**
     * bodyAlpha fades her model out across 110..115; it stays at zero until APPEAR_FROM.
     */
    private static final float FADE_FROM = 110f, FADE_TO = 115f;
    private static final float STAR_FROM = 112f, STAR_TO = 125f;
    private static final float HALO_GONE = 128f;
    /**
     * She reappears over three ticks that start with the sparkles, 132..135.
     */
    private static final float APPEAR_FROM = SPARKLE_FROM, APPEAR_TO = SPARKLE_FROM + 3f;
    /** Tick offsets of the seal pulses; the last one blooms in her hand. */
    private static final float[] PULSES = {5f, 13.3f, 29.2f};
    /**
     * BEAM_SHORT also anchors the storm roll-in (22..39); the lens beam thins from BEAM_LONG and
     * is faded out by BEAM_END + 5.
     */
    private static final float BEAM_SHORT = 20f, BEAM_LONG = 29.2f, BEAM_END = 48.3f;
    /**
     * The beam colour blends from blue to red over WEATHER..36.7, which is only 1.7 ticks.
     */
    private static final float RED_FROM = WEATHER, RED_TO = 36.7f;
    // Palette
    private static final float[] RED = {1f, 0.06f, 0.16f};
    private static final float[] MAGENTA = {0.85f, 0.08f, 0.30f};
    private static final float[] HOT_PINK = {1f, 0.72f, 0.80f};
    private static final float[] PALE_PINK = {1f, 0.88f, 0.95f};
    private static final float[] RAIN = {0.7f, 0.82f, 1f};
    private static final float[] YELLOW = {1f, 0.82f, 0.22f};
    /** Pulses that also throw a prism burst. */
    private static final float[] IRIDESCENT_AT = {5f, 13.3f};
    private static final float[] VIVID_BLUE = {0.10f, 0.45f, 1f};
    private static final float[] VIVID_RED = {0.95f, 0.04f, 0.22f};
    /**
     * Ground pulses and their lances sit this high above the ground point; the prism bursts sit
     * 1.5 blocks lower.
     */
    private static final float PULSE_H = 28f;      // pulse height above the ground
    /**
     * Compared squared in scan, so companions 160 or more blocks from the camera are never picked.
     */
    private static final double RANGE = 160.0;
    /**
     * The impact shader and the GUI flashes are skipped when the camera is more than 96 blocks
     * from her feet.
     */
    private static final double SCREEN_RANGE = 96.0;
    /**
     * The cyclone discs hang this far above her interpolated feet.
     */
    private static final float SKY_H = 72f;
    /**
     * Tip used by scan when either arm bone is missing: this far above her feet.
     */
    private static final float TIP_H = 3.4f;
    // Accents (gale silver / blue)
    private static final float[] BLUE = {0.30f, 0.58f, 1f};
    private static final float[] CYAN = {0.52f, 0.86f, 1f};
    private static final float[] ICE = {0.84f, 0.95f, 1f};
    private static final float[] WHITE = {1f, 1f, 1f};
    private static final float[] WAVE = {0.25f, 0.52f, 1f};
    private static final float[] STORM = {0.10f, 0.15f, 0.30f};
    private static final float[] STORM_DEEP = {0.05f, 0.07f, 0.17f};
    // Textures
    private static final ResourceLocation CYCLONE = tex("cyclone");
    private static final ResourceLocation CYCLONE_LIGHT = tex("cyclone_light");
    private static final ResourceLocation OVERCAST = tex("overcast");
    private static final ResourceLocation BEAM = tex("beam");
    private static final ResourceLocation RING = tex("ring");
    private static final ResourceLocation GUST_RING = tex("gust_ring");
    private static final ResourceLocation STREAK = tex("streak");
    private static final ResourceLocation GLOW = tex("glow");
    private static final ResourceLocation PULSE_BODY = tex("pulse_body");
    private static final ResourceLocation CROSS_H = tex("cross_h");
    private static final ResourceLocation CROSS_V = tex("cross_v");
    private static final ResourceLocation LENS = tex("lens");
    private static final ResourceLocation LENS_BODY = tex("lens_body");
    private static final ResourceLocation LENS_CORE = tex("lens_core");
    private static final ResourceLocation GLYPH_CORE = tex("glyph_core");
    private static final ResourceLocation GLYPH_GLOW = tex("glyph_glow");
    private static final ResourceLocation STAR4 = tex("star4");
    private static final ResourceLocation STAR4_BODY = tex("star4_body");
    private static final ResourceLocation PRISM_BURST = tex("prism_burst");
    private static final ResourceLocation PULSE_GLOW = tex("pulse_glow");

    /** Camera track point "sword_tip": her sword tip, for scripted camera paths. */
    static {
        // The static block registers the track point when the class initialises; entities that are
        // not companions resolve to null.
        CameraPath.TRACK_POINTS.put("sword_tip",
            (e, pt) -> e instanceof CompanionEntity c ? swordTip(c, pt) : null);
    }

    private static ResourceLocation tex(String name) {
        return CartethyiaHq.tex(name);
    }

    private GaleSkyFx() {
    }

    /**
     * Her world-space sword tip: 1.3 blocks past the hand along the forearm axis,
     * or {@code null} when either bone is unavailable.
     */
    @Nullable
    public static Vec3 swordTip(CompanionEntity c, float partialTick) {
        // The tip extends the elbow-to-hand line by 1.3 blocks past the hand; e.g. elbow (0,1.5,0)
        // and hand (0,2,0) give a unit direction (0,1,0) and a tip at (0,3.3,0). If the two bones
        // nearly coincide, the hand itself is returned to avoid normalizing a zero vector.
        Minecraft mc = Minecraft.getInstance();
        Vec3 feet = c.getPosition(partialTick);
        Vec3 hand = bone(c, "RightHand3", feet, mc);
        Vec3 elbow = bone(c, "RightForeArm4", feet, mc);
        if (hand == null || elbow == null) return null;
        Vec3 arm = hand.subtract(elbow);
        return arm.lengthSqr() < 1.0e-6 ? hand : hand.add(arm.normalize().scale(1.3));
    }

    /** Per-frame state of the finisher we're rendering. */
    private record Active(CompanionEntity she, Vec3 feet, float t, Vec3 hand, Vec3 tip) {
    }

    /**
     * Per-frame memo: the scan walks every rendered entity and poses her bones,
     * so it runs once per game tick and partial tick.
     */
    private static long cacheTick = Long.MIN_VALUE;
    private static float cachePt = -1f;
    @Nullable
    private static Active cached;

    @Nullable
    private static Active find(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Returns early without touching the memo when there is no level or CartethyiaHq reports
        // absent.
        if (mc.level == null
            || !CartethyiaHq.present()) return null;
        // The memo key uses exact float equality on the partial tick, so the client tick's
        // find(0f) and the render hooks' calls each rescan unless their keys match; a null result
        // is cached and returned the same way as a hit.
        long tick = mc.level.getGameTime();
        if (tick == cacheTick && partialTick == cachePt) return cached;
        cacheTick = tick;
        cachePt = partialTick;
        return cached = scan(partialTick, mc);
    }

    /** Whether the storm is thick enough to hide the vanilla clouds. */
    public static boolean hidesClouds(float partialTick) {
        Active a = find(partialTick);
        // storm(t) passes 0.35 only while the envelope is well rolled in; e.g. at t = 30.5 storm
        // is 0.5, so clouds are hidden.
        return a != null && storm(a.t()) > 0.35f;
    }

    // the sword tip held from IMPACT on, per companion and ultimate
    private static int tipOwner = -1, tipStamp = Integer.MIN_VALUE;
    private static Vec3 heldTip = Vec3.ZERO;

    @Nullable
    private static Active scan(float partialTick, Minecraft mc) {
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        Active best = null;
        // Starting at RANGE squared means each candidate must be strictly nearer than 160 blocks
        // and strictly nearer than the previous best.
        double bestD = RANGE * RANGE;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof CompanionEntity c) || c.cartethyia() == null) continue;
            int stamp = c.getUltimateAnimTick();
            // Integer.MIN_VALUE marks a companion with no ultimate running.
            if (stamp == Integer.MIN_VALUE) continue;
            // E.g. animClock 1050, stamp 1000 and partial tick 0.5 give t = 50.5.
            float t = c.animClock() - stamp + partialTick;
            if (t < 0f || t > END) continue;
            CartethyiaKit kit = c.cartethyia();
            // Before tick 100 only a Fleurdelys kit qualifies; from 100 to END any companion with
            // a Cartethyia kit does.
            if (t < 100f && !kit.isFleurdelys()) continue;
            // Distance uses the current position, not the interpolated one used for feet.
            double d = c.position().distanceToSqr(cam);
            if (d >= bestD) continue;
            bestD = d;
            Vec3 feet = c.getPosition(partialTick);
            Vec3 hand = bone(c, "RightHand3", feet, mc);
            Vec3 elbow = bone(c, "RightForeArm4", feet, mc);
            Vec3 tip = feet.add(0, TIP_H, 0);   // fallback: above her head
            if (hand == null) {
                // With no hand bone, the hand point sits 2.4 above her feet and the tip keeps the
                // TIP_H fallback.
                hand = feet.add(0, 2.4f, 0);
            } else if (elbow != null) {
                Vec3 arm = hand.subtract(elbow);
                // A degenerate forearm puts the tip 1.2 above the hand; otherwise the tip is 1.3
                // blocks along the forearm direction, as in swordTip.
                tip = arm.lengthSqr() < 1.0e-6 ? hand.add(0, 1.2, 0) : hand.add(arm.normalize().scale(1.3));
            }
            best = new Active(c, feet, t, hand, tip);
        }
        if (best == null) return null;
        // from IMPACT on, the tip stays where it was at the strike
        int stamp = best.she().getUltimateAnimTick();
        // A different companion or a new ultimate stamp re-seeds the held tip from this frame's
        // live tip.
        if (tipOwner != best.she().getId() || tipStamp != stamp) {
            tipOwner = best.she().getId();
            tipStamp = stamp;
            heldTip = best.tip();
        }
        // Before IMPACT the held tip follows the live tip every scan; from IMPACT on the returned
        // Active carries the frozen tip, so the beam origin and the impact shader centre stay
        // where the strike was.
        if (best.t() < IMPACT) heldTip = best.tip();
        else best = new Active(best.she(), best.feet(), best.t(), best.hand(), heldTip);
        return best;
    }

    /**
     * A named bone's world position for an entity.
     *
     * @return the position, or {@code null} when no render state carries the bone this frame
     */
    @Nullable
    public static Vec3 bonePublic(CompanionEntity c, String name, Vec3 feet) {
        return bone(c, name, feet, Minecraft.getInstance());
    }

    @Nullable
    private static Vec3 bone(CompanionEntity c, String name, Vec3 feet, Minecraft mc) {
        // Only GeckoLib entity renderers carry bones; any other renderer yields null.
        if (!(mc.getEntityRenderDispatcher().getRenderer(c) instanceof GeoEntityRenderer<?> gr)) return null;
        @SuppressWarnings("unchecked") GeoModel<CompanionEntity> geo = (GeoModel<CompanionEntity>) gr.getGeoModel();
        // The model resource is looked up with a null renderer argument.
        var baked = geo.getBakedModel(geo.getModelResource(c, null));
        GeoBone b = baked == null ? null : baked.getBone(name).orElse(null);
        if (b == null) return null;
        Vector3d w = b.getWorldPosition();
        // A world position that is exactly the origin is reported as missing.
        if (w.x == 0 && w.y == 0 && w.z == 0) return null;
        // The bone position is stored against her current position; shifting it by feet minus
        // position moves it onto the interpolated feet. E.g. position x 10.0, feet x 9.8 and bone
        // x 10.4 give 10.2.
        Vec3 at = new Vec3(w.x, w.y, w.z).subtract(c.position()).add(feet);
        // a bone more than 6 blocks from her feet is treated as a stale pose
        return at.distanceToSqr(feet) > 36.0 ? null : at;
    }

    /**
     * Opacity of her model: fades out over {@link #FADE_FROM}..{@link #FADE_TO}, stays hidden,
     * then returns over {@link #APPEAR_FROM}..{@link #APPEAR_TO}.
     */
    public static float bodyAlpha(CompanionEntity c, float partialTick) {
        // Fully opaque whenever no ultimate effect could be running.
        if (c.cartethyia() == null || !CartethyiaHq.present()) return 1f;
        int stamp = c.getUltimateAnimTick();
        if (stamp == Integer.MIN_VALUE) return 1f;
        float t = c.animClock() - stamp + partialTick;
        // E.g. t = 112.5 gives ramp 0.5, ease 0.5, alpha 0.5; t = 120 gives 0; t = 133.5 gives 0.5
        // on the way back.
        if (t < FADE_FROM || t >= APPEAR_TO) return 1f;
        if (t < FADE_TO) return 1f - ease(ramp(t, FADE_FROM, FADE_TO));
        if (t < APPEAR_FROM) return 0f;
        return ease(ramp(t, APPEAR_FROM, APPEAR_TO));
    }

    /**
     * Linear 0..1 over a..b, clamped at both ends; callers always pass b greater than a.
     */
    private static float ramp(float t, float a, float b) {
        return Mth.clamp((t - a) / (b - a), 0f, 1f);
    }

    private static float ease(float x) {
        // Smoothstep: zero slope at both ends; e.g. ease(0.25) = 0.15625 and ease(0.5) = 0.5.
        return x * x * (3 - 2 * x);
    }

    /** Cloud-cover envelope: rolls in over 22..39, clears over 100..150. */
    private static float storm(float t) {
        // E.g. t = 30.5 gives ramp (30.5 - 22) / 17 = 0.5, so 0.5; t = 125 gives full roll-in
        // times 1 - ease(0.5), also 0.5.
        return ease(ramp(t, BEAM_SHORT + 2f, BEAM_SHORT + 19f)) * (1f - ease(ramp(t, 100f, 150f)));
    }

    /** 1 during the impact freeze, else 0. */
    private static float impact(float t) {
        return t >= IMPACT && t < HIT ? 1f : 0f;
    }

    /** Effect clock that crawls at 5% speed through the impact freeze. */
    private static float worldTime(float t) {
        if (t < IMPACT) return t;
        // E.g. t = 80 maps to 65 + 15 × 0.05 = 65.75; at HIT the freeze branch reaches 65 + 29 ×
        // 0.05 = 66.45, the constant on the next line, so the clock continues without a jump.
        if (t < HIT) return IMPACT + (t - IMPACT) * 0.05f;
        return 66.45f + (t - HIT);
    }

    /** Cyclone rotation, accelerating from WEATHER on. */
    private static float cycloneSpin(float t) {
        float spun = Math.max(0f, worldTime(t) - WEATHER);
        // Quadratic plus linear in elapsed effect time, so the spin speeds up; e.g. 10 ticks past
        // WEATHER gives 0.055 + 0.12 = 0.175 radians.
        return spun * spun * 0.00055f + spun * 0.012f;
    }

    /** Pseudo-random lightning flashes between 45 and IMPACT, each decaying within its tick. */
    private static float flash(float t) {
        if (t < 45f || t >= IMPACT) return 0f;
        int tick = (int) t;
        // Each whole tick gets one hash value; only values of at least 0.84 flash, scaled to 0..1
        // over 0.84..1 and fading linearly within the tick. E.g. h = 0.92 at t = 50.25 gives 0.75
        // × 0.5 = 0.375.
        float h = FxDraw.hash(tick * 31 + 7);
        if (h < 0.84f) return 0f;
        return (1f - (t - tick)) * (h - 0.84f) / 0.16f;
    }

    // ---- world render ----

    @SubscribeEvent
    static void onRenderLevel(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        // The sky stage draws the dome and cyclone; the particle stage draws every world-anchored
        // effect.
        boolean sky = stage == RenderLevelStageEvent.Stage.AFTER_SKY;
        if (!sky && stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Active a = find(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // The sky pass is skipped while the storm is negligible; the particle pass runs for the
        // whole sequence.
        if (a == null || sky && storm(a.t()) <= 0.002f) return;
        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        float fogS = RenderSystem.getShaderFogStart();
        float fogE = RenderSystem.getShaderFogEnd();
        // push the fog out of the way so the effects are not fogged, restored afterwards
        RenderSystem.setShaderFogStart(10_000_000f);
        RenderSystem.setShaderFogEnd(20_000_000f);
        // The finally block restores the saved fog range even if drawing throws; endBatch flushes
        // inside the raised range so the vertices are drawn unfogged.
        try {
            if (sky) {
                PoseStack ps = new PoseStack();
                // The sky pass applies the event's model-view matrix to its pose.
                ps.mulPose(event.getModelViewMatrix());
                drawSky(ps, buffers, a, event.getCamera().getPosition(), mc);
            } else {
                // World effects get an identity pose and every position they build is already
                // relative to the camera.
                drawWind(new PoseStack(), buffers, a, event.getCamera().getPosition());
            }
            buffers.endBatch();
        } finally {
            RenderSystem.setShaderFogStart(fogS);
            RenderSystem.setShaderFogEnd(fogE);
        }
    }

    // ---- sky: storm dome and cyclone ----

    private static void drawSky(PoseStack ps, MultiBufferSource buffers, Active a, Vec3 cam, Minecraft mc) {
        float t = a.t();
        float s = storm(t);
        float fl = flash(t);
        float spin = cycloneSpin(t);
        // Post-hit burst factor, 0 at HIT rising to 1 by tick 134.
        float burst = ease(ramp(t, HIT, 134f));
        Matrix4f m = ps.last().pose();
        // Dome radius follows the render distance in blocks, capped at 320, times 0.92; e.g. 12
        // chunks gives 192 × 0.92 = 176.64.
        float radius = Math.min(mc.options.getEffectiveRenderDistance() * 16f, 320f) * 0.92f;
        // Lightning shifts the dome tint toward ICE by up to 45% of the way.
        float[] tint = mix(STORM, ICE, fl * 0.45f);
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.translucent(OVERCAST));
        // 36 slices by 12 rings: 432 quads per frame.
        int lon = 36, lat = 12;
        float scroll = worldTime(t) * 0.0016f;
        // the dome runs from slightly below the horizon up to the zenith
        for (int i = 0; i < lat; i++) {
            // The e values are sines of elevation from -0.25 to 1; e.g. ring 0 spans -0.25 to
            // about -0.146, and the last ring ends at the zenith.
            float e0 = -0.25f + 1.25f * i / lat, e1 = -0.25f + 1.25f * (i + 1) / lat;
            for (int j = 0; j < lon; j++) {
                float a0 = 6.2831855f * j / lon;
                float a1 = 6.2831855f * (j + 1) / lon;
                domeVertex(vc, m, radius, e0, a0, scroll, spin * 0.25f, tint, s * 0.94f);
                domeVertex(vc, m, radius, e0, a1, scroll, spin * 0.25f, tint, s * 0.94f);
                domeVertex(vc, m, radius, e1, a1, scroll, spin * 0.25f, tint, s * 0.94f);
                domeVertex(vc, m, radius, e1, a0, scroll, spin * 0.25f, tint, s * 0.94f);
            }
        }
        // The cyclone centre is 72 above her feet, expressed relative to the camera.
        Vec3 eye = a.feet().add(0, SKY_H, 0).subtract(cam);
        // the cyclone widens and thins as it bursts after the hit
        float size = 400f * (1f + burst * 0.8f);
        // At full burst the cloud opacity drops to 40% of the storm value while the disc grows to
        // 1.8 times its size.
        float cloudA = s * (1f - burst * 0.6f);
        flatDisc(buffers.getBuffer(FxRenderTypes.translucent(CYCLONE)), m, eye, size, spin,
                mix(STORM_DEEP, ICE, fl * 0.35f), cloudA, false);
        // A second disc 16 blocks lower, 62% as wide, turns the other way 1.35 times as fast with
        // a 1.7 radian offset.
        Vec3 low = eye.add(0, -16f, 0);
        flatDisc(buffers.getBuffer(FxRenderTypes.translucent(CYCLONE)), m, low, size * 0.62f,
                -spin * 1.35f + 1.7f, STORM, cloudA * 0.7f, false);
        // glow under the cyclone, pulsing and lit by the flashes
        float glowA = s * (0.55f + 0.45f * Mth.sin(t * 0.35f)) + fl * 1.2f;
        flatDisc(buffers.getBuffer(FxRenderTypes.additive(CYCLONE_LIGHT)), m, eye.add(0, -1f, 0),
                size, spin, mix(BLUE, ICE, fl * 0.6f), glowA * (1f - burst), true);
        flatDisc(buffers.getBuffer(FxRenderTypes.additive(CYCLONE_LIGHT)), m, low.add(0, -1f, 0),
                size * 0.62f, -spin * 1.35f + 1.7f, CYAN, glowA * 0.5f * (1f - burst), true);
    }

    /** One dome vertex; UVs are rotated by {@code turn} and scrolled for a slow whorl. */
    private static void domeVertex(VertexConsumer vc, Matrix4f m, float r, float sinEl, float az,
                                   float scroll, float turn, float[] rgb, float alpha) {
        // sinEl stays within -0.25..1, so the square root never takes a negative argument.
        float cosEl = Mth.sqrt(1f - sinEl * sinEl);
        float dx = Mth.cos(az) * cosEl, dz = Mth.sin(az) * cosEl;
        // The texture scale k grows toward the horizon: 0.25 at the zenith, about 1.14 at the
        // horizon and below.
        float k = 0.32f / (Math.max(sinEl, 0f) + 0.28f);
        float u0 = dx * k, v0 = dz * k;
        float c = Mth.cos(turn), sn = Mth.sin(turn);
        float u = u0 * c - v0 * sn + scroll, v = u0 * sn + v0 * c + scroll * 0.6f;
        float shade = 0.7f + 0.3f * Math.max(sinEl, 0f);          // darker toward the horizon
        FxDraw.vertexAlpha(vc, m, dx * r, sinEl * r, dz * r, u, v,
                new float[]{rgb[0] * shade, rgb[1] * shade, rgb[2] * shade}, alpha);
    }

    /** A horizontal, spun quad — rings, pads and cloud discs. */
    private static void flatDisc(VertexConsumer vc, Matrix4f m, Vec3 c, float size, float spin,
                                 float[] rgb, float alpha, boolean additive) {
        if (alpha <= 0.002f) return;
        float h = size * 0.5f;
        // The corners are (±h, ±h) rotated by spin, listed in a consistent winding so each maps to
        // its UV corner.
        float cs = Mth.cos(spin) * h, sn = Mth.sin(spin) * h;
        float[][] corners = {{-cs + sn, -sn - cs}, {cs + sn, sn - cs}, {cs - sn, sn + cs}, {-cs - sn, -sn + cs}};
        float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int i = 0; i < 4; i++) {
            float x = (float) c.x + corners[i][0], y = (float) c.y, z = (float) c.z + corners[i][1];
            // Additive layers may overdrive to 1.5; translucent layers are capped at full opacity.
            if (additive) FxDraw.vertex(vc, m, x, y, z, uv[i][0], uv[i][1], rgb, Math.min(alpha, 1.5f));
            else FxDraw.vertexAlpha(vc, m, x, y, z, uv[i][0], uv[i][1], rgb, Math.min(alpha, 1f));
        }
    }

    // ---- world-anchored effects ----

    private static void drawWind(PoseStack ps, MultiBufferSource buffers, Active a, Vec3 cam) {
        float t = a.t();
        Matrix4f m = ps.last().pose();
        // The floor height is locked once per ultimate by floorY, so the ground effects do not
        // follow her lift.
        Vec3 floor = new Vec3(a.feet().x, floorY(a, t), a.feet().z).subtract(cam);
        // ground sea, mist and motes
        float beamLit = ease(ramp(t, RED_FROM - 16f, RED_FROM - 13f)) * (1f - ease(ramp(t, BEAM_END, BEAM_END + 5f)));
        GaleGroundFx.sea(buffers, m, floor, t, beamLit, ease(ramp(t, RED_FROM, RED_TO)));
        GaleGroundFx.mist(buffers, m, floor, t, storm(t));
        GaleGroundFx.motes(ps, buffers, floor, t);
        // drawGlyph must run first: it stamps glyphAt and glyphYaw on the first frame past HIT,
        // which floorLit and the hit effect then read.
        if (t >= HIT) {
            drawGlyph(buffers, m, a, cam, t);
            // floor light and hit effect just ahead of the glyph's start
            Vec3 fwd = new Vec3(-Mth.sin(glyphYaw), 0, Mth.cos(glyphYaw));
            GaleGroundFx.floorLit(ps, buffers, m, glyphAt.subtract(cam).add(fwd.scale(0.3f)), glyphYaw, t - HIT);
            GaleHitFx.draw(ps, buffers, glyphAt.subtract(cam).add(fwd.scale(0.3f)), glyphYaw, t - HIT, cam,
                a.she().getUltimateAnimTick() * 13 + a.she().getId());
        }
        if (t >= STAR_FROM && t < HALO_GONE) drawStar(ps, buffers, m, a, cam, t);
        if (t >= RAIN_FROM && t < RAIN_TO) drawRain(buffers, m, a, cam, t);
        if (t >= SPARKLE_FROM && t < SPARKLE_TO) drawSparkles(ps, buffers, a, cam, t);
        // Window from the first prism pulse to 18 ticks after the last, 5..31.3.
        if (t >= IRIDESCENT_AT[0] && t < IRIDESCENT_AT[IRIDESCENT_AT.length - 1] + 18f)
            drawIridescence(ps, buffers, a, cam, t);
        // Everything below this point ends at tick 144.
        if (t > 144f) return;
        Vec3 feet = a.feet().subtract(cam);
        Vec3 hand = a.hand().subtract(cam);
        // Her feet minus the finisher lift at this t gives the ground point under her.
        Vec3 ground = feet.subtract(0, CartethyiaKit.finisherLift(t), 0);   // the body lifts; the ground stays
        if (t < 18f) GaleSealFx.draw(ps, buffers, hand, t);
        float lit = ease(ramp(t, RED_FROM - 16f, RED_FROM - 13f)) * (1f - ease(ramp(t, BEAM_END, BEAM_END + 5f)));
        float stretch = ease(ramp(t, 28.2f, 31.2f));   // short tip beam → tall sky beam
        // Strong while the short tip beam is lit and before it stretches; it dims the ground
        // pulses' lances.
        float shortPhase = lit * (1f - stretch);
        // seal pulses: ring, lance and glow each
        for (int k = 0; k < PULSES.length; k++) {
            // Each pulse lives 18 ticks; e.g. the pulse at 13.3 seen at t = 22.3 has p = 0.5, a
            // ground radius 6 + 0.5 × 38 = 25, a ring size 50 and alpha 0.25 × 1.2 = 0.3.
            float p = (t - PULSES[k]) / 18f;
            if (p < 0f || p > 1f) continue;
            // The last pulse is drawn small at her hand instead of high above the ground.
            boolean inHand = k == PULSES.length - 1;
            Vec3 at = inHand ? hand : ground.add(0, PULSE_H, 0);
            float r = inHand ? 0.8f + ease(p) * 15f : 6f + ease(p) * 38f;
            float alpha = (1f - p) * (1f - p) * 1.2f;
            pulseRing(buffers, m, at, r * 2f, k * 0.7f, alpha);
            float light = inHand ? 1f : 1f - shortPhase;
            // Perpendicular to the horizontal line from camera to pulse, so the lance always lies
            // across the view; null when the pulse is straight above or below the camera.
            Vec3 across = horizontalSide(at);
            if (across != null && light > 0.01f) {
                // The lance reaches full length in the first third of the pulse; e.g. a ground
                // pulse at p ≥ 1/3 spans 80 blocks each way.
                float half = inHand ? 2f + ease(Math.min(1f, p * 3f)) * 24f : 10f + ease(Math.min(1f, p * 3f)) * 70f;
                VertexConsumer bv = buffers.getBuffer(FxRenderTypes.additive(BEAM));
                float w = inHand ? 0.25f : 0.9f;
                Vec3 l0 = at.subtract(across.scale(half)), l1 = at.add(across.scale(half));
                strip(bv, m, l0, l1, w * 2.4f, cam, BLUE, (1f - p) * 0.9f * light, false);
                strip(bv, m, l0, l1, w * 0.6f, cam, WHITE, (1f - p) * 1.1f * light, false);
            }
            FxDraw.sprite(buffers.getBuffer(FxRenderTypes.additive(GLOW)), ps, at.x, at.y, at.z,
                inHand ? 0.8f : 10f, 0f, WHITE, (1f - p) * 0.8f * light);
        }
        Vec3 tip = a.tip().subtract(cam);   // the lens beam starts here
        Vec3 swordDir = a.tip().subtract(a.hand());
        // A degenerate blade points the beam straight up.
        swordDir = swordDir.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : swordDir.normalize();
        if (lit > 0f) {
            // The beam grows from 3.2 to 46 blocks as stretch goes 0..1 over 28.2..31.2.
            float len = Mth.lerp(stretch, 3.2f, 46f);
            float red = ease(ramp(t, RED_FROM, RED_TO));
            // From BEAM_LONG to BEAM_END the beam thins to 30% of its width.
            float thin = Mth.lerp(ease(ramp(t, BEAM_LONG, BEAM_END)), 1f, 0.3f);
            float width = Mth.lerp(stretch, 1.3f, 4.2f) * (1f + 0.35f * red) * thin * (0.95f + 0.05f * Mth.sin(t * 1.3f));
            VertexConsumer lv = buffers.getBuffer(FxRenderTypes.additive(LENS));
            // Blends the blade direction with straight up, then normalizes; at stretch 1 the beam
            // is vertical whatever the sword angle.
            Vec3 beamDir = swordDir.scale(1f - stretch).add(0, stretch, 0); // along the blade, lifting to straight up
            beamDir = beamDir.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : beamDir.normalize();
            Vec3 end = tip.add(beamDir.scale(len));
            strip(lv, m, tip, end, width * 2.1f, cam, mix(BLUE, MAGENTA, red), lit * 0.45f, false);
            stripMatter(buffers.getBuffer(FxRenderTypes.translucent(LENS_BODY)), m, tip, end, width,
                cam, mix(VIVID_BLUE, VIVID_RED, red), lit * 0.92f);
            VertexConsumer cv0 = buffers.getBuffer(FxRenderTypes.additive(LENS_CORE));
            strip(cv0, m, tip, end, width * 0.62f, cam, mix(ICE, HOT_PINK, red), lit * 1.5f, false);
            strip(cv0, m, tip, end, width * 0.22f, cam, WHITE, lit * 1.2f, false);
            if (red > 0.01f) {   // a bright edge line once the beam turns red
                Vec3 side = FxDraw.sideways(tip.add(end).scale(0.5).add(cam), beamDir);
                if (side != null) {
                    Vec3 off = side.scale(width * 0.42f);
                    strip(buffers.getBuffer(FxRenderTypes.additive(BEAM)), m, tip.add(off), end.add(off), 0.35f, cam, WHITE, lit * red * 1.2f, false);
                }
            }
            // Each pulse within the last 10 ticks adds up to 0.9; e.g. at t = 15.3 the 13.3 pulse
            // adds 0.72, giving 1.27, and a1 caps it at 1.5.
            float flare = 0.55f;     // base glow + a re-flare on each pulse
            for (float pa : PULSES) {
                float d = t - pa;
                if (d >= 0f && d < 10f) flare += (1f - d / 10f) * 0.9f;
            }
            // cross-star at the tip; the vertical arm grows with the stretch
            float size = 30f + 6f * stretch;
            float a1 = lit * Math.min(1.5f, flare);
            VertexConsumer ch = buffers.getBuffer(FxRenderTypes.additive(CROSS_H));
            FxDraw.sprite(ch, ps, tip.x, tip.y, tip.z, size, 0f, WHITE, a1);
            FxDraw.sprite(ch, ps, tip.x, tip.y, tip.z, size * 1.15f, 0f, BLUE, lit * 0.5f);
            VertexConsumer cv = buffers.getBuffer(FxRenderTypes.additive(CROSS_V));
            FxDraw.sprite(cv, ps, tip.x, tip.y, tip.z, size, 0f, WHITE, a1 * stretch);
            FxDraw.sprite(cv, ps, tip.x, tip.y, tip.z, size * 1.15f, 0f, BLUE, lit * 0.5f * stretch);
            // flare near the top of the raised beam
            if (stretch > 0.01f) {
                float k = lit * stretch;
                Vec3 top = tip.add(beamDir.scale(len * 0.92f));
                FxDraw.sprite(buffers.getBuffer(FxRenderTypes.additive(GLOW)), ps, top.x, top.y, top.z, 10f, 0f, WHITE, k * 0.9f);
                VertexConsumer th = buffers.getBuffer(FxRenderTypes.additive(CROSS_H));
                FxDraw.sprite(th, ps, top.x, top.y, top.z, 70f, 0f, WHITE, k);
                FxDraw.sprite(th, ps, top.x, top.y, top.z, 80f, 0f, BLUE, k * 0.5f);
            }
        }
        // wind streaks: short fragments orbiting her, faster close in, blown outward after the hit
        float gale = ease(ramp(t, 24f, 43f)) * (1f - ramp(t, 102f, 124f));
        if (gale > 0f) {
            VertexConsumer vc = buffers.getBuffer(FxRenderTypes.additive(STREAK));
            float wt = worldTime(t);
            float blown = ease(ramp(t, HIT, HIT + 20f));
            for (int i = 0; i < 70; i++) {
                // Hashes keyed by i keep each streak's radius, height, speed and phase stable from
                // frame to frame; the radius and height spread outward after the hit.
                float r = (4.5f + FxDraw.hash(i * 13 + 1) * 24f) * (1f + blown * 1.4f);
                float h = 0.2f + FxDraw.hash(i * 13 + 2) * 12f + blown * 6f;
                // Speed scales by 12 / (r + 4), so inner streaks orbit faster; e.g. r = 4.5 gives
                // about 1.41 and r = 28 gives 0.375.
                float speed = (0.1f + FxDraw.hash(i * 13 + 3) * 0.1f) * (12f / (r + 4f));
                float a0 = FxDraw.hash(i * 13 + 4) * 6.2831855f + wt * speed;
                Vec3 at = ground.add(Mth.cos(a0) * r, h + Mth.sin(wt * 0.2f + i) * 0.6f, Mth.sin(a0) * r);
                // Tangent of the circle at angle a0 with a slight lift; the streak trails behind
                // its position along it.
                Vec3 dir = new Vec3(-Mth.sin(a0), 0.05, Mth.cos(a0));  // motion tangent
                float len = 2.5f + FxDraw.hash(i * 13 + 5) * 4f;
                float flick = 0.55f + 0.45f * Mth.sin(wt * 0.9f + i * 1.7f);
                strip(vc, m, at.subtract(dir.scale(len)), at, 0.22f, cam, ICE, gale * flick * (1f - blown * 0.8f), true);
            }
        }
        // gust ring spreading over the ground at the impact
        if (t >= IMPACT && t < IMPACT + 18f) {
            float p = (t - IMPACT) / 18f;
            flatDisc(buffers.getBuffer(FxRenderTypes.additive(GUST_RING)), m, ground.add(0, 0.15, 0),
                2f + ease(p) * 22f, p * 0.6f, WAVE, (1f - p) * 1.3f, true);
            pulseRing(buffers, m, ground.add(0, 0.1, 0), 2f + ease(p) * 16f, 0f, 1f - p);
        }
        // A fixed faint ring marks the ground during the whole freeze.
        if (impact(t) > 0f) {
            flatDisc(buffers.getBuffer(FxRenderTypes.additive(RING)), m, ground.add(0, 0.08, 0),
                13.5f, 0f, WAVE, 0.3f, true);
        }
    }

    /** One pulse: a translucent decal plus its additive glow. */
    private static void pulseRing(MultiBufferSource buffers, Matrix4f m, Vec3 at, float size,
                                   float spin, float alpha) {
        // Both layers share size and spin; the glow sits 0.01 higher to avoid z-fighting with the
        // decal.
        if (alpha <= 0.002f) return;
        flatDisc(buffers.getBuffer(FxRenderTypes.translucent(PULSE_BODY)), m, at, size, spin, WHITE,
            Math.min(1f, alpha * 0.95f), false);
        flatDisc(buffers.getBuffer(FxRenderTypes.additive(PULSE_GLOW)), m, at.add(0, 0.01, 0), size,
            spin, WHITE, alpha * 1.2f, true);
    }

    // ---- the glyph ----

    /** The floor height, stamped once per companion and ultimate. */
    private static double floorAt;
    private static int floorOwner = -1, floorStamp = Integer.MIN_VALUE;
    /**
     * Stamped on the first call for a new companion or ultimate: feet height minus the lift at
     * that moment, kept until either changes.
     */
    private static double floorY(Active a, float t) {
        int stamp = a.she().getUltimateAnimTick();
        if (floorOwner != a.she().getId() || floorStamp != stamp) {
            floorOwner = a.she().getId();
            floorStamp = stamp;
            floorAt = a.feet().y - CartethyiaKit.finisherLift(t);
        }
        return floorAt;
    }

    private static Vec3 glyphAt = Vec3.ZERO;    // where the glyph was stamped
    private static float glyphYaw;              // the strike direction, locked with the stamp
    private static int glyphOwner = -1, glyphStamp = Integer.MIN_VALUE;
    private static final float GLYPH_LEN = 18f;
    private static final float GLYPH_WIDTH = 3.6f;
    private static final float GLYPH_AHEAD = 0.3f; // forward offset from her feet
    private static void drawGlyph(MultiBufferSource buffers, Matrix4f m, Active a, Vec3 cam, float t) {
        int stamp = a.she().getUltimateAnimTick();
        // Position and facing are locked on the first frame at or past HIT for this companion and
        // ultimate; the yaw uses partial tick 1.
        if (glyphOwner != a.she().getId() || glyphStamp != stamp) {
            glyphOwner = a.she().getId();
            glyphStamp = stamp;
            glyphAt = a.feet().subtract(0, CartethyiaKit.finisherLift(t), 0);
            glyphYaw = a.she().getPreciseBodyRotation(1f) * Mth.DEG_TO_RAD;
        }
        float d = t - HIT;
        // E.g. d = 1.5 gives ease(0.5) = 0.5: a 9 block glyph with its texture cropped at u = 0.5.
        float reveal = ease(Math.min(1f, d / 3f));        // unrolls over 3 ticks
        // For the first 3 ticks life is boosted to 1.6 before the alpha clamps; it fades to zero
        // over 140..170.
        float life = (d < 3f ? 1.6f : 1f) * (1f - ease(ramp(t, 140f, GLYPH_END)));
        if (life <= 0.002f) return;
        // laid flat along her facing direction
        Vec3 fwd = new Vec3(-Mth.sin(glyphYaw), 0, Mth.cos(glyphYaw));
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        Vec3 start = glyphAt.subtract(cam).add(fwd.scale(GLYPH_AHEAD)).add(0, 0.06, 0);
        Vec3 end = start.add(fwd.scale(GLYPH_LEN * reveal));
        Vec3 w = side.scale(GLYPH_WIDTH * 0.5f);
        groundGlyph(buffers.getBuffer(FxRenderTypes.translucent(GLYPH_GLOW)), m, start, end, w, reveal,
            VIVID_BLUE, Math.min(1f, life * 0.85f), true);
        groundGlyph(buffers.getBuffer(FxRenderTypes.translucent(GLYPH_CORE)), m, start.add(0, 0.01, 0),
            end.add(0, 0.01, 0), w, reveal, ICE, Math.min(1f, life), true);
    }

    /** One UV-mapped ground ribbon; {@code u1} crops the texture as the glyph unrolls. */
    private static void groundGlyph(VertexConsumer vc, Matrix4f m, Vec3 start, Vec3 end, Vec3 halfWidth,
                                     float u1, float[] rgb, float alpha, boolean matter) {
        // Translucent ribbons clamp alpha at 1, additive ones at 1.8.
        float al = Math.min(alpha, matter ? 1f : 1.8f);
        Vec3[] c = {start.subtract(halfWidth), end.subtract(halfWidth), end.add(halfWidth), start.add(halfWidth)};
        float[][] uv = {{0, 0}, {u1, 0}, {u1, 1}, {0, 1}};
        for (int i = 0; i < 4; i++)
            if (matter) FxDraw.vertexAlpha(vc, m, (float) c[i].x, (float) c[i].y, (float) c[i].z,
                uv[i][0], uv[i][1], rgb, al);
            else FxDraw.vertex(vc, m, (float) c[i].x, (float) c[i].y, (float) c[i].z,
                uv[i][0], uv[i][1], rgb, al);
    }

    // ---- the star ----

    /** The four-point star and halo at her chest while she is hidden. */
    private static void drawStar(PoseStack ps, MultiBufferSource buffers, Matrix4f m, Active a, Vec3 cam, float t) {
        // The star sits 1.6 above her feet.
        Vec3 heart = a.feet().subtract(cam).add(0, 1.6, 0);
        float in = ease(ramp(t, STAR_FROM, STAR_FROM + 2f));   // fades in…
        float k = ramp(t, STAR_FROM + 2f, STAR_TO);            // …then shrinks
        float star = 0f;
        float beat = 0f;
        if (t < STAR_TO) {
            // cos(k × 4π) completes two cycles as k goes 0..1: beat peaks at k = 0.25 and 0.75 and
            // is zero at 0, 0.5 and 1.
            beat = 0.5f - 0.5f * Mth.cos(k * (float) Math.PI * 2f * 2f);   // two quick heartbeats
            star = in * (0.45f + 0.55f * beat) * (1f - ease(ramp(k, 0.85f, 1f)));   // fades out at the end
        }
        // The star shrinks from 4.6 to 1.6 and swells to 1.15 times on each beat.
        float size = Mth.lerp(k, 4.6f, 1.6f) * (0.8f + 0.35f * beat);
        if (star > 0.01f) {
            VertexConsumer sv = buffers.getBuffer(FxRenderTypes.additive(STAR4));
            FxDraw.sprite(sv, ps, heart.x, heart.y, heart.z, size * 1.15f, 0f, PALE_PINK, star * 0.8f);
            FxDraw.sprite(sv, ps, heart.x, heart.y, heart.z, size, 0f, WHITE, star * 1.5f);
            VertexConsumer ch = buffers.getBuffer(FxRenderTypes.additive(CROSS_H));
            FxDraw.sprite(ch, ps, heart.x, heart.y, heart.z, size * 3.2f, 0f, CYAN, star * 0.45f);
            VertexConsumer g = buffers.getBuffer(FxRenderTypes.additive(GLOW));
            FxDraw.sprite(g, ps, heart.x, heart.y, heart.z, size * 0.9f, 0f, PALE_PINK, star * 0.45f);
        }
        float haloIn = ease(ramp(t, STAR_FROM, STAR_FROM + 4f));
        // The halo widens and fades out over 121..128.
        float apart = ease(ramp(t, 121f, HALO_GONE));
        float haloA = haloIn * (1f - apart);
        if (haloA > 0.01f) {
            float r = 2.6f + apart * 1.6f;
            pulseRing(buffers, m, heart.add(0, -0.4, 0), r * 2f, t * 0.03f, haloA * 0.9f);
        }
    }

    // ---- rain ----

    private static void drawRain(MultiBufferSource buffers, Matrix4f m, Active a, Vec3 cam, float t) {
        float k = ease(ramp(t, RAIN_FROM, RAIN_FROM + 6f)) * (1f - ease(ramp(t, RAIN_FADE_FROM, RAIN_TO)));
        if (k <= 0.01f) return;
        Vec3 ground = a.feet().subtract(0, CartethyiaKit.finisherLift(t), 0).subtract(cam);
        Vec3 fall = new Vec3(0.18, -1, 0.1).normalize();
        float wt = worldTime(t);
        float H = 26f, R0 = 22f;
        // Drop count scales with intensity and reaches 360 once k is about 0.714.
        int n = (int) (360f * Math.min(1f, k * 1.4f));
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.additive(BEAM));
        for (int i = 0; i < n; i++) {
            float x = (FxDraw.hash(i * 7 + 101) * 2f - 1f) * R0;
            float z = (FxDraw.hash(i * 7 + 102) * 2f - 1f) * R0;
            float speed = 1.3f + FxDraw.hash(i * 7 + 103) * 0.6f;
            // Java's % keeps the dividend's sign, so the second modulo wraps the falling height
            // into 0..H before the 3 block shift to -3..23.
            float y = (((FxDraw.hash(i * 7 + 104) * H - wt * speed) % H) + H) % H - 3f;
            float len = 1f + FxDraw.hash(i * 7 + 105) * 0.8f;
            // The drop is offset against the fall direction in proportion to its height, so each
            // drop falls along the slant to the same ground point.
            Vec3 head = ground.add(x - fall.x * y, y, z - fall.z * y);
            Vec3 tail = head.subtract(fall.scale(len));
            strip(vc, m, tail, head, 0.06f, cam, RAIN, k * 0.55f, false);
        }
    }

    // ---- two twinkling four-point stars beside her ----

    // Each star is a translucent yellow body with a small additive core; the two
    // different periods keep the pair out of step.
    private static void drawSparkles(PoseStack ps, MultiBufferSource buffers, Active a, Vec3 cam, float t) {
        float k = ease(ramp(t, SPARKLE_FROM, SPARKLE_FROM + 4f)) * (1f - ease(ramp(t, 180f, END)));
        if (k <= 0.01f) return;
        Vec3 feet = a.feet().subtract(cam);
        Vec3 side = FxDraw.sideways(a.feet().add(0, 1, 0), new Vec3(0, 1, 0));
        // Falls back to the world x axis when no sideways direction is found.
        if (side == null) side = new Vec3(1, 0, 0);
        Vec3[] at = {feet.add(side.scale(-0.75)).add(0, 1.95, 0), feet.add(side.scale(0.65)).add(0, 1.1, 0)};
        float[] size = {0.62f, 0.38f}, period = {22f, 17f};
        float[] al = new float[2];
        for (int i = 0; i < 2; i++) {
            // Each star loops on its own period, offset by 6 ticks; e.g. at t = 140 star 0 has u =
            // 8 / 22 ≈ 0.364, sin ≈ 0.75, alpha ≈ 0.89 times k.
            float u = ((t - APPEAR_FROM + i * 6f) % period[i]) / period[i];
            al[i] = k * (0.55f + 0.45f * Mth.sin(u * (float) Math.PI * 2f));
        }
        VertexConsumer body = buffers.getBuffer(FxRenderTypes.translucent(STAR4_BODY));
        for (int i = 0; i < 2; i++)
            FxDraw.spriteAlpha(body, ps, at[i].x, at[i].y, at[i].z, size[i] * (0.9f + 0.1f * al[i]),
                YELLOW, Math.min(1f, al[i]));
        VertexConsumer core = buffers.getBuffer(FxRenderTypes.additive(STAR4));
        for (int i = 0; i < 2; i++)
            FxDraw.sprite(core, ps, at[i].x, at[i].y, at[i].z, size[i] * 0.55f, 0f, WHITE, al[i] * 1.3f);
    }

    /** Prism bursts at the pulses listed in {@link #IRIDESCENT_AT}. */
    private static void drawIridescence(PoseStack ps, MultiBufferSource buffers, Active a, Vec3 cam, float t) {
        Matrix4f m = ps.last().pose();
        Vec3 ground = a.feet().subtract(0, CartethyiaKit.finisherLift(t), 0).subtract(cam);
        for (int i = 0; i < IRIDESCENT_AT.length; i++) {
            float p = (t - IRIDESCENT_AT[i]) / 18f;
            if (p < 0f || p > 1f) continue;
            float r = 6f + ease(p) * 38f;
            // Alpha jumps in over the first ninth of the burst, then falls off quadratically.
            float alpha = Math.min(1f, p * 9f) * (1f - p) * (1f - p) * 1.3f;
            // just below the pulse ring, slowly turning
            flatDisc(buffers.getBuffer(FxRenderTypes.additive(PRISM_BURST)), m,
                ground.add(0, PULSE_H - 1.5, 0), r * 2.1f, i * 1.3f + p * 0.25f,
                WHITE, alpha, true);
        }
    }

    // ---- geometry helpers ----

    @Nullable
    private static Vec3 horizontalSide(Vec3 c) {
        // The camera-relative point rotated a quarter turn in the horizontal plane; null when its
        // horizontal part is nearly zero.
        Vec3 s = new Vec3(c.z, 0, -c.x);
        return s.lengthSqr() < 1.0e-6 ? null : s.normalize();
    }

    /** A camera-facing ribbon between two world points. alongU=false → u spans width. */
    private static void strip(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, float width,
                               Vec3 cam, float[] rgb, float alpha, boolean alongU) {
        if (alpha <= 0.002f) return;
        Vec3 dir = b.subtract(a);
        if (dir.lengthSqr() < 1.0e-6) return;
        // The sideways direction is found at the ribbon's world midpoint; when none exists the
        // ribbon is skipped.
        Vec3 side = FxDraw.sideways(a.add(b).scale(0.5).add(cam), dir.normalize());
        if (side == null) return;
        Vec3 s = side.scale(width * 0.5f);
        float al = Math.min(alpha, 1.6f);
        // With alongU the u coordinate runs along the length instead of across it.
        float[][] uv = alongU
            ? new float[][]{{0, 0}, {0, 1}, {1, 1}, {1, 0}}
            : new float[][]{{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        Vec3[] c = {a.subtract(s), a.add(s), b.add(s), b.subtract(s)};
        for (int i = 0; i < 4; i++)
            FxDraw.vertex(vc, m, (float) c[i].x, (float) c[i].y, (float) c[i].z, uv[i][0], uv[i][1], rgb, al);
    }

    /** A camera-facing ribbon for translucent solid matter, not an additive optical layer. */
    private static void stripMatter(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, float width,
                                     Vec3 cam, float[] rgb, float alpha) {
        if (alpha <= 0.002f) return;
        Vec3 dir = b.subtract(a);
        if (dir.lengthSqr() < 1.0e-6) return;
        Vec3 side = FxDraw.sideways(a.add(b).scale(0.5).add(cam), dir.normalize());
        if (side == null) return;
        Vec3 s = side.scale(width * 0.5f);
        float al = Math.min(alpha, 1f);
        float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        Vec3[] c = {a.subtract(s), a.add(s), b.add(s), b.subtract(s)};
        for (int i = 0; i < 4; i++)
            FxDraw.vertexAlpha(vc, m, (float) c[i].x, (float) c[i].y, (float) c[i].z,
                uv[i][0], uv[i][1], rgb, al);
    }

    private static float[] mix(float[] a, float[] b, float k) {
        // k is clamped, so a flash factor above 1 cannot overshoot the target colour.
        k = Mth.clamp(k, 0f, 1f);
        return new float[]{Mth.lerp(k, a[0], b[0]), Mth.lerp(k, a[1], b[1]), Mth.lerp(k, a[2], b[2])};
    }

    // ---- sky & vision hooks ----

    @SubscribeEvent
    static void onFogColor(ViewportEvent.ComputeFogColor event) {
        Active a = find((float) event.getPartialTick());
        if (a == null) return;
        float s = storm(a.t()) * 0.85f;
        if (s <= 0f) return;
        // The fog colour moves toward dark blue by up to 85% of the storm envelope, and lightning
        // lifts the target toward pale blue-grey.
        float[] to = mix(new float[]{0.07f, 0.11f, 0.22f}, new float[]{0.6f, 0.68f, 0.85f},
            flash(a.t()) * 0.5f);
        event.setRed(Mth.lerp(s, event.getRed(), to[0]));
        event.setGreen(Mth.lerp(s, event.getGreen(), to[1]));
        event.setBlue(Mth.lerp(s, event.getBlue(), to[2]));
    }

    @SubscribeEvent
    static void onFog(ViewportEvent.RenderFog event) {
        Active a = find((float) event.getPartialTick());
        if (a == null) return;
        float s = storm(a.t());
        if (s <= 0.01f) return;
        // Far and near planes are pulled toward 70 blocks and 0 by up to 80%; NeoForge applies the
        // changed distances only when this event is cancelled.
        event.setFarPlaneDistance(Mth.lerp(s * 0.8f, event.getFarPlaneDistance(), Math.min(event.getFarPlaneDistance(), 70f)));
        event.setNearPlaneDistance(Mth.lerp(s * 0.8f, event.getNearPlaneDistance(), 0f));
        event.setCanceled(true);
    }

    /** Camera shake near her: storm rumble, then a decaying jolt after the hit. */
    @SubscribeEvent
    static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Active a = find((float) event.getPartialTick());
        if (a == null) return;
        float t = a.t();
        double dist = event.getCamera().getPosition().distanceTo(a.feet());
        // Shake strength falls linearly with distance; e.g. 32 blocks gives 0.5.
        float near = (float) Mth.clamp(1.0 - dist / 64.0, 0.0, 1.0);   // gone at 64 blocks
        if (near <= 0f) return;
        float amp = storm(t) * (1f - impact(t)) * 0.35f;   // no rumble during the impact freeze
        // The jolt starts at 3.2 at HIT and decays by a factor of e every 5 ticks; e.g. about 1.18
        // at HIT + 5.
        if (t >= HIT) amp += 3.2f * (float) Math.exp(-(t - HIT) / 5.0);
        amp *= near;
        if (amp < 0.01f) return;
        // Different frequencies and phases on each axis keep the shake from looking periodic.
        event.setPitch(event.getPitch() + amp * Mth.sin(t * 9.1f));
        event.setYaw(event.getYaw() + amp * 0.7f * Mth.sin(t * 7.3f + 1.3f));
        event.setRoll(event.getRoll() + amp * 0.8f * Mth.sin(t * 11.7f + 2.1f));
    }

    // ---- impact frame: a post shader between IMPACT and HIT ----

    @SubscribeEvent
    static void onGuiPre(RenderGuiEvent.Pre event) {
        Active a = find(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        if (a == null) return;
        float t = a.t();
        // The shader runs only during the impact freeze, IMPACT up to HIT.
        if (t < IMPACT || t >= HIT) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameRenderer.getMainCamera().getPosition().distanceTo(a.feet()) > SCREEN_RANGE) return;
        PostChain c = chain(mc);
        if (c == null) return;   // shader unavailable: skip the effect
        float in = t - IMPACT;
        // inverted frames at the start, once mid-freeze and at the end
        boolean invert = (in >= 1.5f && in < 3.5f)
            || (t >= 87f && t < 88f)
            || t >= 92.5f;
        int gw = mc.getWindow().getGuiScaledWidth(), gh = mc.getWindow().getGuiScaledHeight();
        float[] sp = toScreen(a.tip(), gw, gh, mc);
        c.setUniform("Mono", 1f);
        c.setUniform("Invert", invert ? 1f : 0f);
        // No line pattern during the first 1.5 ticks, the same span as the full white flash drawn
        // in onGui.
        c.setUniform("Lines", in < 1.5f ? 0.0f : 1f);
        c.setUniform("Clock", t / 20f);
        // centred on the sword tip; GL uv rows run bottom-up
        c.setUniform("CenterX", sp[0] / gw);
        c.setUniform("CenterY", 1f - sp[1] / gh);
        // Blend and depth test are off while the chain processes; afterwards the main target is
        // bound again and depth testing is switched back on.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        c.process(event.getPartialTick().getGameTimeDeltaTicks());
        mc.getMainRenderTarget().bindWrite(true);
        RenderSystem.enableDepthTest();
    }

    private static final ResourceLocation IMPACT_CHAIN =
        ResourceLocation.fromNamespaceAndPath("wanderers", "shaders/post/gale_impact.json");
    @Nullable
    private static PostChain chain;
    private static boolean chainBroken;
    private static int chainW = -1, chainH = -1;

    /** Built on first use and resized to the main render target; disabled for good after a failure. */
    @Nullable
    private static PostChain chain(Minecraft mc) {
        // Once a build or resize has thrown, the effect stays off for the rest of the session.
        if (chainBroken) return null;
        int w = mc.getMainRenderTarget().width, h = mc.getMainRenderTarget().height;
        try {
            if (chain == null) {
                chain = new PostChain(mc.getTextureManager(), mc.getResourceManager(),
                    mc.getMainRenderTarget(), IMPACT_CHAIN);
                // Forces a resize on a freshly built chain even if the old size matches.
                chainW = -1;
            }
            if (w != chainW || h != chainH) {
                chain.resize(w, h);   // follow the window size
                chainW = w;
                chainH = h;
            }
            return chain;
        } catch (Exception e) {
            chainBroken = true;
            Wanderers.LOGGER.warn("[gale] impact-frame shader unavailable: {}", e.toString());
            return null;
        }
    }

    @SubscribeEvent
    static void onGui(RenderGuiEvent.Post event) {
        Active a = find(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        if (a == null) return;
        float t = a.t();
        // screen flashes only when the camera is near her
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameRenderer.getMainCamera().getPosition().distanceTo(a.feet()) > SCREEN_RANGE) return;
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        // hard white flash as the freeze begins
        if (t >= IMPACT && t < IMPACT + 1.5f) g.fill(0, 0, w, h, argb(1f, 1f, 1f, 1f));
        // Second flash: a bluish white fading over the 7 ticks after the hit.
        if (t >= HIT && t < HIT + 7f) {
            float k = 1f - (t - HIT) / 7f;   // fading white after the hit
            // Squared fade; e.g. t = HIT + 3.5 gives k = 0.5 and alpha 0.225.
            g.fill(0, 0, w, h, argb(k * k * 0.9f, 0.90f, 0.96f, 1.0f));
        }
    }

    private static int argb(float a, float r, float gg, float b) {
        // Only alpha is clamped; every caller passes colour channels already within 0..1.
        return ((int) (Mth.clamp(a, 0f, 1f) * 255) << 24)
            | ((int) (r * 255) << 16) | ((int) (gg * 255) << 8) | (int) (b * 255);
    }

    /**
     * World point → GUI pixel, projected from the camera basis and the configured
     * vertical FOV; clamped to the screen.
     */
    private static float[] toScreen(Vec3 world, int w, int h, Minecraft mc) {
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 d = world.subtract(cam.getPosition());
        Vector3f look = cam.getLookVector(), up = cam.getUpVector(), left = cam.getLeftVector();
        // camera-space: +x screen-LEFT, +y up, +z along the view
        double fz = d.x * look.x() + d.y * look.y() + d.z * look.z();
        // Points behind or almost at the camera map to the screen centre.
        if (fz < 0.1) return new float[]{w / 2f, h / 2f};   // behind the camera: screen centre
        double fx = d.x * left.x() + d.y * left.y() + d.z * left.z();
        double fy = d.x * up.x() + d.y * up.y() + d.z * up.z();
        // the FOV is vertical, so both axes scale by the half height
        double tanHalf = Math.tan(Math.toRadians(mc.options.fov().get()) / 2);
        // Subtracted because camera +x points to screen-left; the horizontal axis is also scaled
        // by the half height, matching the vertical FOV.
        float sx = (float) (w / 2.0 - (fx / (fz * tanHalf)) * (h / 2.0));
        float sy = (float) (h / 2.0 - (fy / (fz * tanHalf)) * (h / 2.0));
        return new float[]{Mth.clamp(sx, 0, w), Mth.clamp(sy, 0, h)};
    }

    // ---- sound cues ----

    private static int lastId = -1;
    private static float lastT = -1f;
    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused() || mc.level == null) return;
        // Partial tick 0, so t here is the clock at the start of the tick.
        Active a = find(0f);
        if (a == null) {
            lastId = -1;
            return;
        }
        float t = a.t();
        // prev is -1 for a companion not tracked last tick, which sends crossed into its
        // late-start branch.
        float prev = a.she().getId() == lastId ? lastT : -1f;
        lastId = a.she().getId();
        lastT = t;
        ClientLevel level = mc.level;
        Vec3 p = a.feet();
        if (crossed(prev, t, WEATHER)) sound(level, p, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.4f, 0.6f);
        if (crossed(prev, t, IMPACT)) sound(level, p, SoundEvents.BELL_RESONATE, 2f, 0.5f);
        if (crossed(prev, t, HIT)) {
            sound(level, p, SoundEvents.GENERIC_EXPLODE.value(), 2.5f, 0.55f);
            sound(level, p, SoundEvents.LIGHTNING_BOLT_IMPACT, 2f, 0.8f);
        }
    }

    /** True when a cue was crossed this tick, or was just passed when tracking started. */
    private static boolean crossed(float prev, float now, float cue) {
        // E.g. prev 64.8 and now 65.8 cross IMPACT; with prev -1 a cue fires only if now lies
        // within one tick past it, so joining late does not replay old cues.
        return (prev < cue && now >= cue && prev >= 0f)
            || (prev < 0f && now >= cue && now < cue + 1f);
    }

    private static void sound(ClientLevel level, Vec3 p, SoundEvent s, float vol, float pitch) {
        // Played at her feet in the neutral category, without distance delay.
        level.playLocalSound(p.x, p.y, p.z, s, SoundSource.NEUTRAL, vol, pitch, false);
    }
}
