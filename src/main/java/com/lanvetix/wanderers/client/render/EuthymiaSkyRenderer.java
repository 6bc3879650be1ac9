package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lanvetix.wanderers.client.EuthymiaIntro;
import com.lanvetix.wanderers.client.fx.EuthymiaMistFx;
import com.lanvetix.wanderers.world.EuthymiaPlane;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Euthymia's sky: a vertex-colored dome blending from the horizon color to the
 * zenith color, two cloud layers drifting across it, and the moon's miasma and
 * aura billboards drawn additively on top.
 *
 * <p>Nothing in this pass writes depth. {@link #renderAfterPack} submits the
 * same body again after a shaderpack's composite pass, pinned to the far plane.
 */
public final class EuthymiaSkyRenderer {

    // Horizon / zenith sky colors.
    static final float[] HORIZON = {0.300f, 0.075f, 0.095f};
    /**
     * Both colors are linear RGB in 0..1. domeVertex blends from HORIZON to ZENITH by elevation.
     */
    private static final float[] ZENITH = {0.105f, 0.024f, 0.038f};
    private static final ResourceLocation CLOUDS =
            ResourceLocation.fromNamespaceAndPath("wanderers", "textures/environment/euthymia_clouds.png");

    // Radius of the sky shell the dome, clouds and moon billboards sit on.
    private static final float RADIUS = 100f;

    /**
     * These stay null until shader registration has finished. moonAura skips any layer whose
     * shader is still missing.
     */
    private static @Nullable ShaderInstance auraShader;
    private static @Nullable ShaderInstance miasmaShader;

    /**
     * This subscribes on the mod bus for the client dist only. RegisterShadersEvent fires again on
     * each resource reload, so the fields are re-set each time.
     */
    @EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        static void onRegister(RegisterShadersEvent e) throws IOException {
            // The callback stores the loaded instance. The constructor reads the shader files, so
            // a failed read surfaces here as IOException.
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("wanderers", "euthymia_moon_aura"),
                    DefaultVertexFormat.POSITION_TEX), s -> auraShader = s);
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("wanderers", "euthymia_miasma"),
                    DefaultVertexFormat.POSITION_TEX), s -> miasmaShader = s);
        }
    }

    private EuthymiaSkyRenderer() {}

    /**
     * Draw order: the dome first, the two cloud layers over it, then the additive moon layers. On
     * exit, blend is off, culling is on and depth writes are back on.
     */
    static void render(Matrix4f view, float t, Vec3 cam) {
        RenderSystem.depthMask(false); // no depth writes, no face culling
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // The dome is opaque (alpha 1), so everything drawn after it blends onto this color.
        dome(view);
        // Two cloud layers drifting in opposite directions.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, CLOUDS);
        // Linear filtering, and the texture bound on unit 0 with REPEAT wrapping
        // so the scrolling u coordinate wraps around the dome.
        Minecraft mc = Minecraft.getInstance();
        mc.getTextureManager().getTexture(CLOUDS).setFilter(true, false);
        RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
        RenderSystem.bindTexture(mc.getTextureManager().getTexture(CLOUDS).getId());
        RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        // Sharpness 2 repeats the texture twice around the sky. t is in seconds, so the layer
        // drifts 0.16 u per 100 s.
        clouds(view, t * 0.0016f, 2, 0f, new float[]{0.47f, 0.13f, 0.15f}, 0.34f);
        // Three repeats, a different v band and a faster opposite drift keep the two layers from
        // lining up.
        clouds(view, t * -0.0026f, 3, 0.37f, new float[]{0.075f, 0.016f, 0.03f}, 0.82f);
        moonAura(view, t, cam);
        // moonQuad left the blend func at ONE, ONE, so the default is reset before blending is
        // turned off.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    /** Resubmits the whole sky after a shaderpack's composite pass, only while
     *  the client is in the Euthymia plane. */
    public static void renderAfterPack(Matrix4f view) {
        Minecraft mc = Minecraft.getInstance();
        // Outside the plane, or with no level, nothing is drawn and no GL state is touched.
        if (mc.level == null || !EuthymiaPlane.KEY.equals(mc.level.dimension())) return;
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Pin everything to the far plane so scene geometry stays in front.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // A depth range of 1..1 puts every sky fragment at the far plane. With LEQUAL, a fragment
        // passes only where the buffer still holds the cleared 1.0.
        GL11.glDepthRange(1.0, 1.0);
        try {
            // Game ticks plus the partial tick, divided by 20, gives seconds, the same unit as t
            // in render.
            render(view, (mc.level.getGameTime() + pt) / 20f, mc.gameRenderer.getMainCamera().getPosition());
        } finally {
            // This runs in finally, so an exception in render cannot leave the depth range pinned
            // for later passes.
            GL11.glDepthRange(0.0, 1.0);
        }
    }

    private static void moonAura(Matrix4f m, float t, Vec3 cam) {
        // Miasma layer first, the aura glow over it.
        if (miasmaShader != null) moonQuad(m, t, cam, miasmaShader, MIASMA_HALF_SCALE);
        if (auraShader != null) moonQuad(m, t, cam, auraShader, AURA_HALF_SCALE);
    }

    // Billboards facing the player, sized by the moon's apparent size; the
    // fragment shaders work radially. The aura reaches 2x the disc half-size,
    // the miasma layer 5x.
    private static final float AURA_HALF_SCALE = 2.0f;
    private static final float MIASMA_HALF_SCALE = 5.0f;

    private static void moonQuad(Matrix4f m, float t, Vec3 cam, ShaderInstance shader, float halfScale) {
        // Moon centre at (0, 84, -122), lowered by the intro lift.
        Vector3f to = new Vector3f(
                (float) (0.0 - cam.x),
                (float) (84.0 - EuthymiaIntro.moonLiftNow() - cam.y),
                (float) (-122.0 - cam.z));
        float dist = to.length();
        // 47 is just above the 46-block moon radius. This keeps dist² − 2116 (46²) positive for
        // the sqrt below; at 47 it is 93.
        if (dist <= 47.0) return; // at or inside the moon: nothing to show
        to.div(dist);
        // Apparent half-size of the 46-block moon projected onto the sky shell.
        float radius = RADIUS * (float) (46.0 / Math.sqrt(dist * dist - 2116.0));
        float half = radius * halfScale;
        Vector3f side = new Vector3f(to).cross(0f, 1f, 0f).normalize(half);
        Vector3f up = new Vector3f(side).cross(to).normalize(half);
        // The quad centre sits on the sky shell in the moon's direction, not at the moon's real
        // position.
        Vector3f c = new Vector3f(to).mul(RADIUS);
        // This wraps after 3600 s of t, so any shader animation jumps at the wrap.
        shader.safeGetUniform("AuraTime").set(t % 3600f); // keeps the float time precise
        shader.safeGetUniform("AuraPulse").set(EuthymiaMistFx.moonPulse(t));
        RenderSystem.setShader(() -> shader);
        // Additive blending: the aura adds light onto the sky behind it.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // Corner UVs run from −1 to 1, so (0,0) is the moon centre for the radial fragment
        // shaders.
        auraCorner(b, m, c, side, up, -1, -1);
        auraCorner(b, m, c, side, up, 1, -1);
        auraCorner(b, m, c, side, up, 1, 1);
        auraCorner(b, m, c, side, up, -1, 1);
        BufferUploader.drawWithShader(b.buildOrThrow());
    }

    /**
     * Corner = c + su·side + sv·up, with su and sv each ±1. The same signs are written as UV.
     */
    private static void auraCorner(BufferBuilder b, Matrix4f m, Vector3f c, Vector3f side, Vector3f up, int su, int sv) {
        b.addVertex(m, c.x + side.x * su + up.x * sv, c.y + side.y * su + up.y * sv, c.z + side.z * su + up.z * sv)
                .setUv(su, sv);
    }

    /**
     * 64 yaw slices of 5.625° each.
     */
    private static final int SEGMENTS = 64;
    // Ring elevations in degrees, compressed toward the horizon.
    private static final float[] DOME = {-15, 0, 6, 14, 26, 42, 62, 90};
    // Cloud band elevations: nothing below the horizon, faded at both edges.
    private static final float[] CLOUD_BAND = {1, 6, 12, 20, 30, 42, 56, 72};

    /**
     * Seven rings of 64 quads each, 448 quads in one draw.
     */
    private static void dome(Matrix4f m) {
        // Position + vertex color only, no texture.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int ring = 0; ring + 1 < DOME.length; ring++) {
            for (int s = 0; s < SEGMENTS; s++) {
                domeVertex(b, m, DOME[ring], s);
                domeVertex(b, m, DOME[ring + 1], s);
                // s + 1 reaches SEGMENTS. Yaw 2π lands on yaw 0, which closes the seam.
                domeVertex(b, m, DOME[ring + 1], s + 1);
                domeVertex(b, m, DOME[ring], s + 1);
            }
        }
        BufferUploader.drawWithShader(b.buildOrThrow());
    }

    private static void domeVertex(BufferBuilder b, Matrix4f m, float elev, int si) {
        // Ease-out on elevation: at 29° k = 0.5 becomes 0.75. At 58° and above the color is pure
        // zenith, and at the horizon or below it is pure horizon.
        float k = Mth.clamp(elev / 58f, 0f, 1f);
        k = 1f - (1f - k) * (1f - k);
        float[] p = point(elev, si);
        b.addVertex(m, p[0], p[1], p[2]).setColor(
                Mth.lerp(k, HORIZON[0], ZENITH[0]),
                Mth.lerp(k, HORIZON[1], ZENITH[1]),
                Mth.lerp(k, HORIZON[2], ZENITH[2]), 1f);
    }

    /**
     * u is the scroll offset, and sharpness is how many times the texture repeats around the sky.
     * vOff picks the texture row band. The tint and alpha are per layer.
     */
    private static void clouds(Matrix4f m, float u, int sharpness, float vOff, float[] tint, float alpha) {
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int ring = 0; ring + 1 < CLOUD_BAND.length; ring++) {
            for (int s = 0; s < SEGMENTS; s++) {
                cloudVertex(b, m, ring, s, u, sharpness, vOff, tint, alpha);
                cloudVertex(b, m, ring + 1, s, u, sharpness, vOff, tint, alpha);
                cloudVertex(b, m, ring + 1, s + 1, u, sharpness, vOff, tint, alpha);
                cloudVertex(b, m, ring, s + 1, u, sharpness, vOff, tint, alpha);
            }
        }
        BufferUploader.drawWithShader(b.buildOrThrow());
    }

    private static void cloudVertex(BufferBuilder b, Matrix4f m, int ring, int s, float u,
                                    int sharpness, float vOff, float[] tint, float alpha) {
        float t = ring / (CLOUD_BAND.length - 1f);
        // Feather the bottom and top edges of the band through alpha.
        float fade = Math.min(1f, t * 3.5f) * Math.min(1f, (1f - t) * 2.2f);
        float[] p = point(CLOUD_BAND[ring], s);
        // u = s/64·sharpness + scroll, wrapped by REPEAT. v covers 0.6 of the texture starting at
        // vOff.
        b.addVertex(m, p[0], p[1], p[2])
                .setUv(s / (float) SEGMENTS * sharpness + u, vOff + t * 0.6f)
                .setColor(tint[0], tint[1], tint[2], alpha * fade);
    }

    /**
     * Elevation and slice index map to a point on the RADIUS sphere, with y up and yaw 0 along +x.
     */
    private static float[] point(float elevDeg, int s) {
        float a = elevDeg * Mth.DEG_TO_RAD;
        float yaw = s / (float) SEGMENTS * Mth.TWO_PI;
        float c = RADIUS * Mth.cos(a);
        return new float[]{c * Mth.cos(yaw), RADIUS * Mth.sin(a), c * Mth.sin(yaw)};
    }
}
