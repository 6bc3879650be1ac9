/*
 * Supplies GeckoLib with one fixed geometry, texture and animation path for every Bake-kurage,
 * whatever entity is passed in. Each custom-animation call is then handed straight to
 * KuragePhysics together with this model.
 */
package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.client.physics.KuragePhysics;
import com.lanvetix.wanderers.companion.BakeKurageEntity;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationState;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import net.minecraft.resources.ResourceLocation;

/** Points GeckoLib at the Bake-kurage's assets. */
public class BakeKurageModel extends GeoModel<BakeKurageEntity> {

    /**
     * All three paths sit under the wanderers namespace, so renaming an asset file means changing
     * its path here.
     */
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("wanderers", "geo/entity/bake_kurage.geo.json");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("wanderers", "textures/entity/bake_kurage.png");
    private static final ResourceLocation ANIMATION =
            ResourceLocation.fromNamespaceAndPath("wanderers", "animations/entity/bake_kurage.animation.json");

    @Override
    public ResourceLocation getModelResource(BakeKurageEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(BakeKurageEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(BakeKurageEntity entity) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(BakeKurageEntity entity, long instanceId, AnimationState<BakeKurageEntity> animationState) {
        // Passes the model itself, not the animation state, so KuragePhysics works only from the
        // entity and this model; instanceId is ignored.
        KuragePhysics.apply(entity, this);
    }
}
