/*
 * Gives every MoonbeamEntity the same GeckoLib model, texture and animation files, whatever the
 * entity's state. It draws with a cutout render type.
 */
package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.entity.MoonbeamEntity;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The beam's GeckoLib model: fixed model, texture and animation files.
 */
public class MoonbeamModel extends GeoModel<MoonbeamEntity> {

    /**
     * All three files share the "columbina_vfx" basename in the wanderers namespace.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
        "wanderers", "geo/entity/columbina_vfx.geo.json");

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "wanderers", "textures/entity/columbina_vfx.png");

    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
        "wanderers", "animations/entity/columbina_vfx.animation.json");

    @Override
    public ResourceLocation getModelResource(MoonbeamEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(MoonbeamEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(MoonbeamEntity entity) {
        return ANIMATION;
    }

    /** Cutout rendering: texels are either fully drawn or discarded. */
    @Override
    public RenderType getRenderType(MoonbeamEntity entity, ResourceLocation texture) {
        // Uses the texture passed in rather than TEXTURE, so whichever texture the renderer hands
        // over is the one drawn.
        return RenderType.entityCutout(texture);
    }
}
