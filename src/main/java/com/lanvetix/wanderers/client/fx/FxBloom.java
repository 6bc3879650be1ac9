/*
 * A caller brackets each frame with begin and finish. begin sizes the targets and binds the FX
 * target for drawing. beginGlow and endGlow switch to the glow target and back. finish turns both
 * into bloom on the main target. All GL ids, sizes and loaded shaders live in shared static
 * fields. ensure, reached only through begin, rebuilds every target when the main target's size
 * changes. quad and drawSky also serve callers needing a full-screen pass. A counter can sample
 * brightness statistics from the FX target and report them in the player's chat.
 */
package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Bloom for the FX pass: a screen-res floating-point colour buffer (plus a glow buffer), a
 * downsample mip chain with a soft-knee threshold prefilter on the first level, an additive
 * upsample back through the chain, and a composite back into the main target. Everything is
 * allocated lazily on the first FX frame and re-allocated on resize.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FxBloom {
    /**
     * Brightness cutoff handed to the prefilter. measure also ranks its sampled frames by how many
     * pixels exceed it.
     */
    static final float THRESHOLD = 0.9f;
    /**
     * Width of the soft transition around THRESHOLD, passed as the Knee uniform.
     */
    static final float KNEE = 0.15f;
    /**
     * Bloom strength, uploaded as the composite shader's Intensity uniform.
     */
    static final float INTENSITY = 0.45f;
    /**
     * Number of half-size mip levels; it sizes the mip arrays and both loops in finish.
     */
    static final int LEVELS = 5;

    /**
     * Assigned by onRegisterShaders. finish uses down, up and composite without null checks, while
     * drawSky returns early when sky is null.
     */
    @Nullable
    private static ShaderInstance down, up, composite, sky;

    public static boolean devOff = false;
    /** Frames left to sample for the bloom statistics line; set above zero to start sampling. */
    public static int statFrames = 0;
    /**
     * Highest count above THRESHOLD seen in the current sampling run. The starting value of -1
     * lets the first sampled frame always replace it.
     */
    private static float statBest = -1;
    @Nullable
    private static String statLine;

    /**
     * Copies the whole FX target back to the CPU as floats, four per pixel. A pixel counts as
     * covered when its alpha or its brightest channel exceeds 0.01. The buffer is freed in finally
     * even if the read fails.
     */
    private static void measure() {
        int n = width * height;
        FloatBuffer buf = MemoryUtil.memAllocFloat(n * 4);
        try {
            // Binding fxFbo makes it the read source for glReadPixels. finish binds a mip target
            // right after this returns.
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fxFbo);
            GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_FLOAT, buf);
            float max = 0f;
            int c05 = 0, c09 = 0, c2 = 0, c4 = 0, cov = 0;
            for (int i = 0; i < n; i++) {
                float r = buf.get(i * 4), g = buf.get(i * 4 + 1), b = buf.get(i * 4 + 2), a = buf.get(i * 4 + 3);
                float m = Math.max(r, Math.max(g, b));
                if (a > 0.01f || m > 0.01f) cov++;
                if (m > max) max = m;
                if (m > 0.5f) c05++;
                if (m > THRESHOLD) c09++;
                if (m > 2f) c2++;
                if (m > 4f) c4++;
            }
            String line = String.format(Locale.ROOT,
                    "bloomstat max=%.2f >0.5=%d >0.9=%d >2=%d >4=%d covered=%d of %d", max, c05, c09, c2, c4, cov, n);
            // Keep the line with the most pixels above the threshold over the sampled frames.
            if (c09 > statBest) {
                statBest = c09;
                statLine = line;
            }
            // statFrames drops on every sampled frame; the message goes out only on the frame that
            // brings it to 0, after which the run's best line and count are cleared.
            if (--statFrames == 0 && statLine != null) {
                LocalPlayer p = Minecraft.getInstance().player;
                if (p != null) p.displayClientMessage(
                        Component.literal(statLine), false);
                statBest = -1;
                statLine = null;
            }
        } finally {
            MemoryUtil.memFree(buf);
        }
    }

    @SubscribeEvent
    static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("wanderers", "fx_bloom_down"), DefaultVertexFormat.POSITION),
                s -> down = s);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("wanderers", "fx_bloom_up"), DefaultVertexFormat.POSITION),
                s -> up = s);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("wanderers", "fx_composite"), DefaultVertexFormat.POSITION),
                s -> composite = s);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("wanderers", "fx_sky"), DefaultVertexFormat.POSITION),
                s -> sky = s);
    }

    /**
     * sky is not part of readiness, since drawSky checks it on its own.
     */
    static boolean ready() {return down != null && up != null && composite != null;}

    /**
     * Size of the FX and glow targets, copied from main by ensure; -1 until the first begin.
     */
    private static int width = -1, height = -1;
    /**
     * GL ids, -1 while unallocated. attachedDepth records the depth texture on fxFbo, so begin
     * reattaches only when main's depth texture id changes.
     */
    private static int fxFbo = -1, fxTex = -1, attachedDepth = -1;
    // Separate glow target, sampled alongside the FX buffer by the first downsample.
    private static int glowFbo = -1, glowTex = -1, glowDepth = -1;
    /**
     * Level 0 is half the screen size, and each later level is half the one before it.
     */
    private static final int[] mipFbo = new int[LEVELS], mipTex = new int[LEVELS];
    private static final int[] mipW = new int[LEVELS], mipH = new int[LEVELS];

    /** Start collecting one frame of FX geometry into the bloom target. */
    static void begin() {
        // Must run each frame before beginGlow, endGlow and finish, because only this method calls
        // ensure. Until it has run, the targets, width and height do not exist.
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        ensure(main);
        // Attach main's depth so FX geometry depth-tests against the level.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fxFbo);
        // fxFbo borrows main's depth texture instead of owning one, so FX draws depth-test against
        // level geometry.
        int depth = main.getDepthTextureId();
        if (depth != attachedDepth) {
            GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth, 0);
            attachedDepth = depth;
        }
        RenderSystem.viewport(0, 0, width, height);
        // Only colour is cleared, so the shared depth survives. Transparent black leaves untouched
        // pixels adding nothing in the composite.
        RenderSystem.clearColor(0f, 0f, 0f, 0f);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.ON_OSX);
        // The glow target is cleared every frame as well.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, glowFbo);
        // Uses the clear colour just set, so the glow target also starts transparent black.
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.ON_OSX);
        // Leaves fxFbo bound, so the caller's following draws land in the FX target.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fxFbo);
    }

    /** Bind the glow target with main's depth attached. */
    static void beginGlow() {
        // Relies on begin having allocated the glow target; glowDepth does for glowFbo what
        // attachedDepth does for fxFbo.
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, glowFbo);
        int depth = main.getDepthTextureId();
        if (depth != glowDepth) {
            GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth, 0);
            glowDepth = depth;
        }
        RenderSystem.viewport(0, 0, width, height);
    }

    /**
     * Returns drawing to the FX target, not to main.
     */
    static void endGlow() { GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fxFbo); }

    /** Run the bloom chain and composite into main. */
    static void finish() {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // Depth is off so the full-screen passes are never rejected by the shared depth.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        try {
            // Sampling reads the FX target before any bloom pass writes anywhere.
            if (statFrames > 0) {
                measure();
            }

            // With blending off, each downsample overwrites its mip target, so last frame's
            // contents never mix in.
            RenderSystem.disableBlend();
            // Prefilter + first downsample in one pass.
            for (int i = 0; i < LEVELS; i++) {
                // Level 0 reads the full-size FX texture, and each later level reads the one above
                // it. TexelSize is that source's texel size, for example 1/1920 by 1/1080 for
                // level 0 on a 1920×1080 screen.
                int srcTex = i == 0 ? fxTex : mipTex[i - 1];
                int sw = i == 0 ? width : mipW[i - 1], sh = i == 0 ? height : mipH[i - 1];
                GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, mipFbo[i]);
                RenderSystem.viewport(0, 0, mipW[i], mipH[i]);
                down.setSampler("DiffuseSampler", srcTex);
                down.setSampler("GlowSampler", glowTex);
                down.safeGetUniform("TexelSize").set(1f / sw, 1f / sh);
                // Prefilter is 1 only for level 0; GlowSampler is bound at every level.
                down.safeGetUniform("Prefilter").set(i == 0 ? 1f : 0f);
                down.safeGetUniform("Threshold").set(THRESHOLD);
                down.safeGetUniform("Knee").set(KNEE);
                quad(down);
            }

            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            // Walks from the smallest level upward: 4 into 3, 3 into 2, down to 1 into 0. With
            // ONE/ONE blending each target keeps its own downsample and gains all smaller levels,
            // so mipTex[0] ends up holding the combined bloom.
            for (int i = LEVELS - 1; i > 0; i--) {
                GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, mipFbo[i - 1]);
                RenderSystem.viewport(0, 0, mipW[i - 1], mipH[i - 1]);
                up.setSampler("DiffuseSampler", mipTex[i]);
                up.safeGetUniform("TexelSize").set(1f / mipW[i], 1f / mipH[i]);
                quad(up);
            }

            // bindWrite(true) also restores the viewport to main's full size for the composite.
            main.bindWrite(true);
            // Premultiplied blend for colour; main's alpha is left untouched.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            // The composite reads the FX colour as drawn together with the bloom accumulated in
            // mipTex[0].
            composite.setSampler("FxSampler", fxTex);
            composite.setSampler("BloomSampler", mipTex[0]);
            composite.safeGetUniform("Intensity").set(INTENSITY);
            quad(composite);
        } finally {
            // Runs even if a pass throws, so depth, cull and blend return to their defaults and
            // later rendering goes to main rather than a mip target.
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            main.bindWrite(true);
        }
    }

    /** Draw the fx_sky shader over main with the given colour, depth-tested (LEQUAL) without depth writes. */
    static void drawSky(float r, float g, float b) {
        // Returns without drawing when fx_sky has not loaded.
        if (sky == null) return;
        Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        RenderSystem.enableDepthTest();
        // LEQUAL passes fragments at or in front of the stored depth. With blending off, the
        // passing pixels take the shader output as is.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        try {
            sky.safeGetUniform("SkyColor").set(r, g, b);
            quad(sky);
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
        }
    }

    /** Draw a full-screen NDC-space quad with the given shader. */
    static void quad(ShaderInstance sh) {
        // Each call builds and uploads one four-vertex batch, counter-clockwise from the
        // bottom-left corner; the callers in this class disable culling first.
        RenderSystem.setShader(() -> sh);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        b.addVertex(-1, -1, 0);
        b.addVertex(1, -1, 0);
        b.addVertex(1, 1, 0);
        b.addVertex(-1, 1, 0);
        BufferUploader.drawWithShader(b.buildOrThrow());
    }

    private static void ensure(RenderTarget main) {
        // Returns when targets exist and main's size is unchanged. Otherwise everything is freed
        // and rebuilt at the new size.
        if (main.width == width && main.height == height && fxFbo >= 0) return;
        release();
        width = main.width;
        height = main.height;
        // Float targets, so values above 1 survive until the threshold.
        fxTex = floatTexture(width, height);
        fxFbo = framebuffer(fxTex);
        // The new framebuffers have no depth attached, so these resets make begin and beginGlow
        // attach main's depth on their next call.
        attachedDepth = -1;
        glowTex = floatTexture(width, height);
        glowFbo = framebuffer(glowTex);
        glowDepth = -1;

        int w = width, h = height;
        for (int i = 0; i < LEVELS; i++) {
            // Example at 1920×1080: 960×540, 480×270, 240×135, 120×67, 60×33. Math.max keeps every
            // level at least 1×1 for tiny windows.
            w = Math.max(1, w / 2);
            h = Math.max(1, h / 2);
            mipW[i] = w;
            mipH[i] = h;
            mipTex[i] = floatTexture(w, h);
            mipFbo[i] = framebuffer(mipTex[i]);
        }
    }

    /**
     * Allocates storage only, with null data, so contents are undefined until cleared or drawn.
     * Texture binding is reset to 0 before returning.
     */
    static int floatTexture(int w, int h) {
        int id = GlStateManager._genTexture();
        GlStateManager._bindTexture(id);
        // Linear filtering lets the bloom shaders sample between texels when reading a level of a
        // different size.
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // Clamping stops samples near the screen edge from wrapping around to the opposite side.
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, w, h, 0, GL11.GL_RGBA, GL11.GL_FLOAT, null);
        GlStateManager._bindTexture(0);
        return id;
    }

    static int framebuffer(int colorTex) {
        // Adds only a colour attachment and leaves the new framebuffer bound. Depth is attached
        // later by begin and beginGlow.
        int fbo = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTex, 0);
        return fbo;
    }

    /**
     * Deletes nothing if nothing was allocated. Only fxFbo and fxTex are reset, because ensure
     * reassigns every other id right after calling this.
     */
    private static void release() {
        if (fxFbo >= 0) {
            GlStateManager._glDeleteFramebuffers(fxFbo);
            GlStateManager._deleteTexture(fxTex);
            GlStateManager._glDeleteFramebuffers(glowFbo);
            GlStateManager._deleteTexture(glowTex);
            for (int i = 0; i < LEVELS; i++) {
                GlStateManager._glDeleteFramebuffers(mipFbo[i]);
                GlStateManager._deleteTexture(mipTex[i]);
            }
        }
        fxFbo = -1;
        fxTex = -1;
    }
}
