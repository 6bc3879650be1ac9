/*
 * Renders the water projectile by drawing HydroBoltFx with the entity's partial tick, then running
 * the default entity rendering. The mask texture named "water_koi" is reported as the entity
 * texture.
 */
package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvetix.wanderers.client.fx.FxDraw;
import com.lanvetix.wanderers.client.fx.HydroBoltFx;
import com.lanvetix.wanderers.companion.HydroProjectile;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class HydroProjectileRenderer extends EntityRenderer<HydroProjectile> {

    public HydroProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(HydroProjectile entity, float yaw, float partialTick, PoseStack stack,
                       MultiBufferSource buffer, int light) {
        // The bolt effect is skipped during a shaderpack's shadow pass.
        if (!IrisCompat.isRenderingShadowPass()) {
            // Only the bolt effect is gated: super.render below still runs in the shadow pass,
            // unlike IceShardRenderer, which returns early.
            HydroBoltFx.render(entity, partialTick, stack, buffer);
        }
        super.render(entity, yaw, partialTick, stack, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(HydroProjectile entity) {
        return FxDraw.mask("water_koi");
    }
}
