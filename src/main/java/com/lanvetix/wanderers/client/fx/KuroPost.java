/*
 * Applies a fullscreen grading shader over each finished frame while a tracked entity's cinematic
 * plays. begin() records the entity, a start game time and keyframe tracks, and the end of the
 * window. On every rendered frame, onRenderFrame checks that window and copies the main colour
 * buffer into a private texture. It then samples each named track at the current tick through
 * value(), loads the results into uniforms, and draws one quad back onto the main target. The
 * shader instance arrives through a mod-bus registration callback, and /wpost commands switch the
 * black-and-white term and the cinematic-ultimates setting.
 */
package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.lanvetix.wanderers.client.WanderersSettings;
import com.lanvetix.wanderers.client.cinema.CinemaPlayer;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Fullscreen grade pass over the finished frame, driven by keyframed
 * tracks that follow an entity while its cinematic plays. Toggled via
 * /wpost.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class KuroPost {
    /**
     * Stays null until the registration callback runs, and the frame pass is skipped while it is
     * null.
     */
    @Nullable private static ShaderInstance shader;

    private KuroPost() {}

    @EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    static final class Shaders {
        @SubscribeEvent
        static void onRegisterShaders(RegisterShadersEvent event)
                throws IOException {
            // The callback stores the loaded instance, so the shader is reassigned whenever
            // shaders are registered again.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("wanderers",
                                    "kuro_post"), DefaultVertexFormat.POSITION),
                    instance -> shader = instance);
        }
    }

    /**
     * A value of -1 means no grade is active; begin() sets it and onRenderFrame puts it back to -1
     * once the window ends.
     */
    private static int entityId = -1;
    private static long startTick;
    /**
     * Each track is a list of keys, each [tick, value] with an optional third step flag, and
     * value() expects them in ascending tick order.
     */
    private static Map<String, float[][]> tracks;
    private static float endTick;

    /** Start the grade following its entity from the current game time. */
    public static void begin(Entity who, @Nullable Map<String, float[][]> keys) {
        // A null or empty map returns early, so any grade already running keeps its entity and
        // tracks.
        if (keys == null || keys.isEmpty()) return;
        entityId = who.getId();
        startTick = who.level().getGameTime();
        tracks = keys;
        float end = 0;
        // Every track needs at least one key, and its last key gives its end; tracks ending at 30
        // and 45 give endTick 55.
        for (float[][] t : keys.values()) end = Math.max(end, t[t.length - 1][0]);
        endTick = end + 10;
    }

    /**
     * Clamps to the first value before the first key and to the last value after the last key, and
     * interpolates linearly in between; for keys [0,0] and [10,1], tick 4 yields 0.4. A missing or
     * empty track returns the caller's fallback.
     */
    private static float value(String track, float tick, float fallback) {
        float[][] t = tracks.get(track);
        if (t == null || t.length == 0) return fallback;
        if (tick <= t[0][0]) return t[0][1];
        for (int i = 1; i < t.length; i++) {
            if (tick < t[i][0]) {
                // A third key value above 0.5 holds the step constant.
                if (t[i - 1].length > 2 && t[i - 1][2] > 0.5f) return t[i - 1][1];
                float u = (tick - t[i - 1][0])
                        / Math.max(1e-4f, t[i][0] - t[i - 1][0]);
                return t[i - 1][1] + (t[i][1] - t[i - 1][1]) * u;
            }
        }
        return t[t.length - 1][1];
    }

    /**
     * The cached size of the main target, plus the copy texture and framebuffer; -1 means they are
     * not created yet.
     */
    private static int width = -1;
    private static int height = -1;
    private static int copyTex = -1;
    private static int copyFbo = -1;

    // Set by /wpost bw
    private static boolean noBw;

    @SubscribeEvent
    static void onClientCommands(RegisterClientCommandsEvent event) {
        // Registers /wpost bw on|off and /wpost cine on|off, and each branch returns 1 after
        // setting its flag.
        event.getDispatcher().register(
                Commands.literal("wpost")
                        .then(Commands.literal("bw")
                                .then(Commands.literal("off").executes(c -> {
                                    noBw = true;
                                    return 1;
                                }))
                                .then(Commands.literal("on").executes(c -> {
                                    noBw = false;
                                    return 1;
                                })))
                        .then(Commands.literal("cine")
                                .then(Commands.literal("off").executes(c -> {
                                    WanderersSettings.setCinematicUltimates(false);
                                    return 1;
                                }))
                                .then(Commands.literal("on").executes(c -> {
                                    WanderersSettings.setCinematicUltimates(true);
                                    return 1;
                                })))
        );
    }

    @SubscribeEvent
    static void onRenderFrame(RenderFrameEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing runs until begin() has been called, a level is loaded and the shader is ready.
        if (entityId < 0 || tracks == null || mc.level == null || shader == null) return;
        Entity who = mc.level.getEntity(entityId);
        // Counts whole ticks since begin() plus the partial tick; with startTick 100, game time
        // 105 and a partial of 0.25, tick is 5.25.
        float tick = (mc.level.getGameTime() - startTick)
                + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // A missing entity, a tick past the end or a negative tick ends the grade for good.
        if (who == null || tick > endTick || tick < 0) {
            entityId = -1;
            return;
        }
        // When the entity is not playing, the frame is skipped but the state is kept, so the grade
        // can return later in the window.
        if (!CinemaPlayer.playing(who)) return;

        // The frame, copied aside and sampled with its depth.
        mc.renderBuffers().bufferSource().endBatch();
        RenderTarget main = mc.getMainRenderTarget();
        // The copy target has to match the main target's current size before the blit.
        ensure(main);
        GlStateManager._glBindFramebuffer(36008 /* GL_READ_FRAMEBUFFER */, main.frameBufferId);
        GlStateManager._glBindFramebuffer(36009 /* GL_DRAW_FRAMEBUFFER */, copyFbo);
        // Only colour is copied; depth is sampled straight from the main target's depth texture.
        GlStateManager._glBlitFrameBuffer(0, 0, width, height, 0, 0, width, height,
                16384 /* GL_COLOR_BUFFER_BIT */, 9728 /* GL_NEAREST */);
        // The blit left the copy framebuffer bound for drawing, so the main target is bound again
        // to receive the quad.
        main.bindWrite(true);

        // The quad replaces each pixel outright, with no depth test, no depth writes and no
        // blending.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        ShaderInstance s = shader;
        try {
            s.setSampler("SceneSampler", copyTex);
            s.setSampler("DepthSampler", main.getDepthTextureId());
            s.safeGetUniform("ScreenSize").set(width, height);
            // Converts ticks to seconds at 20 ticks per second.
            s.safeGetUniform("Time").set(tick / 20f);
            s.safeGetUniform("Tint").set(value("Tint.R", tick, 1),
                    value("Tint.G", tick, 1), value("Tint.B", tick, 1));
            s.safeGetUniform("RadialIntensity").set(value("RadialIntensity", tick, 0));
            s.safeGetUniform("RadialRadius").set(value("RadialRadius", tick, 0));
            s.safeGetUniform("RadialHardness").set(value("RadialHardness", tick, 0));
            // The Y value is uploaded as 1 - y, so a key of 0.2 reaches the shader as 0.8; VigPos
            // does the same.
            s.safeGetUniform("RadialCenter").set(
                    value("RadialCenter.X", tick, 0.5f),
                    1 - value("RadialCenter.Y", tick, 0.5f));
            s.safeGetUniform("VigIntensity").set(value("VigIntensity", tick, 0));
            s.safeGetUniform("VigScale").set(value("VigXScale", tick, 1),
                    value("VigYScale", tick, 1));
            s.safeGetUniform("VigPos").set(value("VigXPos", tick, 0.5f),
                    1 - value("VigYPos", tick, 0.5f));
            // When noBw is set, this uniform is 0 whatever the track holds.
            s.safeGetUniform("UseBW").set(noBw ? 0 : value("UseBlackWhile", tick, 0));
            s.safeGetUniform("UseSpeedLineType").set(value("UseSpeedLineType", tick, 1));
            s.safeGetUniform("SphereMaskRadius").set(value("SphereMaskRadius", tick, 1));
            s.safeGetUniform("SphereMaskHardness").set(value("SphereMaskHardness", tick, 0));
            s.safeGetUniform("GlobalOffsetIntensity").set(value("GlobalOffsetIntensity", tick, 2));
            s.safeGetUniform("OffsetIntensity1").set(value("OffsetIntensity1", tick, -0.02f));
            s.safeGetUniform("OffsetIntensity2").set(value("OffsetIntensity2", tick, -0.02f));
            s.safeGetUniform("UseReverseOffset").set(value("UseReverseOffset", tick, 1));
            s.safeGetUniform("ReverseOffsetPower").set(value("ReverseOffsetPower", tick, 2));
            s.safeGetUniform("ReverseOffsetIntensity").set(value("ReverseOffsetIntensity", tick, 5));
            s.safeGetUniform("Contrast").set(value("Contrast", tick, 2.5f));
            s.safeGetUniform("Reverse").set(value("Reverse", tick, 0));
            s.safeGetUniform("ThMin").set(value("ThresholdValue_Min", tick, 0.5f));
            s.safeGetUniform("ThMax").set(value("ThresholdValue_Max", tick, 0.8f));
            // Each component has its own fallback, so a track can override one component and leave
            // the rest alone.
            s.safeGetUniform("BaseUV").set(value("BaseUV.R", tick, -0.5f),
                    value("BaseUV.G", tick, -0.5f), value("BaseUV.B", tick, 80),
                    value("BaseUV.A", tick, 0.5f));
            s.safeGetUniform("LineUV").set(value("LineUV.R", tick, 0),
                    value("LineUV.G", tick, 0), value("LineUV.B", tick, 0),
                    value("LineUV.A", tick, 0));
            s.safeGetUniform("BlackColor").set(value("BlackColor.R", tick, 0),
                    value("BlackColor.G", tick, 0), value("BlackColor.B", tick, 0));
            s.safeGetUniform("WhiteColor").set(value("WhiteColor.R", tick, 1),
                    value("WhiteColor.G", tick, 1), value("WhiteColor.B", tick, 1));
            s.safeGetUniform("EdgeOverall").set(value("OverAll", tick, 0));
            s.safeGetUniform("Desaturation").set(value("Desaturation", tick, 1));
            s.safeGetUniform("EdgeStrength").set(value("EdgeStrenth", tick, 1));
            s.safeGetUniform("NormalEdgeMin").set(value("NormalEdgeMin", tick, 0.4f));
            s.safeGetUniform("NormalEdgeMax").set(value("NormalEdgeMax", tick, 3.3f));
            s.safeGetUniform("NormalEdgeIntensity").set(value("NormalEdgeIntensity", tick, 1));
            s.safeGetUniform("EdgeTint").set(value("EdgeTint.R", tick, 1),
                    value("EdgeTint.G", tick, 1), value("EdgeTint.B", tick, 1));
            s.safeGetUniform("HaloA").set(value("HaloA", tick, 0));
            s.safeGetUniform("HaloB").set(value("HaloB", tick, 0));
            // Unlike the other uniforms, this one is fixed and not read from any track.
            s.safeGetUniform("HaloPos").set(0.445f, 0.34500003f);
            // FxBloom.quad draws the pass with the shader set up above.
            FxBloom.quad(s);
        } finally {
            // Runs even if a uniform or the draw throws, so later rendering gets depth testing,
            // depth writes and the main target back.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            main.bindWrite(true);
        }
    }

    /**
     * Does nothing while the size is unchanged and a copy framebuffer exists. After a resize, for
     * example from 1920x1080 to 1280x720, it deletes the old pair and builds a new one at the new
     * size.
     */
    private static void ensure(RenderTarget main) {
        if (main.width == width && main.height == height && copyFbo >= 0) return;
        if (copyFbo >= 0) {
            GlStateManager._glDeleteFramebuffers(copyFbo);
            GlStateManager._deleteTexture(copyTex);
        }
        width = main.width;
        height = main.height;
        // The texture comes from FxBloom.floatTexture, and the framebuffer is built around it.
        copyTex = FxBloom.floatTexture(width, height);
        copyFbo = FxBloom.framebuffer(copyTex);
    }
}
