/*
 * Renders the wind blade entity as nothing at all, so it takes part in the world with no visible
 * model. A texture location is still returned because the base renderer requires one.
 */
package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvetix.wanderers.companion.WindBlade;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Invisible renderer - draws nothing for {@link WindBlade}.
 */
public class WindBladeRenderer extends EntityRenderer<WindBlade> {
    public WindBladeRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(WindBlade entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        // Intentionally empty - see class doc.
    }

    @Override
    public ResourceLocation getTextureLocation(WindBlade entity) {
        // A vanilla texture is returned only to satisfy the getter, since render never draws with
        // it.
        return ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    }
}
