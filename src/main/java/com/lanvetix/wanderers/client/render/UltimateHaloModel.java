/*
 * Supplies GeckoLib with the halo entity's geometry, texture and animation files from the
 * wanderers namespace. Each getter ignores the entity it is given and returns the same static
 * location, so every halo shares one look. This model also names a translucent emissive render
 * type.
 */
package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.companion.UltimateHaloEntity;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * GeckoLib model wiring for {@link UltimateHaloEntity}: fixed geometry, texture
 * and animation resources.
 */
public class UltimateHaloModel extends GeoModel<UltimateHaloEntity> {
    /**
     * The three locations are built once and handed out unchanged on every call.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "wanderers", "geo/entity/kokomi_ultimate_halo.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "wanderers", "textures/entity/kokomi_ultimate_halo.png");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "wanderers", "animations/entity/kokomi_ultimate_halo.animation.json");

    /**
     * The entity argument is unused, so each halo gets identical geometry whatever its state.
     */
    @Override
    public ResourceLocation getModelResource(UltimateHaloEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(UltimateHaloEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(UltimateHaloEntity entity) {
        return ANIMATION;
    }

    @Override
    public RenderType getRenderType(UltimateHaloEntity entity, ResourceLocation texture) {
        // Translucent and emissive: drawn at full brightness regardless of world light.
        return RenderType.entityTranslucentEmissive(texture);
    }
}
