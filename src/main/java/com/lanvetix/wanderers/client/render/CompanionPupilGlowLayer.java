package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.client.fx.FxDraw;
import com.lanvetix.wanderers.client.fx.FxRenderTypes;
import com.lanvetix.wanderers.client.physics.CompanionRig;
import com.lanvetix.wanderers.client.physics.CompanionRigs;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.BakedGeoModel;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoCube;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoQuad;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoVertex;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoMaterialBatch;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoRenderer;
import com.lanvetix.wanderers.lib.geckolib.renderer.layer.GeoRenderLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The ultimate glow: re-draws the rig's glowing pupil bones with {@link RenderType#eyes} at full
 * brightness while the ultimate animation plays, tinted by the rig's glow colour.
 *
 * <p>Nothing is drawn outside the ultimate, so the eyes look like the base texture then. The eyes
 * ramp in over {@value #FADE_IN} ticks, hold, and fade out over {@value #FADE_OUT} ticks, with a
 * slow breathing shimmer on top. Nothing is drawn during a shadow pass.
 *
 * <p>With {@code halo} set, the cubes are drawn straight away and a soft additive bloom quad is
 * added in front of the bone's front face. Without it, the bone's pose is captured and the cubes
 * are redrawn in {@link #render} after the whole model.
 */
@OnlyIn(Dist.CLIENT)
public final class CompanionPupilGlowLayer extends GeoRenderLayer<CompanionEntity> {

    /** Ticks over which the eyes light up. */
    private static final float FADE_IN = 8f;
    /** Ticks over which the eyes dim at the end of the glow. */
    private static final float FADE_OUT = 16f;

    /** Halo size relative to the eye face width. */
    private static final float HALO_SCALE = 3.2f;
    /** Halo push off the eye plane along the face normal (just clears the face quad). */
    private static final float HALO_LIFT = 0.004f;

    public CompanionPupilGlowLayer(GeoRenderer<CompanionEntity> renderer) {
        super(renderer);
    }

    /** A bone's lit pose, captured in {@link #renderForBone} and replayed in {@link #render}. */
    private record Late(GeoBone bone, Matrix4f pose, Matrix3f normal, int colour) {}
    /** Bones that have queued a lit pose this pass (drained in {@link #render}). */
    private final List<Late> late = new ArrayList<>();

    /**
     * Per-bone pass: for the rig's glow bones (or its pupil bones when no glow bones are listed),
     * either draws the glowing cubes and halo now or queues the pose for {@link #render}.
     */
    @Override
    public void renderForBone(PoseStack poseStack, CompanionEntity entity, GeoBone bone, RenderType renderType,
                              MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                              int packedLight, int packedOverlay) {
        if (bone.isHidden() || bone.getCubes().isEmpty()) return;
        CompanionRig.Face face = CompanionRigs.forModel(getGeoModel().getModelResource(entity, null)).face();
        CompanionRig.PupilGlow glow = face.pupilsGlow();
        if (glow == null) return;
        String name = bone.getName().toLowerCase(Locale.ROOT);
        // Names are compared lower-cased with Locale.ROOT; an empty glow bone list falls back to
        // the pupil map's keys.
        if (glow.bones().isEmpty() ? !face.pupils().containsKey(name) : !glow.bones().contains(name)) return;

        float strength = strength(entity, glow, partialTick);
        // Near-zero strength draws nothing, and shadow passes are skipped so the glow casts no
        // shadow.
        if (strength <= 0.001f || IrisCompat.isRenderingShadowPass()) return;
        // rgb is packed as 0xRRGGBB, so 0xFF8000 gives r = 1, g ≈ 0.502, b = 0.
        float r = ((glow.rgb() >> 16) & 0xFF) / 255f;
        float g = ((glow.rgb() >> 8) & 0xFF) / 255f;
        float b = (glow.rgb() & 0xFF) / 255f;
        // Fading is carried by darkening RGB; alpha stays 255.
        int colour = FastColor.ARGB32.color(255,
                (int) (255 * r * strength), (int) (255 * g * strength), (int) (255 * b * strength));

        if (!glow.halo()) {
            // No halo: capture the pose and redraw these cubes after the whole model.
            late.add(new Late(bone, new Matrix4f(poseStack.last().pose()),
                    new Matrix3f(poseStack.last().normal()), colour));
            return;
        }

        // Draw the eye cubes now at full brightness.
        VertexConsumer core = bufferSource.getBuffer(RenderType.eyes(getTextureResource(entity)));
        getRenderer().renderCubesOfBone(poseStack, bone, core, LightTexture.FULL_BRIGHT, packedOverlay, colour);

        // Halo: an additive quad over the eye's front face, in the bone's pose. Skipped when
        // there is no front face to measure.
        GeoQuad front = glow.halo() ? frontQuad(bone) : null;
        if (front != null) {
            // Seeded with extremes so the first vertex sets every bound.
            float minX = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            float z = 0f;
            for (GeoVertex v : front.vertices()) {
                Vector3f p = v.position();
                minX = Math.min(minX, p.x());
                maxX = Math.max(maxX, p.x());
                minY = Math.min(minY, p.y());
                maxY = Math.max(maxY, p.y());
                // Mean depth of the face: each vertex adds its z divided by the vertex count.
                z += p.z() / front.vertices().length;
            }
            float cx = (minX + maxX) * 0.5f;
            float cy = minY + (maxY - minY) * 0.25f; // sit the bloom low on the eye
            // Half-side of a square halo: a face 2 wide gives h = 3.2, so the quad is 6.4 wide.
            float h = (maxX - minX) * HALO_SCALE * 0.5f;
            Vector3f n = front.normal();
            // Only the z component of the normal is used, so the lift moves the halo along z
            // alone.
            float hz = z + n.z() * HALO_LIFT;
            float[] rgb = {r, g, b};
            // Halo alpha peaks at 0.85 times the glow strength.
            float a = strength * 0.85f;
            VertexConsumer halo = bufferSource.getBuffer(FxRenderTypes.additive(FxDraw.GLOW));
            PoseStack.Pose p = poseStack.last();
            Matrix4f m = p.pose();
            FxDraw.vertex(halo, m, cx - h, cy - h, hz, 0, 1, rgb, a);
            FxDraw.vertex(halo, m, cx + h, cy - h, hz, 1, 1, rgb, a);
            FxDraw.vertex(halo, m, cx + h, cy + h, hz, 1, 0, rgb, a);
            FxDraw.vertex(halo, m, cx - h, cy + h, hz, 0, 0, rgb, a);
        }

        // Switch back to the body's render type buffer.
        if (renderType != null) bufferSource.getBuffer(renderType);
    }

    /**
     * Redraws the queued bones at their captured poses, at full brightness, with in-place
     * drawing enabled for the batch.
     */
    @Override
    public void render(PoseStack poseStack, CompanionEntity entity, BakedGeoModel model, RenderType renderType,
                       MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                       int packedLight, int packedOverlay) {
        if (late.isEmpty()) return;
        VertexConsumer core = bufferSource.getBuffer(RenderType.eyes(getTextureResource(entity)));
        // Set only for this batch; the finally block clears it even if drawing throws, so later
        // renders don't inherit it.
        GeoMaterialBatch.drawInPlace = true;
        try {
            for (Late l : late) {
                poseStack.pushPose();
                // Overwrites the pushed entry with the captured pose; popPose then restores the
                // caller's.
                poseStack.last().pose().set(l.pose());
                poseStack.last().normal().set(l.normal());
                getRenderer().renderCubesOfBone(poseStack, l.bone(), core, LightTexture.FULL_BRIGHT, packedOverlay, l.colour());
                poseStack.popPose();
            }
        } finally {
            GeoMaterialBatch.drawInPlace = false;
        }
        late.clear();
        // Switch back to the body's render type buffer.
        if (renderType != null) bufferSource.getBuffer(renderType);
    }

    /**
     * Glow strength for the current frame: zero when no ultimate animation is running
     * ({@code Integer.MIN_VALUE} start tick) or outside the glow's tick window, otherwise the
     * fade envelope times a slow breathing shimmer. Driven by {@link CompanionEntity#animClock()}.
     */
    static float strength(CompanionEntity entity, CompanionRig.PupilGlow glow, float partialTick) {
        int t0 = entity.getUltimateAnimTick();
        // Returning here also keeps the sentinel out of the subtraction below.
        if (t0 == Integer.MIN_VALUE) return 0f;
        float t = entity.animClock() - t0 + partialTick; // ticks since the ultimate started
        // The glow window is [0, ticks) counted from the start of the ultimate.
        if (t < 0 || t >= glow.ticks()) return 0f;
        // Envelope = smoothstep in × smoothstep out, so both ends ease with zero slope.
        float in = Mth.clamp(t / FADE_IN, 0f, 1f);
        float out = Mth.clamp((glow.ticks() - t) / FADE_OUT, 0f, 1f);
        // Smoothstep is 3x² − 2x³. With ticks = 40 at t = 4, in = 0.5 gives 0.5 and out is 1, so
        // env = 0.5. If ticks is under 24 the two ramps overlap and the peak stays below 1.
        float env = in * in * (3f - 2f * in) * out * out * (3f - 2f * out);
        // The breath: a slow shimmer, 0.85 ± 0.15.
        float breath = 0.85f + 0.15f * Mth.sin(t * 0.25f);
        return env * breath;
    }

    /** The NORTH quad of the bone's largest cube by x·y size. Null if there is none. */
    private static GeoQuad frontQuad(GeoBone bone) {
        GeoCube best = null;
        // Starting below zero means a zero-area cube can still be picked; on ties the first cube
        // wins.
        double area = -1;
        for (var cube : bone.getCubes()) {
            double a = cube.size().x * cube.size().y;
            if (a > area) {
                area = a;
                best = cube;
            }
        }
        if (best == null) return null;
        for (var quad : best.quads()) {
            // Null quad slots are skipped; a largest cube with no NORTH quad yields null.
            if (quad != null && quad.direction() == Direction.NORTH) return quad;
        }
        return null;
    }
}
