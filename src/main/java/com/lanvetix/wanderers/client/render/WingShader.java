/*
 * Registers the wing_dissolve core shader through RegisterShadersEvent and keeps the loaded
 * instance in a static field. Callers push the dissolve value, time and hit colour through
 * state(). Those values are copied into the shader uniforms whenever a render type from feathers()
 * or glow() is set up, so state() has to run before those buffers are drawn. Both render types
 * reach the shader through one shared supplier, and active() reports whether it is loaded and an
 * Iris shader pack is in use.
 */
package com.lanvetix.wanderers.client.render;

import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Render types for the HQ wings drawn with the wing_dissolve core shader: a translucent
 * feather layer and an additive glow layer, both fed the same dissolve uniforms.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class WingShader extends RenderType {
    /**
     * Null until the registration callback assigns it, so active() stays false and applyUniforms
     * does nothing until then.
     */
    @org.jetbrains.annotations.Nullable private static net.minecraft.client.renderer.ShaderInstance shader;
    /**
     * One set of values serves both layers, so whatever the last state() call stored is used by
     * feathers and glow alike.
     */
    private static float dissolve, time, hitR, hitG, hitB;

    @SubscribeEvent
    static void onRegisterShaders(net.neoforged.neoforge.client.event.RegisterShadersEvent event)
            throws java.io.IOException {
        // A failed shader load throws IOException out of this handler, and the field is then never
        // assigned. The NEW_ENTITY format has to match the format of the two render types below.
        event.registerShader(new net.minecraft.client.renderer.ShaderInstance(
                event.getResourceProvider(),
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("wanderers", "wing_dissolve"),
                com.mojang.blaze3d.vertex.DefaultVertexFormat.NEW_ENTITY), s -> shader = s);
    }

    /** True when the dissolve shader is loaded and an Iris shader pack is in use. */
    public static boolean active() {
        // Both checks are needed, so this returns false before registration even if a shader pack
        // is active.
        return shader != null && IrisCompat.isShaderPackInUse();
    }

    /** Stores the values the dissolve uniforms are set from. */
    public static void state(float dissolveValue, float dampedTime, float[] hit) {
        // Only the values are copied, not the arrays. hit needs at least three elements, or
        // indexing throws.
        WingShader.dissolve = dissolveValue;
        WingShader.time = dampedTime;
        WingShader.hitR = hit[0];
        WingShader.hitG = hit[1];
        WingShader.hitB = hit[2];
    }


    /** Maps a 0..1 direction to a 12-bit value (0..4095), clamped. */
    public static int packDir(float d) {
        // For example, 0.5 gives round(2047.5) = 2048, -0.2 gives -819 and is clamped to 0, and
        // 1.3 gives 5324 and is clamped to 4095.
        int v = Math.round(d * 4095f);
        return Math.max(0, Math.min(4095, v));
    }

    /**
     * amp is fixed per render type: 0 for feathers and 1 for glow.
     */
    private static void applyUniforms(float amp) {
        var s = shader;
        if (s == null) return;
        // Packs the dissolve value in x and the damped time in w, with two fixed constants in
        // between.
        s.safeGetUniform("Dissolve").set(dissolve, 0.0270f, 0.5f, time);
        // A = 1 for the additive layer, 0 for the feathers.
        s.safeGetUniform("EdgeColor").set(1.40f, 1.68f, 1.92f, amp);
        // RGB = hit tint.
        s.safeGetUniform("HitColor").set(hitR, hitG, hitB, 6.0f);
    }

    /** Shader state shared by both layers. */
    private static final net.minecraft.client.renderer.RenderStateShard.ShaderStateShard
            SHADER = new net.minecraft.client.renderer.RenderStateShard.ShaderStateShard(
                    () -> shader);

    /**
     * Setup re-sends the uniforms each time the render type is bound, so both layers pick up the
     * latest state(). Clear does nothing, so the values remain until the next setup overwrites
     * them.
     */
    private static net.minecraft.client.renderer.RenderStateShard.TexturingStateShard uniforms(float amp) {
        return new net.minecraft.client.renderer.RenderStateShard.TexturingStateShard(
                "wanderers_wing_dissolve", () -> applyUniforms(amp), () -> {});
    }

    /**
     * Memoized per texture, so each location always maps to the same RenderType instance.
     * Translucent feathers write colour and depth, draw both faces because culling is off, and are
     * sorted on upload.
     */
    private static final java.util.function.Function<net.minecraft.resources.ResourceLocation,
            net.minecraft.client.renderer.RenderType> FEATHERS = net.minecraft.Util.memoize(tex ->
            net.minecraft.client.renderer.RenderType.create("wanderers_wing_dissolve",
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.NEW_ENTITY,
                    com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 1536, true, true,
                    net.minecraft.client.renderer.RenderType.CompositeState.builder()
                            .setShaderState(SHADER)
                            .setTextureState(new net.minecraft.client.renderer.RenderStateShard.TextureStateShard(
                                    tex, false, false))
                            .setTexturingState(uniforms(0f))
                            .setTransparencyState(
                                    net.minecraft.client.renderer.RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                            .setCullState(net.minecraft.client.renderer.RenderStateShard.NO_CULL)
                            .setDepthTestState(net.minecraft.client.renderer.RenderStateShard.LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(net.minecraft.client.renderer.RenderStateShard.COLOR_DEPTH_WRITE)
                            .createCompositeState(false)));

    /**
     * The additive glow writes colour only, so it never occludes the feathers behind it. It is not
     * sorted and uses the same shader and texture handling as the feathers.
     */
    private static final java.util.function.Function<net.minecraft.resources.ResourceLocation,
            net.minecraft.client.renderer.RenderType> GLOW = net.minecraft.Util.memoize(tex ->
            net.minecraft.client.renderer.RenderType.create("wanderers_fx_additive_wing",
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.NEW_ENTITY,
                    com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 1536, false, false,
                    net.minecraft.client.renderer.RenderType.CompositeState.builder()
                            .setShaderState(SHADER)
                            .setTextureState(new net.minecraft.client.renderer.RenderStateShard.TextureStateShard(
                                    tex, false, false))
                            .setTexturingState(uniforms(1f))
                            .setTransparencyState(
                                    net.minecraft.client.renderer.RenderStateShard.ADDITIVE_TRANSPARENCY)
                            .setCullState(net.minecraft.client.renderer.RenderStateShard.NO_CULL)
                            .setDepthTestState(net.minecraft.client.renderer.RenderStateShard.LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(net.minecraft.client.renderer.RenderStateShard.COLOR_WRITE)
                            .createCompositeState(false)));

    public static net.minecraft.client.renderer.RenderType feathers(net.minecraft.resources.ResourceLocation tex) {
        return FEATHERS.apply(tex);
    }
    public static net.minecraft.client.renderer.RenderType glow(net.minecraft.resources.ResourceLocation tex) {
        return GLOW.apply(tex);
    }

    private WingShader(String name, com.mojang.blaze3d.vertex.VertexFormat format,
                       com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                       boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }
}
