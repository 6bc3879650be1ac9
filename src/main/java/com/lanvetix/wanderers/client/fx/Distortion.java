/*
 * Draws screen-space distortion while a shader pack is in use. Two shaders are registered at mod
 * setup, and active() requires both of them to be loaded. type() builds one cached RenderType per
 * Material, which draws distorting geometry additively into colour only. A frame must call begin()
 * first: it sizes the off-screen targets, attaches the main depth texture and clears the capture
 * colour, and callers then draw with those RenderTypes. finish() then copies the main colour, has
 * the apply shader warp that copy by the captured texture, and draws the result back onto the main
 * target.
 */
package com.lanvetix.wanderers.client.fx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lanvetix.wanderers.client.render.IrisCompat;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/**
 * Screen-space distortion. Distorting geometry is drawn into an off-screen target
 * that shares the main depth buffer; that target then warps a copy of the scene
 * back onto the main target. Only active while a shader pack is in use.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class Distortion {

    /** Peak offset passed to the apply shader. */
    static final float STRENGTH = 0.04f;

    /**
     * Filled by the registerShader callbacks and null until then; active() requires both, and
     * finish() dereferences apply, so finish() assumes active() held.
     */
    @Nullable private static ShaderInstance particle;
    @Nullable private static ShaderInstance apply;

    private Distortion() {
    }

    /**
     * The particle shader uses NEW_ENTITY to match the vertex format of the RenderTypes from
     * make(), while the apply shader only needs positions for its full-screen quad. A failed
     * shader load propagates as IOException.
     */
    @SubscribeEvent
    static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("wanderers", "distort_particle"),
                        DefaultVertexFormat.NEW_ENTITY),
                shader -> particle = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("wanderers", "distort_apply"),
                        DefaultVertexFormat.POSITION),
                shader -> apply = shader);
    }

    /**
     * When this is false, type() returns null, so callers skip distortion entirely.
     */
    public static boolean active() {
        return particle != null && apply != null && IrisCompat.isShaderPackInUse();
    }

    // ---- materials ----

    /** Distortion textures read from JSON: a normal map, a mask and an opacity. */
    public static final class Material {

        final ResourceLocation normal;
        final ResourceLocation mask;
        final float opacity;

        private Material(ResourceLocation normal, ResourceLocation mask, float opacity) {
            this.normal = normal;
            this.mask = mask;
            this.opacity = opacity;
        }

        /**
         * Returns null when the normal or mask key is missing or when either texture is not found
         * by the current resource manager. raw turns a JSON string into a ResourceLocation, and
         * opacity defaults to 1 when absent.
         */
        @Nullable
        public static Material parse(JsonObject json, Function<String, ResourceLocation> raw) {
            JsonElement n = json.get("normal");
            JsonElement m = json.get("mask");
            if (n == null || m == null) {
                return null;
            }
            ResourceLocation normal = present(raw.apply(n.getAsString()));
            ResourceLocation mask = present(raw.apply(m.getAsString()));
            if (normal == null || mask == null) {
                return null;
            }
            JsonElement opacity = json.get("opacity");
            return new Material(normal, mask, opacity != null ? opacity.getAsFloat() : 1f);
        }

        /**
         * Needs the client resource manager, so it can only run once resources are loaded.
         */
        @Nullable
        private static ResourceLocation present(ResourceLocation file) {
            return Minecraft.getInstance().getResourceManager().getResource(file).isPresent() ? file : null;
        }
    }

    /**
     * Material does not override equals or hashCode, so keys match by identity and two Materials
     * parsed from the same JSON get separate RenderTypes. Weak keys let an entry go once its
     * Material is unreachable, which is why make() avoids capturing the Material.
     */
    private static final Map<Material, RenderType> TYPES = new WeakHashMap<>();

    /** The cached RenderType for a set of parts, or null when distortion is inactive. */
    @Nullable
    public static RenderType type(Material m) {
        if (!active()) {
            return null;
        }
        return TYPES.computeIfAbsent(m, Types::make);
    }

    /**
     * Subclassing RenderType gives access to its protected shard classes and constants such as
     * ADDITIVE_TRANSPARENCY.
     */
    private static final class Types extends RenderType {

        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
                      boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, buffer, crumbling, sort, setup, clear);
        }

        /**
         * Builds an unsorted QUADS type with a 1536-byte buffer. The shader supplier reads
         * particle at draw time, so a re-registered instance is picked up. Normal and mask are
         * added to the multi-texture state in that order. The texturing setup pushes Opacity just
         * before drawing and has a no-op clear.
         */
        static RenderType make(Material m) {
            // Copied so the type holds no reference to its Material key.
            float opacity = m.opacity;
            return RenderType.create("wanderers_distort", DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS, 1536, false, false,
                    RenderType.CompositeState.builder()
                            .setShaderState(new ShaderStateShard(() -> particle))
                            .setTextureState(MultiTextureStateShard.builder()
                                    .add(m.normal, false, false)
                                    .add(m.mask, false, false)
                                    .build())
                            .setTexturingState(new TexturingStateShard("wanderers_distort_uniforms", () -> {
                                // Reads the field once so the null check and the set act on the
                                // same instance.
                                ShaderInstance shader = particle;
                                if (shader != null) {
                                    shader.safeGetUniform("Opacity").set(opacity);
                                }
                            }, () -> {
                            }))
                            // Depth-tested against the scene, but writes colour only.
                            .setTransparencyState(ADDITIVE_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false));
        }
    }

    // ---- capture ----

    private static int width = -1;
    /**
     * -1 means nothing is allocated yet; ensure() replaces these on the first begin() and on every
     * resize.
     */
    private static int height = -1;
    private static int fbo = -1;
    private static int tex = -1;
    /**
     * Id of the main depth texture currently bound to fbo. It is reset to -1 when the targets are
     * rebuilt so begin() re-attaches depth to the new framebuffer.
     */
    private static int attachedDepth = -1;
    private static int copyFbo = -1;
    private static int copyTex = -1;

    /** Clears the capture target and routes subsequent draws into it. */
    static void begin() {
        // Leaves fbo bound, so distortion geometry drawn afterwards is depth-tested against the
        // scene's own depth but lands in tex.
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        ensure(main);
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
        int depth = main.getDepthTextureId();
        // The main target can swap its depth texture, for example on resize, so the attachment is
        // compared and refreshed here.
        if (depth != attachedDepth) {
            GlStateManager._glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT,
                    GL11C.GL_TEXTURE_2D, depth, 0);
            attachedDepth = depth;
        }
        RenderSystem.viewport(0, 0, width, height);
        RenderSystem.clearColor(0f, 0f, 0f, 0f);
        // Only colour is cleared, because the depth attachment is the main scene depth and
        // clearing it would erase the scene's depth.
        RenderSystem.clear(GL11C.GL_COLOR_BUFFER_BIT, Minecraft.ON_OSX);
    }

    /** Copies the main colour buffer to a scratch target, then warps that copy onto the main target. */
    static void finish() {
        // The scene is blitted into copyTex first so that the apply pass can sample the scene
        // while writing onto the main target.
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, copyFbo);
        // Uses the cached size, so it relies on begin() having run ensure() for the current main
        // target size.
        GlStateManager._glBlitFrameBuffer(0, 0, width, height, 0, 0, width, height, GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_NEAREST);

        // Depth test, depth writes and blending are off, so the quad replaces main colour
        // outright. The finally block restores depth state and rebinds main even if drawing
        // throws.
        main.bindWrite(true);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        try {
            apply.setSampler("SceneSampler", copyTex);
            apply.setSampler("DistortSampler", tex);
            apply.safeGetUniform("Strength").set(STRENGTH);
            FxBloom.quad(apply);
        } finally {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            main.bindWrite(true);
        }
    }

    /**
     * Recreates both targets when the size changes or on first use. For example, going from
     * 1920x1080 to 1280x720 deletes all four objects and allocates two new float textures and
     * framebuffers at 1280x720.
     */
    private static void ensure(RenderTarget main) {
        if (main.width == width && main.height == height && fbo >= 0) {
            return;
        }
        if (fbo >= 0) {
            GlStateManager._glDeleteFramebuffers(fbo);
            GlStateManager._deleteTexture(tex);
            GlStateManager._glDeleteFramebuffers(copyFbo);
            GlStateManager._deleteTexture(copyTex);
        }
        width = main.width;
        height = main.height;
        tex = FxBloom.floatTexture(width, height);
        fbo = FxBloom.framebuffer(tex);
        copyTex = FxBloom.floatTexture(width, height);
        copyFbo = FxBloom.framebuffer(copyTex);
        attachedDepth = -1;
    }
}
