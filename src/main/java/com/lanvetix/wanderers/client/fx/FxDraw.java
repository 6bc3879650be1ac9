package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Shared camera-facing quad drawing + a render-math helper for generated effects.
 * The vertex color multiplies the mask textures.
 */
public final class FxDraw {
    /**
     * Static helpers only; never instantiated.
     */
    private FxDraw() {}

    public static ResourceLocation mask(String name) {
        return ResourceLocation.fromNamespaceAndPath("wanderers", "textures/entity/kurage_fx/" + name + ".png");
    }

    /**
     * Shared mutable arrays passed straight to the vertex helpers, so callers must not write into
     * them or every later draw changes color.
     */
    public static final float[] CYAN = {0.42f, 0.82f, 1.00f};
    public static final float[] AQUA = {0.62f, 0.95f, 1.00f};
    public static final float[] PINK = {1.00f, 0.58f, 0.86f};
    public static final float[] WHITE = {1.0f, 1.0f, 1.0f};

    public static final ResourceLocation FISH = mask("fish");
    public static final ResourceLocation GLOW = mask("glow");
    public static final ResourceLocation RING = mask("ring");
    public static final ResourceLocation STAR = mask("star");
    public static final ResourceLocation TRAIL = mask("trail");

    /**
     * Block light in the low half and sky light in the high half, each 0xF0 (240).
     */
    private static final int LIGHT = 0x00F000F0; // full-bright, ignores world light

    /** Vertex with the color premultiplied by {@code a} and an opaque vertex alpha. */
    public static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, float z, float u, float v, float[] rgb, float a) {
        // Vertex alpha stays 1 and only RGB is scaled, so with additive blending a fades the
        // glow's contribution. CYAN at a = 0.5 becomes (0.21, 0.41, 0.50, 1).
        vc.addVertex(m, x, y, z).setColor(rgb[0] * a, rgb[1] * a, rgb[2] * a, 1f)
          .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LIGHT).setNormal(0f, 1f, 0f);
    }

    /** Un-premultiplied vertex color, with {@code a} as the vertex alpha. */
    public static void vertexAlpha(VertexConsumer vc, Matrix4f m, float x, float y, float z, float u, float v, float[] rgb, float a) {
        vc.addVertex(m, x, y, z).setColor(rgb[0], rgb[1], rgb[2], a)
          .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LIGHT).setNormal(0f, 1f, 0f);
    }

    /** Billboarded quad with an un-premultiplied color and {@code a} as the vertex alpha. */
    public static void spriteAlpha(VertexConsumer vc, PoseStack ps, double cx, double cy, double cz,
                                   float size, float[] rgb, float a) {
        // Skips near-invisible or tiny quads before anything is pushed, so the pose stack stays
        // balanced.
        if (a <= 0.001f || size <= 0.001f) return;
        ps.pushPose();
        ps.translate(cx, cy, cz);
        // Applied after the translate, so the quad turns about its own center to face the camera.
        ps.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        Matrix4f m = ps.last().pose();
        float h = size * 0.5f;
        // Corners go counter-clockwise from bottom-left. v is 1 at the bottom, so the texture's
        // top row sits at +y.
        vertexAlpha(vc, m, -h, -h, 0, 0, 1, rgb, a);
        vertexAlpha(vc, m, h, -h, 0, 1, 1, rgb, a);
        vertexAlpha(vc, m, h, h, 0, 1, 0, rgb, a);
        vertexAlpha(vc, m, -h, h, 0, 0, 0, rgb, a);
        ps.popPose();
    }

    /** Billboarded camera-facing quad at a local world point, with per-sprite tint + alpha + roll. */
    public static void sprite(VertexConsumer vc, PoseStack ps, double cx, double cy, double cz,
                              float size, float roll, float[] rgb, float alpha) {
        if (alpha <= 0.001f || size <= 0.001f) return;
        ps.pushPose();
        ps.translate(cx, cy, cz);
        ps.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        // Applied after the camera turn, so roll spins the quad within the screen plane.
        if (roll != 0f) ps.mulPose(Axis.ZP.rotation(roll));
        Matrix4f m = ps.last().pose();
        float h = size * 0.5f;
        vertex(vc, m, -h, -h, 0, 0, 1, rgb, alpha);
        vertex(vc, m, h, -h, 0, 1, 1, rgb, alpha);
        vertex(vc, m, h, h, 0, 1, 0, rgb, alpha);
        vertex(vc, m, -h, h, 0, 0, 0, rgb, alpha);
        ps.popPose();
    }

    /** Unit vector perpendicular to {@code dir} and to the direction towards the camera. Null if degenerate. */
    public static Vec3 sideways(Vec3 at, Vec3 dir) {
        Vec3 toCam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(at);
        Vec3 s = dir.cross(toCam);
        double l = s.length();
        // The cross product vanishes when dir is zero or points along the view line. Callers must
        // handle null.
        return l < 1e-5 ? null : s.scale(1.0 / l);
    }

    /** Cheap deterministic 0..1 hash from an int seed. */
    public static float hash(int n) {
        // Int overflow wraps by Java rules, so the same seed always gives the same value.
        n = (n << 13) ^ n;
        n = n * (n * n * 15731 + 789221) + 1376312589;
        // Clearing the sign bit and dividing by 2^31 maps into 0..1.
        return (n & 0x7fffffff) / 2147483648.0f;
    }
}
