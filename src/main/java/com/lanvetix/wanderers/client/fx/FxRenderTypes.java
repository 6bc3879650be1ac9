/*
 * Builds the RenderTypes that the effect renderers draw into and caches them, mostly keyed by mask
 * texture. Before a texture's first RenderType is created, linear() reads that texture's metadata
 * to choose blurred or nearest filtering. Memoized factories give additive, translucent,
 * depth-writing solid, emissive cutout and flipbook variants. The HDR variants are cached per
 * texture and per scale. They set the shader colour while drawing and reset it afterwards.
 * Subclassing RenderType gives access to its protected create factory and state shards, which are
 * used unqualified throughout.
 */
package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Additive / translucent emissive RenderTypes for the generated effects, cached per texture.
 */
public final class FxRenderTypes extends RenderType {

    // Whether the texture's metadata asks for blur (linear filtering). Cached per texture; false if the
    // resource or its metadata is missing or unreadable.
    private static final Map<ResourceLocation, Boolean> LINEAR = new ConcurrentHashMap<>();
    /**
     * Each texture is checked once, and the answer is kept in a concurrent map. A false that comes
     * from a missing resource or a thrown exception is cached like any other result, so later
     * calls for that texture do not look it up again.
     */
    static boolean linear(ResourceLocation texture) {
        return LINEAR.computeIfAbsent(texture, t -> {
            try {
                Optional<Resource> res =
                        Minecraft.getInstance().getResourceManager().getResource(t);
                // A texture with no resource found falls back to nearest filtering rather than
                // failing the RenderType build.
                if (res.isEmpty()) return false;
                Optional<TextureMetadataSection> meta =
                        res.get().metadata().getSection(TextureMetadataSection.SERIALIZER);
                // This is true only when the texture's metadata has a texture section with blur
                // enabled. A resource with no such section yields false.
                return meta.map(TextureMetadataSection::isBlur).orElse(false);
            } catch (Exception e) { return false; }
        });
    }

    // Additive blend, color-only writes.
    private static final Function<ResourceLocation, RenderType> ADDITIVE = Util.memoize((ResourceLocation texture) ->
            create("wanderers_fx_additive", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                1536, false, true,
                CompositeState.builder()
                    .setShaderState(RENDERTYPE_EYES_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(texture, linear(texture), false))
                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false)));

    // Standard alpha blend, color-only writes.
    private static final Function<ResourceLocation, RenderType> TRANSLUCENT = Util.memoize((ResourceLocation texture) ->
            create("wanderers_fx_translucent", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                1536, false, true,
                CompositeState.builder()
                    .setShaderState(RENDERTYPE_EYES_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(texture, linear(texture), false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false)));

    /** Standard alpha blend, NO_CULL, writes color + depth. */
    private static final Function<ResourceLocation, RenderType> SOLID_FX = Util.memoize((ResourceLocation texture) ->
            create("wanderers_fx_solid", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                1536, false, true,
                CompositeState.builder()
                    .setShaderState(RENDERTYPE_EYES_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(texture, linear(texture), false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_DEPTH_WRITE)
                    .createCompositeState(false)));

    /**
     * Unlike additive and translucent, this writes depth. Later geometry behind these quads is
     * therefore hidden by them, even where they are partly transparent.
     */
    public static RenderType solid(ResourceLocation texture) { return SOLID_FX.apply(texture); }

    /** Translucent emissive entity shader with overlay, double-sided, writes color + depth. */
    private static final Function<ResourceLocation, RenderType> CUTOUT_FX = Util.memoize((ResourceLocation texture) ->
            create("wanderers_fx_cutout", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                1536, false, true,
                CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(texture, linear(texture), false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(COLOR_DEPTH_WRITE)
                    .createCompositeState(false)));

    /**
     * This is the only variant here that uses the entity translucent-emissive shader and enables
     * the overlay state. Like solid, it writes depth.
     */
    public static RenderType cutout(ResourceLocation texture) { return CUTOUT_FX.apply(texture); }

    /** ADDITIVE with the shader color set to {@code srcScale} while drawing; cached per texture and scale. */
    private static final Map<ResourceLocation, Map<Float, RenderType>> ADDITIVE_HDR = new HashMap<>();

    /**
     * The scale multiplies the sampled colour through the shader colour on setup, and the clear
     * step restores white so other draws are unaffected. For example, a scale of 2.0 turns a
     * texel-times-vertex colour of 0.4 into 0.8 before it is added to the framebuffer. Alpha stays
     * at 1.
     */
    public static RenderType additiveHdr(ResourceLocation texture, float srcScale) {
        // Scales are compared as exact boxed floats. So 1.5f and 1.5001f each create and keep
        // their own RenderType, with one entry added per distinct value.
        return ADDITIVE_HDR
                .computeIfAbsent(texture, t -> new HashMap<>())
                .computeIfAbsent(srcScale, k -> create("wanderers_fx_additive_hdr", DefaultVertexFormat.NEW_ENTITY,
                        VertexFormat.Mode.QUADS, 1536, false, true,
                        CompositeState.builder()
                                .setShaderState(RENDERTYPE_EYES_SHADER)
                                .setTextureState(new RenderStateShard.TextureStateShard(texture, linear(texture), false))
                                .setTexturingState(new RenderStateShard.TexturingStateShard("wanderers_fx_hdr",
                                        () -> RenderSystem.setShaderColor(k, k, k, 1.0f),
                                        () -> RenderSystem.setShaderColor(1f, 1f, 1f, 1f)))
                                .setTransparencyState(ADDITIVE_TRANSPARENCY)
                                .setCullState(NO_CULL)
                                .setWriteMaskState(COLOR_WRITE)
                                .createCompositeState(false)));
    }

    private static final Map<ResourceLocation, Map<Float, RenderType>> TRANSLUCENT_HDR = new HashMap<>();

    /**
     * This is the same as additiveHdr but uses alpha blending. Because the shader colour's alpha
     * is left at 1, the scale brightens the colour without changing coverage.
     */
    public static RenderType translucentHdr(ResourceLocation texture, float scale) {
        return TRANSLUCENT_HDR
                .computeIfAbsent(texture, t -> new HashMap<>())
                .computeIfAbsent(scale, k -> create("wanderers_fx_translucent_hdr", DefaultVertexFormat.NEW_ENTITY,
                        VertexFormat.Mode.QUADS, 1536, false, true,
                        CompositeState.builder()
                                .setShaderState(RENDERTYPE_EYES_SHADER)
                                .setTextureState(new RenderStateShard.TextureStateShard(texture, linear(texture), false))
                                .setTexturingState(new RenderStateShard.TexturingStateShard("wanderers_fx_hdr",
                                        () -> RenderSystem.setShaderColor(k, k, k, 1.0f),
                                        () -> RenderSystem.setShaderColor(1f, 1f, 1f, 1f)))
                                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                                .setCullState(NO_CULL)
                                .setWriteMaskState(COLOR_WRITE)
                                .createCompositeState(false)));
    }

    /** Alpha blend, double-sided, color-only writes, always linear filtering, smaller buffer. */
    private static final Function<ResourceLocation, RenderType> FLIPBOOK = Util.memoize((ResourceLocation texture) ->
            create("wanderers_fx_flipbook", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                256, false, true,
                CompositeState.builder()
                    .setShaderState(RENDERTYPE_EYES_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(texture, true, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false)));

    /**
     * This ignores linear() and always uses blurred filtering. It is built with a 256 buffer size
     * instead of the 1536 the other variants use.
     */
    public static RenderType flipbook(ResourceLocation texture) { return FLIPBOOK.apply(texture); }

    /**
     * Additive blending with no depth write suits FxDraw.vertex, which premultiplies colour by
     * alpha and sends an opaque vertex alpha. A fading quad therefore simply adds less light.
     * Overlapping quads add the same total in any draw order.
     */
    public static RenderType additive(ResourceLocation texture) { return ADDITIVE.apply(texture); }
    /**
     * Alpha blending without depth writes pairs with FxDraw.vertexAlpha and spriteAlpha, which
     * pass alpha through the vertex. The result depends on draw order, which is why these types
     * are created with sorting enabled.
     */
    public static RenderType translucent(ResourceLocation texture) { return TRANSLUCENT.apply(texture); }

    /**
     * A subclass must declare a constructor that calls a RenderType constructor. Nothing here
     * calls it, since all access goes through the static factories.
     */
    private FxRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int buf, boolean crumb, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, buf, crumb, sort, setup, clear);
    }
}
