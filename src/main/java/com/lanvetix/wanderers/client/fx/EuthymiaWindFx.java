/*
 * Draws the Euthymia plane's wind effects as geometry placed relative to the camera around the
 * vertical axis at x = 0, z = 0: three haze cylinders, three translucent ring walls, and a cone
 * that narrows upward, centred off that axis. The level-stage handler and the deferred entry point
 * both call draw. draw does nothing until the wind shader has loaded, and only draws while the
 * current level is the Euthymia dimension. The nested MOD-bus subscriber fills the three static
 * shader fields during shader registration. The haze pass and the beam pass are each skipped while
 * their own shader is null. All three passes share one game-time clock, which is uploaded as the
 * WindTime uniform.
 */
package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lanvetix.wanderers.world.EuthymiaPlane;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Wind effects of the Euthymia plane: translucent wind rings drawn with the {@code euthymia_wind}
 * shader, an optional haze shell ({@code euthymia_haze}) and an optional additive beam cone
 * ({@code euthymia_beam}).
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class EuthymiaWindFx {
    private EuthymiaWindFx() {}

    // {radius, height above floor, tint (red channel), alpha}
    private static final float[][] RINGS = {
        {42.5f, 3.6f, 0.25f, 0.85f}, {45.5f, 5.2f, 0.00f, 0.70f}, {49.0f, 7.0f, 0.55f, 0.55f},
    };
    /**
     * Number of quads around a full circle for every ring and every haze cylinder, so each ring
     * adds four vertices per segment.
     */
    private static final int SEGMENTS = 128;
    // {radius, alpha} of each haze ring
    private static final float[][] HAZE = {{56f, 0.42f}, {72f, 0.50f}, {94f, 0.58f}};
    /**
     * The haze cylinders reach HAZE_TOP + 64 = 184 in world height, starting from a bottom at 50.
     */
    private static final float HAZE_TOP = 120f;
    // Beam cone: centre x/z, radius at the bottom, radius at the top, height above the floor.
    private static final float BEAM_X = 0.5f, BEAM_Z = -4.5f, BEAM_LOW = 15f, BEAM_HIGH = 6f, BEAM_TOP = 80f;

    /**
     * Set by Shaders.onRegister; draw returns immediately while this is null.
     */
    @Nullable
    private static ShaderInstance shader;
    /**
     * Optional: while this is null the haze pass is skipped, but the rings still draw.
     */
    @Nullable
    private static ShaderInstance haze;
    /**
     * Optional: while this is null the beam cone is skipped.
     */
    @Nullable
    private static ShaderInstance beam;

    @SubscribeEvent
    static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws only at the AFTER_PARTICLES stage, and only while LateFx reports neither deferring
        // nor skipShadow; otherwise this handler draws nothing.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES
                && !LateFx.deferring() && !LateFx.skipShadow()) draw(event.getPoseStack().last().pose());
    }

    // Deferred entry point: draws with an identity pose.
    static void renderAfterPack() {
        // With an identity pose, addVertex writes the camera-relative positions unchanged.
        draw(new Matrix4f());
    }

    /**
     * The order is haze, then rings, then beam, with depth writes off throughout, so no layer
     * hides a later one. Depth mask, cull and blend are restored only at the end, so drawBeam
     * relies on the no-depth-write and no-cull state set here.
     */
    private static void draw(Matrix4f pose) {
        Minecraft mc = Minecraft.getInstance();
        // Returns before the profiler starts, so frames outside the dimension or before the shader
        // loads record no timing.
        if (shader == null || mc.level == null || !EuthymiaPlane.KEY.equals(mc.level.dimension())) return;
        long t0 = FxProfiler.start();
        // Every vertex is emitted as its world position minus this camera position.
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // Game time in seconds, wrapped to an hour before it goes to the shader.
        float seconds = ((mc.level.getGameTime() % 72000L) + mc.getTimer().getGameTimeDeltaPartialTick(false)) / 20f;
        // The haze goes first so the rings and beam blend over it; drawHaze binds its own shader,
        // so the wind shader is set only after it returns.
        if (haze != null) drawHaze(pose, cam, seconds);
        // Example: game time 72010 with partial tick 0.5 gives (10 + 0.5) / 20 = 0.525 s. Since
        // seconds already stays below 3600, WindTime runs from 0 toward 3600 and drops back to 0
        // once every 72000 ticks.
        shader.safeGetUniform("WindTime").set(seconds % 3600f);
        RenderSystem.setShader(() -> shader);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.enableDepthTest();
        // The depth test stays on so terrain in front hides the rings, but nothing is written to
        // depth. Culling is off so both faces of each wall show.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        // All three rings go into one QUADS batch and one draw call.
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // Each wall starts 0.3 below this floor, at 64.7, and rises r[1] above it, so the first
        // ring's top edge sits at 68.6.
        float floor = 65f;
        for (float[] r : RINGS) {
            // Corners go bottom and top of segment s, then top and bottom of s + 1, with v = 0 at
            // the bottom and v = 1 at the top. On the last segment, s + 1 gives the angle 2π,
            // which closes the ring onto segment 0.
            for (int s = 0; s < SEGMENTS; s++) {
                corner(b, pose, cam, r, s, floor - 0.3f, 0f);
                corner(b, pose, cam, r, s, floor + r[1], 1f);
                corner(b, pose, cam, r, s + 1, floor + r[1], 1f);
                corner(b, pose, cam, r, s + 1, floor - 0.3f, 0f);
            }
        }
        BufferUploader.drawWithShader(b.buildOrThrow());
        // Additive beam cone on top of the rings.
        if (beam != null) drawBeam(pose, cam, seconds);
        // Restores the defaults changed by the ring and beam passes; the depth test is left
        // enabled.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        // This timing covers the haze, the rings and the beam together.
        FxProfiler.stop("euthymia_wind", t0);
    }

    /**
     * Sets the same blend and depth state as the ring pass, because it runs before draw configures
     * anything. The rings then inherit that state.
     */
    private static void drawHaze(Matrix4f pose, Vec3 cam, float seconds) {
        haze.safeGetUniform("WindTime").set(seconds % 3600f);
        RenderSystem.setShader(() -> haze);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        float bottom = 50f;
        // Every haze cylinder spans heights 50 to 184, far above the ring walls.
        float top = HAZE_TOP + 64f;
        // Direction around which the haze opens up.
        double moonAngle = Math.atan2(-200.0 * 0.61, 0.0);
        // Outer rings first, inner last.
        for (int n = HAZE.length - 1; n >= 0; n--) {
            // The 94-radius cylinder is drawn first and the 56-radius one last, so inner layers
            // blend over outer ones; depth writes are off, so draw order alone decides the
            // layering.
            float[] h = HAZE[n];
            for (int s = 0; s < SEGMENTS; s++) {
                hazeCorner(b, pose, cam, h, s, bottom, 0f, moonAngle);
                hazeCorner(b, pose, cam, h, s, top, 1f, moonAngle);
                hazeCorner(b, pose, cam, h, s + 1, top, 1f, moonAngle);
                hazeCorner(b, pose, cam, h, s + 1, bottom, 0f, moonAngle);
            }
        }
        BufferUploader.drawWithShader(b.buildOrThrow());
    }

    /**
     * moonAngle is atan2(-122, 0) = -π/2, which is the -z side, because corners place z at
     * r·sin(a). off is the absolute wrapped angle to that direction in degrees, from 0 to 180.
     */
    private static void hazeCorner(BufferBuilder b, Matrix4f pose, Vec3 cam, float[] h, int segment, float y, float v, double moonAngle) {
        float a = segment / (float) SEGMENTS * (float) (Math.PI * 2);
        double off = Math.abs(Mth.wrapDegrees(Math.toDegrees(a - moonAngle)));
        // open stays at 0.45 within 6° of the moon direction, rises linearly to 1.0 at 30°, and
        // stays there beyond. Example: off = 18 gives (18 - 6) / 24 = 0.5, so open = 0.45 + 0.275
        // = 0.725.
        float open = (float) (0.45 + 0.55 * Mth.clamp((off - 6.0) / 24.0, 0.0, 1.0));
        // Red carries the angular openness, alpha the per-ring weight.
        b.addVertex(pose, (float) (h[0] * Mth.cos(a) - cam.x), (float) (y - cam.y),
                        (float) (h[0] * Mth.sin(a) - cam.z))
                .setUv(segment / (float) SEGMENTS, v).setColor(open, 0f, 0f, h[1]);
    }

    /**
     * Only the blend function changes here. Depth test on, depth writes off and culling off are
     * inherited from draw, so this must run before draw restores them.
     */
    private static void drawBeam(Matrix4f pose, Vec3 cam, float seconds) {
        beam.safeGetUniform("WindTime").set(seconds % 3600f);
        RenderSystem.setShader(() -> beam);
        RenderSystem.enableBlend();
        // ONE/ONE adds the shader's output onto the frame, so the cone can only brighten what lies
        // behind it.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // The cone spans heights 65 to 145, narrowing from radius 15 at the bottom to radius 6 at
        // the top.
        float low = 65f, high = low + BEAM_TOP;
        // The radius shrinks by (15 - 6) / 80 = 0.1125 per block of height, and that slope tilts
        // each side normal upward.
        float slope = (BEAM_LOW - BEAM_HIGH) / BEAM_TOP;
        // On the last side, s + 1 reaches angle 2π and closes the cone.
        int sides = 48;
        for (int s = 0; s < sides; s++) {
            beamCorner(b, pose, cam, s, sides, low, BEAM_LOW, 0f, slope);
            beamCorner(b, pose, cam, s, sides, high, BEAM_HIGH, 1f, slope);
            beamCorner(b, pose, cam, s + 1, sides, high, BEAM_HIGH, 1f, slope);
            beamCorner(b, pose, cam, s + 1, sides, low, BEAM_LOW, 0f, slope);
        }
        BufferUploader.drawWithShader(b.buildOrThrow());
    }

    // The colour carries the cone's outward normal, packed into 0..1.
    private static void beamCorner(BufferBuilder b, Matrix4f pose, Vec3 cam, int s, int sides,
            float y, float r, float v, float slope) {
        float a = (float) s / sides * (float) (Math.PI * 2);
        float c = Mth.cos(a), sn = Mth.sin(a);
        // Because the radius shrinks going up, the outward normal is (cos a, slope, sin a).
        // Dividing by len = √(1 + 0.1125²) ≈ 1.0063 makes it unit length. Example: at s = 0 the
        // colour comes out at about (0.997, 0.556, 0.5).
        float len = Mth.sqrt(1f + slope * slope);
        // The position is the cone centre (BEAM_X, BEAM_Z) plus r along angle a, minus the camera.
        b.addVertex(pose, (float) (BEAM_X + r * c - cam.x), (float) (y - cam.y), (float) (BEAM_Z + r * sn - cam.z))
                .setUv((float) s / sides, v)
                .setColor(0.5f + 0.5f * c / len, 0.5f + 0.5f * slope / len, 0.5f + 0.5f * sn / len, 1f);
    }

    /**
     * The ring tint goes in red with green and blue at zero, and the ring's alpha goes in alpha. u
     * follows the angle around the ring.
     */
    private static void corner(BufferBuilder b, Matrix4f pose, Vec3 cam, float[] r, int s, float y, float v) {
        float a = s / (float) SEGMENTS * (float) (Math.PI * 2);
        b.addVertex(pose, (float) (r[0] * Mth.cos(a) - cam.x), (float) (y - cam.y),
                        (float) (r[0] * Mth.sin(a) - cam.z))
                .setUv(s / (float) SEGMENTS, v).setColor(r[2], 0f, 0f, r[3]);
    }

    /**
     * Listens on the MOD bus, where RegisterShadersEvent is posted; the outer class subscribes to
     * the default game bus.
     */
    @EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        static void onRegister(RegisterShadersEvent event) throws IOException {
            // Each callback stores the loaded instance into the outer static field. If a
            // ShaderInstance constructor throws IOException, the exception leaves this handler and
            // the rest of the registration is skipped.
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("wanderers", "euthymia_wind"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    s -> shader = s);
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("wanderers", "euthymia_haze"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    s -> haze = s);
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("wanderers", "euthymia_beam"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    s -> beam = s);
        }
    }
}
