/*
 * Supplies the chain weapon's geometry, texture and animation locations, which are the same fixed
 * locations for every instance, and draws it with a cutout render type that skips back-face
 * culling. When GeckoLib runs custom animations, bone posing is handed to RemWeaponPhysics, but
 * only while the object has a wielder.
 */
package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.client.physics.RemWeaponPhysics;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationState;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * GeckoLib asset bindings for Rem's chain weapon. While a wielder is set, the
 * bones are posed by {@link RemWeaponPhysics}.
 */
@OnlyIn(Dist.CLIENT)
public final class RemWeaponModel extends GeoModel<RemWeaponObject> {

    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("wanderers", "geo/entity/rem_weapon.geo.json");

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("wanderers", "textures/entity/rem_chain.png");

    private static final ResourceLocation ANIMATION =
            ResourceLocation.fromNamespaceAndPath("wanderers", "animations/entity/rem_weapon.animation.json");

    /**
     * The animatable is ignored, so all weapon instances share one geometry file.
     */
    @Override
    public ResourceLocation getModelResource(RemWeaponObject animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(RemWeaponObject animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(RemWeaponObject animatable) {
        return ANIMATION;
    }

    @Override
    public RenderType getRenderType(RemWeaponObject animatable, ResourceLocation texture) {
        // No-cull: keep both sides of the faces visible.
        return RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public void setCustomAnimations(RemWeaponObject animatable, long instanceId,
                                    AnimationState<RemWeaponObject> animationState) {
        // Without a wielder there is no companion to feed the physics, so this step does nothing
        // and the bones keep whatever pose the animation gave them.
        if (animatable.wielder != null) {
            // Passes this model so the physics code can pose its bones.
            RemWeaponPhysics.apply(animatable.wielder, this);
        }
    }
}
