package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Cartethyia's transformation effect: a star ignites at her chest, throws a
 * cross flare and a beam upward, a halo ring tightens and fades, motes rise
 * around her, and a flash marks the change before everything fades out.
 *
 * Additive-only: the textures' black is transparent under additive blending.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class StarBodyFx {
    /**
     * The timeline is in ticks and relies on FULL < CHANGE < AFTER. Each ramp below divides by (b
     * - a), so no ramp may end where it starts.
     */
    private static final float FULL   = 8.3f;   // star fully ignited
    private static final float CHANGE = 35.3f;  // the change: the effect starts fading
    private static final float AFTER  = 70.0f;  // effect over
    private static final ResourceLocation HALO   = tex("iris_halo");   // ring that tightens onto the body
    private static final ResourceLocation GLOW   = tex("glow");        // the star and the change flash
    private static final ResourceLocation CROSS_H = tex("cross_h");    // cross flare around the star
    private static final ResourceLocation CROSS_V = tex("cross_v");
    private static final ResourceLocation BEAM   = tex("beam");        // vertical beam from the star
    private static final ResourceLocation BUBBLE = tex("bubble");      // rising motes


    public static final ResourceLocation STARFIELD = tex("starfield");

    public static final ResourceLocation LIGHTBODY = ResourceLocation.fromNamespaceAndPath(
            "wanderers", "textures/entity/gale_fx/lightbody.png");

    private static ResourceLocation tex(String shared) {
        return com.lanvetix.wanderers.client.fx.hq.CartethyiaHq.tex(shared);
    }

    private StarBodyFx() {}

    /** Ticks since the transform started (with partial tick), read from the
     *  entity's animation clock; -1 outside the effect. */
    public static float time(CompanionEntity c, float partialTick) {
        // -1 is the shared "not active" value, and every caller tests for t < 0.
        if (c.cartethyia() == null || !com.lanvetix.wanderers.client.fx.hq.CartethyiaHq.present()) return -1f;
        int stamp = c.getTransformAnimTick();
        // This value means no transform has been stamped. It is checked before the subtraction so
        // it never produces a time.
        if (stamp == Integer.MIN_VALUE) return -1f;
        float t = c.animClock() - stamp + partialTick;
        // The active window is [0, AFTER). A stamp in the future and an expired stamp both read as
        // inactive.
        return t >= 0f && t < AFTER ? t : -1f;
    }

    /**
     * Linear 0..1 from a to b, clamped at both ends. For example, ramp(6, 4, 8) = 0.5.
     */
    private static float ramp(float t, float a, float b) {
        return Mth.clamp((t - a) / (b - a), 0f, 1f);
    }

    /**
     * Example: ease(0.25) = 0.15625. The slope is flat at 0 and 1, so products of eased ramps join
     * without kinks.
     */
    private static float ease(float x) {
        return x * x * (3f - 2f * x); // smoothstep
    }

    /** Opacity of her own body during the effect; always fully shown. */
    public static float bodyAlpha(CompanionEntity c, float partialTick) {
        return 1f;
    }

    /** How much of the body surface is lit (0 when not mid-effect). */
    public static float lightAmount(CompanionEntity c, float partialTick) {
        float t = time(c, partialTick);
        if (t < 0f) return 0f;
        // The surface lights over the first 5 ticks. Between FULL and FULL+8 it dims to 8% as the
        // star takes over. From CHANGE+1 to AFTER-4 it fades to 0. For example, at t = 20 the
        // value is 1 * 0.08 * 1 = 0.08.
        float surfaceLight = ease(ramp(t, 0f, 5.0f))
                * (1f - 0.92f * ease(ramp(t, FULL, FULL + 8.0f)))
                * (1f - ease(ramp(t, CHANGE + 1f, AFTER - 4f)));
        return surfaceLight;
    }

    /** How strong the star at the chest is (0 when not mid-effect). */
    public static float starAmount(CompanionEntity c, float partialTick) {
        float t = time(c, partialTick);
        if (t < 0f) return 0f;
        // The star ignites over t 5.3..14.3. It fades out over CHANGE+1..AFTER-1, so it reaches 0
        // a tick before the effect ends.
        float lit = ease(ramp(t, FULL - 3f, FULL + 6.0f))
                * (1f - ease(ramp(t, CHANGE + 1f, AFTER - 1f)));
        return lit;
    }

    private static final float[] WHITE = {1f, 1f, 1f};
    private static final float[] ICE   = {0.84f, 0.95f, 1f};
    private static final float[] BLUE  = {0.3f, 0.58f, 1f};

    @SubscribeEvent
    static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing at a single stage keeps the sprites from being emitted once per stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        boolean any = false;

        // These are saved before the loop so the finally block can restore them even if a draw
        // throws.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        try {
            for (Entity e : mc.level.entitiesForRendering()) {
                if (!(e instanceof CompanionEntity c)) continue;
                float t = time(c, pt);
                // The water dome shares this pass and the fog override. An entity is skipped only
                // when neither effect is active.
                float td = WaterDomeFx.time(c, pt);
                if (t < 0f && td < 0f) continue;
                if (c.position().distanceToSqr(cam) > 128 * 128) continue;
                // Fog is pushed at most once per frame, and only when something will draw. `any`
                // also gates the flush and the restore.
                if (!any) {
                    // push the fog out for this pass so the additive sprites
                    // aren't faded away by distance fog; restored below
                    RenderSystem.setShaderFogStart(1.0e7f);
                    RenderSystem.setShaderFogEnd(2.0e7f);
                    any = true;
                }
                if (td >= 0f) com.lanvetix.wanderers.client.fx.WaterDomeFx.draw(new PoseStack(), buffers, c, td, pt, cam);
                // The dome may draw while the star is inactive.
                if (t < 0f) continue;
                draw(new PoseStack(), buffers, c, t, pt, cam);
            }
            // One flush covers every entity. It must run while fog is still pushed, before the
            // finally block restores it.
            if (any) buffers.endBatch();
        } finally {
            if (any) {
                RenderSystem.setShaderFogStart(fogStart);
                RenderSystem.setShaderFogEnd(fogEnd);
            }
        }
    }

    private static void draw(PoseStack ps, MultiBufferSource buffers, CompanionEntity c,
                             float t, float pt, Vec3 cam) {
        // The interpolated position lets the effect follow the entity smoothly between ticks.
        Vec3 feet = c.getPosition(pt);
        Vec3 heart = heart(c, feet, t);

        // Vertices are built camera-relative on a fresh identity PoseStack.
        Vec3 hh = heart.subtract(cam);

        // k is 0 at t = 0, full from FULL to CHANGE, and 0 again at AFTER. For example, at t =
        // 4.15, in = 0.5.
        float in = ease(ramp(t, 0f, FULL));
        float out = 1f - ease(ramp(t, CHANGE, AFTER));
        float k = in * out;
        // The scale pulses between 0.8 and 1.0 with a period of 2π/0.45, about 14 ticks.
        float breathe = 0.9f + 0.1f * Mth.sin(t * 0.45f);

        // the star — white core, blue skirt, cross flare
        VertexConsumer g = buffers.getBuffer(FxRenderTypes.additive(GLOW));
        FxDraw.sprite(g, ps, hh.x, hh.y, hh.z, 1.1f * breathe, 0f, WHITE, k * 1.2f);
        FxDraw.sprite(g, ps, hh.x, hh.y, hh.z, 2.4f, 0f, BLUE, k * 0.35f);
        VertexConsumer ch = buffers.getBuffer(FxRenderTypes.additive(CROSS_H));
        FxDraw.sprite(ch, ps, hh.x, hh.y, hh.z, 5f, 0f, ICE, k * 0.8f);
        VertexConsumer cv = buffers.getBuffer(FxRenderTypes.additive(CROSS_V));
        FxDraw.sprite(cv, ps, hh.x, hh.y, hh.z, 4f, 0f, ICE, k * 0.6f);

        // the beam: one quad from just above the star straight up, turned
        // sideways to face the camera
        {
            Vec3 up0 = hh.add(0, 0.5, 0);
            Vec3 up1 = hh.add(0, 22, 0);
            // A null side skips the beam for this frame.
            Vec3 side = FxDraw.sideways(heart.add(0, 10, 0), new Vec3(0, 1, 0));
            if (side != null) {
                VertexConsumer bv = buffers.getBuffer(FxRenderTypes.additive(BEAM));
                    Vec3 s = side.scale(0.15);
                    float a = Math.min(1.5f, k * 0.6f);
                    // The quad is 0.3 wide (2 × 0.15) and 21.5 tall. Its corner order matches the
                    // uv order below.
                    Vec3[] q = {up0.subtract(s), up0.add(s), up1.add(s), up1.subtract(s)};
                    float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
                    for (int i = 0; i < 4; i++) FxDraw.vertex(bv, ps.last().pose(), (float) q[i].x, (float) q[i].y, (float) q[i].z, uv[i][0], uv[i][1], WHITE, a);
            }
        }

        // halo ring: fades in fast, grows slowly and fades out
        float hp = ramp(t, FULL - 1f, FULL + 13f);
        // At hp = 0 and hp = 1 the halo is 0 anyway, so only the open interval draws.
        if (hp > 0 && hp < 1) {
            // The halo fades in over the first fifth of hp (2.8 ticks) and then falls with
            // ease(hp). Over the same span the size grows from 2.9 to 4.5.
            float halo = ease(Math.min(1f, hp * 5f)) * (1f - ease(hp));
            FxDraw.sprite(buffers.getBuffer(FxRenderTypes.additive(HALO)), ps, hh.x, hh.y, hh.z,
                    2.9f + ease(hp) * 1.6f, t * 0.01f, WHITE, halo * 1.3f);
        }

        // motes rising around the star, each on its own hashed period and ring position
        if (k > 0.01f) {
            VertexConsumer hv = buffers.getBuffer(FxRenderTypes.additive(BUBBLE));
            for (int i = 0; i < 9; i++) {
                // Each mote uses its own seed block, i*7+1..i*7+5, so no two motes share a hashed
                // value.
                float period = 26f + FxDraw.hash(i * 7 + 1) * 14f;
                // u is the phase 0..1 within the mote's period. The per-mote offset keeps the
                // motes from rising in step.
                float u = ((t + FxDraw.hash(i * 7 + 2) * period) % period) / period;
                float ang = FxDraw.hash(i * 7 + 3) * 6.2831853f;
                float r = 0.6f + FxDraw.hash(i * 7 + 4) * 1.4f;
                // Each mote rises from 1.2 below the star to 2.0 above it.
                Vec3 at = hh.add(Mth.cos(ang) * r, -1.2 + u * 3.2, Mth.sin(ang) * r);
                // sin(u·π) is 0 at both ends of the cycle, so a mote wraps from top to bottom
                // without a visible pop.
                float a = k * Mth.sin(u * Mth.PI) * 0.8f;
                FxDraw.sprite(hv, ps, at.x, at.y, at.z, 0.16f + FxDraw.hash(i * 7 + 5) * 0.3f, 0f, WHITE, a * 1.2f);
            }
        }

        // the change flash, peaking just after CHANGE
        if (t >= CHANGE - 1 && t < CHANGE + 6) {
            // f peaks at 1 at CHANGE+1 and drops 0.2 per tick away from it. For example, at
            // CHANGE+3.5, f = 0.5.
            float f = 1f - Math.abs(t - (CHANGE + 1f)) / 5f;
            FxDraw.sprite(buffers.getBuffer(FxRenderTypes.additive(GLOW)), ps, hh.x, hh.y, hh.z,
                    4f, 0f, WHITE, Math.max(0f, f) * 1.2f);
        }

    }

    /** Where the star sits: her chest bone, recomputed each frame. */
    private static Vec3 heart(CompanionEntity c, Vec3 feet, float t) {
        // Bone names differ between the two models, so the flag picks the list to try.
        boolean fleur = c.cartethyia() != null && c.cartethyia().isFleurdelys();
        // chest bones for the current model, tried in order
        for (String bone : fleur ? new String[]{"Body_Breast", "UpperBody3"}
                                 : new String[]{"UpperBody", "UpBody"}) {
            // The first bone found wins. A null result moves on to the next name.
            Vec3 chest = com.lanvetix.wanderers.client.fx.GaleSkyFx.bonePublic(c, bone, feet);
            if (chest != null) return chest;
        }
        // The fallback sits 1.15 above the feet, rises to 2.55 while ignited, and sinks back from
        // CHANGE+2.
        return feet.add(0, 1.15 + 1.4 * ease(ramp(t, 0, FULL)) * (1 - ease(ramp(t, CHANGE + 2, AFTER))), 0); // no bone found — estimate above the feet
    }
}
