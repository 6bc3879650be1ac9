/*
 * Draws a drifting rose fog in the Euthymia dimension at the AFTER_PARTICLES stage. A seeded table
 * fixes 170 puffs; each frame they are placed around the origin from game time, given an alpha
 * from lifecycle, near-camera fade and moon alignment, and sorted by distance. Puffs are then
 * drawn far to near as spinning camera-facing quads whose corners are tinted toward MOONLIT.
 * Output goes into the LateFx buffer when it is deferring, otherwise into the main buffer source,
 * which is flushed here.
 */
package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.world.EuthymiaPlane;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Plane-wide drifting fog of dark rose.
 *
 * A fixed pool of large billboard puffs orbits the plane's centre. Each fades in and
 * out over its own lifespan. Puffs seen toward the moon take on a brighter moonlit
 * tint that rises and falls with {@link #moonPulse(float)}.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class EuthymiaMistFx {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("wanderers", "textures/entity/euthymia/mist.png");

    /**
     * Must stay at or below 4096, because onRenderLevel packs the puff index into the low 12 bits
     * of its sort key.
     */
    private static final int COUNT = 170;
    private static final float[] COLOUR = {0.66f, 0.26f, 0.3f};
    private static final float[] MOONLIT = {1.0f, 0.36f, 0.3f};
    /**
     * Later scaled by up to 1.9 for moon gleam and capped at 0.62.
     */
    private static final float PEAK_ALPHA = 0.30f;
    /** Puff travel. Every puff shares this angular drift, so the field moves as one. */
    private static final float DRIFT = 0.006f;

    // {startAngle, orbitRadius, baseHeight, size, lifeSeconds, lifePhase, spinPhase}
    private static final float[][] PUFFS = new float[COUNT][];

    static {
        // A fixed seed gives the same field every session. Multiplying two randoms biases orbit
        // radius toward 46 within 46 to 112, and squaring heightBias biases height toward 1.5
        // within 1.5 to 10.5. Sizes run 11 to 24 blocks and lifespans 24 to 46 seconds.
        Random rng = new Random(919461L);
        for (int i = 0; i < COUNT; i++) {
            float heightBias = rng.nextFloat();
            PUFFS[i] = new float[]{
                    rng.nextFloat() * Mth.TWO_PI,
                    46f + rng.nextFloat() * rng.nextFloat() * 66f,
                    1.5f + heightBias * heightBias * 9f,
                    11f + rng.nextFloat() * 13f,
                    24f + rng.nextFloat() * 22f,
                    rng.nextFloat(),
                    rng.nextFloat() * Mth.TWO_PI,
            };
        }
    }

    private EuthymiaMistFx() {
    }

    /** The shared moonlight swell in [0,1]. */
    public static float moonPulse(float seconds) {
        // Squaring a slow sine in [0,1] gives a swell of about 12 seconds, and a small faster sine
        // adds flicker before the clamp. For example, at seconds 0, w is 0.5, the result is 0.25
        // and the flicker term is 0.
        float w = 0.5f + 0.5f * Mth.sin(seconds * 0.52f);
        return Mth.clamp(w * w + 0.12f * Mth.sin(seconds * 1.73f), 0f, 1f);
    }

    @SubscribeEvent
    static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || LateFx.skipShadow()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !EuthymiaPlane.KEY.equals(mc.level.dimension())) {
            return;
        }
        long t0 = FxProfiler.start();

        // Game ticks plus the partial tick, divided by 20 ticks per second.
        float seconds = (mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false)) / 20f;
        Vec3 cam = event.getCamera().getPosition();
        float pulse = moonPulse(seconds);

        // Offset from the camera to the moon at (0, 84, -122).
        float moonDx = (float) (0 - cam.x);
        float moonDy = (float) (84 - cam.y);
        float moonDz = (float) (-122 - cam.z);

        // Resolve every puff once, then draw them back to front.
        float[][] placed = new float[COUNT][];
        long[] order = new long[COUNT];
        for (int i = 0; i < COUNT; i++) {
            float[] p = PUFFS[i];
            // cycle is the puff's position in its lifespan in [0,1). For example, lifeSeconds 30,
            // phase 0.4 and seconds 15 give life 0.9 and cycle 0.9.
            float life = (seconds / p[4]) + p[5];
            float cycle = life - Mth.floor(life);
            // All puffs share DRIFT, plus a slide of up to ±0.025 rad across each lifespan.
            float angle = p[0] + seconds * DRIFT + (cycle - 0.5f) * 0.05f;
            float px = p[1] * Mth.cos(angle);
            float pz = p[1] * Mth.sin(angle);
            float py = 64f + p[2] + cycle * 1.2f;

            // Positions become camera-relative, which is the space the pose matrix draws in.
            float vx = (float) (px - cam.x);
            float vy = (float) (py - cam.y);
            float vz = (float) (pz - cam.z);
            float distance = Mth.sqrt(vx * vx + vy * vy + vz * vz);
            // fade in and out over the lifespan, and out close to the camera
            float alpha = PEAK_ALPHA * Mth.sin(cycle * Mth.PI)
                    * Mth.clamp((distance - 6f) / 12f, 0f, 1f);

            // how directly the puff lies between the camera and the moon
            float toMoonX = moonDx - vx;
            float toMoonY = moonDy - vy;
            float toMoonZ = moonDz - vz;
            float moonLen = Mth.sqrt(toMoonX * toMoonX + toMoonY * toMoonY + toMoonZ * toMoonZ);
            toMoonX /= moonLen;
            toMoonY /= moonLen;
            toMoonZ /= moonLen;
            float gleam = Math.max(0f, (vx * toMoonX + vy * toMoonY + vz * toMoonZ) / Math.max(distance, 0.01f));
            gleam = gleam * gleam * gleam * (0.5f + 0.5f * pulse);
            alpha *= 1f + 0.9f * gleam;

            // Layout: camera-relative position, capped alpha, gleam, then the unit direction to
            // the moon used by corner().
            placed[i] = new float[]{vx, vy, vz, Math.min(0.62f, alpha), gleam, toMoonX, toMoonY, toMoonZ};
            // Distance in 1/256-block fixed point sits above the index bits, so an ascending sort
            // orders by distance. For example, distance 20 with puff 7 gives (5120 << 12) | 7.
            order[i] = ((long) (distance * 256f) << 12) | i;
        }
        Arrays.sort(order);

        // While LateFx defers, it owns the buffer and its flush, so endBatch is skipped below.
        boolean late = LateFx.deferring();
        MultiBufferSource.BufferSource buffers = late
                ? LateFx.source(false)
                : mc.renderBuffers().bufferSource();
        RenderType type = FxRenderTypes.flipbook(TEXTURE);
        VertexConsumer vc = buffers.getBuffer(type);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        Matrix4f m = pose.last().pose();
        Quaternionf facing = event.getCamera().rotation();

        // Walks the ascending order from the end, drawing farthest first for correct blending.
        for (int n = COUNT - 1; n >= 0; n--) {
            int i = (int) (order[n] & 0xFFF);
            float[] at = placed[i];
            if (at[3] > 0.004f) {
                // Half the puff size gives the half-width, and the spin turns at 0.01 rad per
                // second.
                puff(vc, m, facing, at,
                        PUFFS[i][3] * 0.5f, PUFFS[i][6] + seconds * 0.01f);
            }
        }

        pose.popPose();
        if (!late) {
            buffers.endBatch(type);
        }
        FxProfiler.stop("euthymia_mist", t0);
    }

    /**
     * a and b are perpendicular half-diagonals of the square, and a, b, -a, -b go around it. At
     * spin 0 they are bottom-left, bottom-right, top-right and top-left, with UVs (0,1), (1,1),
     * (1,0), (0,0). The camera rotation turns them to face the viewer.
     */
    private static void puff(VertexConsumer vc, Matrix4f m, Quaternionf facing,
                             float[] at, float half, float spin) {
        // camera-plane axes rotated in-plane by the spin angle
        float cx = Mth.cos(spin) * half;
        float cy = Mth.sin(spin) * half;
        Vector3f a = facing.transform(new Vector3f(-cx + cy, -cy - cx, 0f));
        Vector3f b = facing.transform(new Vector3f(cx + cy, cy - cx, 0f));
        corner(vc, m, at, a, 1, 0f, 1f);
        corner(vc, m, at, b, 1, 1f, 1f);
        corner(vc, m, at, a, -1, 1f, 0f);
        corner(vc, m, at, b, -1, 0f, 0f);
    }

    private static void corner(VertexConsumer vc, Matrix4f m, float[] at, Vector3f offset, int sign, float u, float v) {
        float x = offset.x * sign;
        float y = offset.y * sign;
        float z = offset.z * sign;
        // corners pointing toward the moon take more of the moonlit tint
        float length = Math.max(Mth.sqrt(x * x + y * y + z * z), 0.01f);
        // facing maps the corner direction's alignment with the moon into [0,1]. lit then ranges
        // from 0.35 to 1.5 times gleam, capped at 1; for example, gleam 0.5 with facing 1 gives
        // lit 0.75.
        float facing = 0.5f + 0.5f * (x * at[5] + y * at[6] + z * at[7]) / length;
        float lit = Math.min(1f, at[4] * (0.35f + 1.15f * facing));
        float[] tint = {
                Mth.lerp(lit, COLOUR[0], MOONLIT[0]),
                Mth.lerp(lit, COLOUR[1], MOONLIT[1]),
                Mth.lerp(lit, COLOUR[2], MOONLIT[2]),
        };
        FxDraw.vertexAlpha(vc, m, at[0] + x, at[1] + y, at[2] + z, u, v, tint, at[3]);
    }
}
