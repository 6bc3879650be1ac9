/*
 * Registers a custom entity shader when shaders load, keeps the loaded instance in a static field,
 * and builds on demand one quad render type per texture that is translucent, not culled,
 * depth-tested and writes no depth. Callers go through of(), which returns null until registration
 * has delivered the shader. After that, the memoized factory returns the same RenderType for the
 * same texture. The shader shard reads the static field when it is applied, so a reload that
 * replaces the instance carries over to types already built.
 */
package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Render type for the star body: a custom entity shader ("star_body") drawn
 * translucent, without culling and without depth writes, per texture.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class StarBodyShader extends RenderType {
    /**
     * Set only by the registration callback; of() relies on it being null before then.
     */
    @Nullable private static ShaderInstance shader;

    /**
     * Extending RenderType gives this class access to its protected create method and state
     * shards; no instance is ever built here.
     */
    private StarBodyShader(String name, VertexFormat f, VertexFormat.Mode m, int bufferSize,
                           boolean affectsCrumbling, boolean sortOnUpload, Runnable set, Runnable clear) {
        super(name, f, m, bufferSize, affectsCrumbling, sortOnUpload, set, clear);
    }

    @SubscribeEvent
    static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
        // Uses NEW_ENTITY vertex format, which must match the format passed to create below.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("wanderers", "star_body"),
                DefaultVertexFormat.NEW_ENTITY), s -> shader = s);
    }

    /**
     * Reads the field lazily, so it sees the shader loaded after class initialisation.
     */
    private static final ShaderStateShard SHADER = new ShaderStateShard(() -> shader);
    /**
     * Sorted on upload for translucency; COLOR_WRITE skips depth writes, so overlapping
     * translucent layers don't hide each other.
     */
    private static final Function<ResourceLocation, RenderType> TYPE = Util.memoize(tex -> create(
            "wanderers_star_body", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
            true, true, CompositeState.builder()
                    .setShaderState(SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false)));

    /** null until the shader has loaded. */
    @Nullable
    public static RenderType of(ResourceLocation tex) {
        return shader == null ? null : TYPE.apply(tex);
    }
}
