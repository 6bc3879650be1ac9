package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.lanvetix.wanderers.client.fx.hq.ColumbinaKitHq;
import com.lanvetix.wanderers.client.render.EuthymiaSkyRenderer;
import com.lanvetix.wanderers.client.render.IrisCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Deferred kit effects: draws are queued during the frame and replayed
 * by {@link #flushAll} with the view, projection and fog captured at
 * AFTER_PARTICLES, optionally through the bloom pipeline, with a
 * separate queue for {@link Distortion} displacement.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class LateFx {
    /** Compile-time switch for the bloom tier. */
    public static final boolean BLOOM = true;

    private LateFx() {}

    /** Bloom is actually in play this frame. */
    public static boolean bloomActive() {
        // Bloom also needs deferral, so it never runs without a shader pack.
        return BLOOM && !FxBloom.devOff && FxBloom.ready() && deferring();
    }

    /** Kit draws are deferred while a shader pack is in use, outside
     *  its shadow pass and outside GUI renders. */
    public static boolean deferring() {
        return IrisCompat.isShaderPackInUse()
                && !IrisCompat.isRenderingShadowPass()
                && !inGui();
    }

    /** An orthographic projection means a GUI render. */
    public static boolean inGui() {
        // A perspective projection has m33 = 0, while an orthographic one has m33 = 1.
        return RenderSystem.getProjectionMatrix().m33() == 1.0f;
    }

    /** True during a shader pack's shadow pass, where kit effects are skipped. */
    public static boolean skipShadow() {
        return IrisCompat.isRenderingShadowPass() && IrisCompat.isShaderPackInUse();
    }

    // ---- Additive segment detection.
    private static final Map<RenderType, Boolean> ADDITIVE = new WeakHashMap<>();

    private static boolean isAdditive(RenderType type) {
        // Classified once per render type by its name. The weak keys let discarded types be
        // collected.
        return ADDITIVE.computeIfAbsent(type, t -> t.toString().contains("wanderers_fx_additive"));
    }

    /** Backdrop and world kit queues. */
    private static final Queue BACKDROP = new Queue();
    private static final Queue WORLD = new Queue();
    /** Mirror of glowing WORLD segments (see {@link #glow}). */
    private static final Queue GLOW = new Queue();
    /** Gain for the next opened WORLD segments, 0 when disarmed. */
    private static float glowGain;
    /** Segments opened while set draw without fog (see {@link #fogless(boolean)}). */
    private static boolean fogless;

    /** Segments opened from now until the next flush draw without fog. */
    public static void fogless(boolean on) { fogless = on; }

    /** Arm glow mirroring for the following WORLD segments: they are
     *  also written to the GLOW queue and drawn tinted by {@code gain}
     *  into the bloom glow target. Only armed while bloom is active;
     *  {@code <= 0} disarms. */
    public static void glow(float gain) {
        // Without active bloom the gain is forced to 0, so nothing is mirrored into GLOW.
        glowGain = gain > 0f && bloomActive() ? gain : 0f;
    }

    /** The distortion displacement queue, replayed through
     *  {@link Distortion} each flush. */
    private static final Queue DISTORT = new Queue();

    public static MultiBufferSource.BufferSource distortSource() {
        return DISTORT;
    }

    @Nullable private static Matrix4f view;
    @Nullable private static Matrix4f proj;

    public static MultiBufferSource.BufferSource source(boolean backdrop) {
        return backdrop ? BACKDROP : WORLD;
    }

    /** Inverse of the captured view while the backdrop queue draws;
     *  identity otherwise. */
    private static final Matrix4f EYE_TO_WORLD = new Matrix4f();

    public static Matrix4f eyeToWorld() { return EYE_TO_WORLD; }

    private static float fogStart;
    private static float fogEnd;
    private static float[] fogColor = new float[]{0f, 0f, 0f, 0f};
    private static FogShape fogShape = FogShape.SPHERE;

    /** Capture the view, projection and fog state at AFTER_PARTICLES
     *  for the later replay. */
    @SubscribeEvent
    static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Copies are taken so that later changes to the live matrices and the fog colour array do
        // not reach the replay.
        view = new Matrix4f(RenderSystem.getModelViewMatrix());
        proj = new Matrix4f(event.getProjectionMatrix());
        LateFx.fogStart = RenderSystem.getShaderFogStart();
        LateFx.fogEnd   = RenderSystem.getShaderFogEnd();
        LateFx.fogColor = RenderSystem.getShaderFogColor().clone();
        LateFx.fogShape = RenderSystem.getShaderFogShape();
    }

    /** After every AFTER_PARTICLES listener has queued its draws, the frame replays them. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onRenderLevelEnd(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) flushAll();
    }

    /** Replay the queued draws with the captured state and restore the
     *  previous state afterwards. No-op when empty; without a capture
     *  the queues are discarded. */
    public static void flushAll() {
        // A world-hiding kit under a shader pack gets a plain sky backdrop.
        if (deferring() && ColumbinaKitHq.hidesWorld()) FxBloom.drawSky(0.015f, 0.03f, 0.09f);
        // GLOW is only filled through WORLD, so an empty WORLD implies an empty GLOW.
        if (BACKDROP.empty() && WORLD.empty() && DISTORT.empty()) return;
        // Without a capture the queues are still built and closed so that their buffers are
        // released.
        if (view == null || proj == null) { BACKDROP.discard(); WORLD.discard(); GLOW.discard(); DISTORT.discard(); return; }
        boolean bloom = FxBloom.ready() && !FxBloom.devOff;
        // The current fog is saved here and restored in the finally block.
        float fs = RenderSystem.getShaderFogStart();
        float fe = RenderSystem.getShaderFogEnd();
        float[] fc = RenderSystem.getShaderFogColor().clone();
        FogShape fsh = RenderSystem.getShaderFogShape();
        RenderSystem.setShaderFogStart(LateFx.fogStart);
        RenderSystem.setShaderFogEnd(LateFx.fogEnd);
        RenderSystem.setShaderFogColor(LateFx.fogColor[0], LateFx.fogColor[1], LateFx.fogColor[2], LateFx.fogColor[3]);
        RenderSystem.setShaderFogShape(LateFx.fogShape);
        Lighting.setupLevel();
        Minecraft mc = Minecraft.getInstance();
        Matrix4f priorProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting priorSorting = RenderSystem.getVertexSorting();
        // The replay is in view space with the camera at the origin, so translucent draws sort by
        // distance to the origin.
        RenderSystem.setProjectionMatrix(proj, VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4fStack ms = RenderSystem.getModelViewStack();
        ms.pushMatrix();
        try {
            if (deferring()) {
                mc.getMainRenderTarget().bindWrite(true);
                // The sky takes the view as an argument and is drawn under an identity model-view.
                ms.identity();
                RenderSystem.applyModelViewMatrix();
                EuthymiaSkyRenderer.renderAfterPack(view);
                ms.set(view);
                RenderSystem.applyModelViewMatrix();
                EuthymiaWindFx.renderAfterPack();
            }
            // Distortion is replayed before the bloom target is bound and before the kit draws.
            // When distortion is inactive its queue is freed unused.
            if (!DISTORT.empty()) {
                ms.set(view);
                RenderSystem.applyModelViewMatrix();
                if (Distortion.active()) {
                    Distortion.begin();
                    DISTORT.drawAll(false);
                    Distortion.finish();
                } else DISTORT.discard();
            }
            if (bloom) FxBloom.begin();
            else mc.getMainRenderTarget().bindWrite(true);
            if (!BACKDROP.empty()) {
                // Backdrop draws use an identity view and push the fog out of reach.
                float hfs = RenderSystem.getShaderFogStart();
                // A fog start of Float.MAX_VALUE means backdrop geometry is never fogged.
                RenderSystem.setShaderFogStart(Float.MAX_VALUE);
                ms.set(new Matrix4f());
                RenderSystem.applyModelViewMatrix();
                try {
                    // Backdrop vertices are in eye space; eyeToWorld() lets them map back to world
                    // space during this draw only. The nested finally blocks reset it to identity
                    // and restore the fog start even if a draw throws.
                    EYE_TO_WORLD.set(view).invert();
                    try {
                        BACKDROP.drawAll(bloom);
                    } finally {
                        EYE_TO_WORLD.identity();
                    }
                } finally {
                    RenderSystem.setShaderFogStart(hfs);
                }
            }
            // WORLD content draws in view space.
            ms.set(view);
            RenderSystem.applyModelViewMatrix();
            WORLD.drawAll(bloom);
            // Glow mirrors go into the bloom glow target.
            if (bloom && !GLOW.empty()) {
                FxBloom.beginGlow();
                GLOW.drawAll(true);
                FxBloom.endGlow();
            } else GLOW.discard();
            if (bloom) FxBloom.finish();
        } finally {
            ms.popMatrix();
            // Fog-less mode also lasts only until the end of this flush.
            glowGain = 0f;  // arming lasts one flush
            fogless = false;
            RenderSystem.setShaderFogStart(fs);
            RenderSystem.setShaderFogEnd(fe);
            RenderSystem.setShaderFogColor(fc[0], fc[1], fc[2], fc[3]);
            RenderSystem.setShaderFogShape(fsh);
            // Uploads the restored top of the model-view stack.
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(priorProj, priorSorting);
            mc.getMainRenderTarget().bindWrite(true);
        }
    }

    /** A buffer source that keeps each segment in its own builder until
     *  the flush; consecutive requests with the same type, glow gain and
     *  fog mode share a segment. */
    private static final class Queue extends MultiBufferSource.BufferSource {
        private record Segment(RenderType type, BufferBuilder builder, VertexConsumer out,
                               float gain, boolean noFog) {}
        private final List<Segment> segments = new ArrayList<>();
        // Byte buffers kept and reused across frames, one per segment index.
        private final List<ByteBufferBuilder> pool = new ArrayList<>();

        Queue() { super(new ByteBufferBuilder(256), new LinkedHashMap<>()); }

        boolean empty() { return segments.isEmpty(); }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Only WORLD and GLOW segments carry a glow gain.
            float g = this == WORLD || this == GLOW ? glowGain : 0f;
            if (!segments.isEmpty()) {
                Segment last = segments.get(segments.size() - 1);
                // Only the last segment is reused, which keeps draw order intact: the requests A,
                // B, A make three segments.
                if (last.type == type && last.gain == g && last.noFog == fogless) return last.out;
            }
            int idx = segments.size();
            // The pool grows to the largest segment count seen so far; buffer idx serves segment
            // idx on every frame.
            if (pool.size() <= idx) pool.add(new ByteBufferBuilder(65536));
            BufferBuilder builder = new BufferBuilder(pool.get(idx), type.mode(), type.format());
            // Glowing WORLD segments also write into a GLOW segment.
            VertexConsumer out = builder;
            if (this == WORLD && g > 0f)
                out = VertexMultiConsumer.create(builder, GLOW.getBuffer(type));
            segments.add(new Segment(type, builder, out, g, fogless));
            return out;
        }

        // Batches only end in drawAll/discard.
        public void endLastBatch() {}
        /**
         * The no-op overrides stop callers that end batches from drawing before the flush.
         */
        @Override public void endBatch() {}
        @Override public void endBatch(RenderType type) {}

        /** Draw in segment order. With {@code layer}, additive types blend
         *  purely additively; GLOW segments are tinted by their gain. */
        void drawAll(boolean layer) {
            try {
                for (Segment s : segments) {
                    MeshData mesh = s.builder.build();
                    // A segment that received no vertices yields null and is skipped.
                    if (mesh == null) continue;
                    if (s.type.sortOnUpload()) mesh.sortQuads(sharedBuffer, RenderSystem.getVertexSorting());
                    s.type.setupRenderState();
                    // This is set after setupRenderState so that it overrides the type's own
                    // blend. Colour is added (ONE, ONE), while destination alpha is kept (ZERO,
                    // ONE).
                    if (layer && isAdditive(s.type))
                        RenderSystem.blendFuncSeparate(
                            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE,
                            GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
                    boolean tinted = this == GLOW && s.gain > 0f;
                    if (tinted) {
                        float g = s.gain;
                        // The glow colour is scaled by the gain, so a gain of 0.5 halves it. The
                        // colour is reset to white after the draw.
                        RenderSystem.setShaderColor(g, g, g, 1f);
                    }
                    boolean openFog = s.noFog;
                    float fs = RenderSystem.getShaderFogStart();
                    float fe = RenderSystem.getShaderFogEnd();
                    if (openFog) {
                        // Moving fog start and end far beyond any distance disables fog for this
                        // segment only.
                        RenderSystem.setShaderFogStart(1e30f);
                        RenderSystem.setShaderFogEnd(2e30f);
                    }
                    BufferUploader.drawWithShader(mesh);
                    if (openFog) {
                        RenderSystem.setShaderFogStart(fs);
                        RenderSystem.setShaderFogEnd(fe);
                    }
                    if (tinted) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                    s.type.clearRenderState();
                }
            } finally {
                // Clearing in finally means a segment that threw is never replayed.
                segments.clear();
            }
        }

        /** Build and free every segment without drawing. */
        void discard() {
            for (Segment s : segments) {
                // Each builder is built so that its pooled buffer can be reused; the mesh is
                // closed immediately.
                MeshData mesh = s.builder.build();
                if (mesh != null) mesh.close();
            }
            segments.clear();
        }
    }
}
