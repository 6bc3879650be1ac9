/*
 * Draws falling petals in the Euthymia dimension at the AFTER_PARTICLES stage. Ninety seeded
 * flakes move by time-based fall, drift and sway, and each coordinate is wrapped into a 36-block
 * box centred on the camera, so flakes leaving one side reappear on the other. Each visible flake
 * becomes a tumbling textured rectangle with a distance-based alpha, and flakes below world height
 * 65.03 are skipped. Buffer handling matches the mist effect: the LateFx buffer when deferring,
 * otherwise the main buffer source flushed here.
 */
package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.world.EuthymiaPlane;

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
 * Unending petal fall across the whole plane.
 *
 * Flakes are scattered through a periodic box around the camera, so the shower
 * never runs dry — the computed position is wrapped back into the box each frame.
 * Each falls, sways on sines and tumbles; flakes below the ground level are skipped.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class EuthymiaPetalsFx {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("wanderers", "textures/entity/euthymia/petal.png");

    private static final int COUNT = 90;
    private static final float BOX = 36f;
    /** deep crimson, blush rose, and a near-black throat colour */
    private static final float[][] COLOURS = {
            {0.78f, 0.17f, 0.21f},
            {0.90f, 0.56f, 0.57f},
            {0.17f, 0.12f, 0.15f},
    };

    // {x, y, z, size, rotX, rotY, rotZ, spin, fall, phase, colour}
    private static final float[][] FLAKES = new float[COUNT][];

    static {
        // A fixed seed gives a repeatable shower. pick splits colours at about 45% crimson, 25%
        // blush and 30% dark.
        Random rng = new Random(919463L);
        for (int i = 0; i < COUNT; i++) {
            float pick = rng.nextFloat();
            FLAKES[i] = new float[]{
                    rng.nextFloat() * BOX, rng.nextFloat() * BOX, rng.nextFloat() * BOX,
                    0.08f + rng.nextFloat() * 0.08f,
                    rng.nextFloat() * Mth.TWO_PI, rng.nextFloat() * Mth.TWO_PI, rng.nextFloat() * Mth.TWO_PI,
                    0.35f + rng.nextFloat() * 0.8f,   // tumble rate, rad/s
                    0.22f + rng.nextFloat() * 0.3f,   // fall speed, blocks/s
                    rng.nextFloat() * Mth.TWO_PI,
                    pick < 0.45f ? 0f : pick < 0.7f ? 1f : 2f,
            };
        }
    }

    private EuthymiaPetalsFx() {
    }

    /**
     * Wraps into [-18, 18). For example, 20 gives floor(1.056) = 1, so the result is -16, and -18
     * stays -18.
     */
    private static float wrap(float v) {
        return v - BOX * Mth.floor(v / BOX + 0.5f);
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

        float t = (mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false)) / 20f;
        Vec3 cam = event.getCamera().getPosition();

        boolean late = LateFx.deferring();
        MultiBufferSource.BufferSource buffers = late
                ? LateFx.source(false)
                : mc.renderBuffers().bufferSource();
        RenderType type = FxRenderTypes.flipbook(TEXTURE);
        VertexConsumer vc = buffers.getBuffer(type);
        PoseStack pose = event.getPoseStack();
        Matrix4f m = pose.last().pose();

        Quaternionf spin = new Quaternionf();
        Vector3f a = new Vector3f();
        Vector3f b = new Vector3f();

        float floor = 65.03f;
        for (float[] f : FLAKES) {
            float sway = Mth.sin(t * 0.6f + f[9]) * 0.7f;
            // The camera is subtracted before wrapping, so the box tiles around the viewer. Drift
            // is 0.75 blocks/s in x and 0.32 in z, with sway shared by both axes.
            float px = wrap((float) (f[0] + t * 0.75f + sway - cam.x));
            float py = wrap((float) (f[1] - t * f[8] - cam.y));
            float pz = wrap((float) (f[2] + t * 0.32f + sway * 0.6f - cam.z));

            float distance = Mth.sqrt(px * px + py * py + pz * pz);
            // Alpha ramps up from 2.5 to 5.5 blocks and down from 13 to 17 blocks. For example,
            // distance 4 gives 0.9 × 0.5 × 1 = 0.45, and box corners beyond 17 blocks are never
            // drawn.
            float alpha = 0.9f * Mth.clamp((distance - 2.5f) / 3f, 0f, 1f)
                    * Mth.clamp((17f - distance) / 4f, 0f, 1f);
            // cam.y + py is the flake's world height, compared against the ground level in floor.
            if (alpha <= 0.01f || cam.y + py < floor) {
                continue;
            }

            float tumble = t * f[7];
            // Each axis tumbles at its own fraction of the flake's rate (1, 0.7 and 0.45), so the
            // orientation does not repeat in a simple loop.
            spin.rotationXYZ(f[4] + tumble, f[5] + tumble * 0.7f, f[6] + tumble * 0.45f);
            // a is the half-width and b the half-height at 0.62 of the size, giving a narrow petal
            // rectangle.
            spin.transform(a.set(f[3], 0f, 0f));
            spin.transform(b.set(0f, f[3] * 0.62f, 0f));

            float[] rgb = COLOURS[(int) f[10]];
            // The corners go around the rectangle, from -a-b through a-b and a+b to -a+b, with
            // matching UVs.
            FxDraw.vertexAlpha(vc, m, px - a.x - b.x, py - a.y - b.y, pz - a.z - b.z, 0f, 1f, rgb, alpha);
            FxDraw.vertexAlpha(vc, m, px + a.x - b.x, py + a.y - b.y, pz + a.z - b.z, 1f, 1f, rgb, alpha);
            FxDraw.vertexAlpha(vc, m, px + a.x + b.x, py + a.y + b.y, pz + a.z + b.z, 1f, 0f, rgb, alpha);
            FxDraw.vertexAlpha(vc, m, px - a.x + b.x, py - a.y + b.y, pz - a.z + b.z, 0f, 0f, rgb, alpha);
        }

        if (!late) {
            buffers.endBatch(type);
        }
        FxProfiler.stop("euthymia_petals", t0);
    }
}
