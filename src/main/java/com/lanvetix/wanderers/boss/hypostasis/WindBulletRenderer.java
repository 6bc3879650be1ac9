/*
 * Client renderer for the wind bolt: each frame goes to the shared effects helper, and a plain
 * vanilla texture fills the required texture getter.
 */
package com.lanvetix.wanderers.boss.hypostasis;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the wind bolt; the drawing itself is done by {@link HypostasisFx#drawBullet}.
 */
public class WindBulletRenderer extends EntityRenderer<WindBullet> {

    public WindBulletRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(WindBullet e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Only the entity, partial tick, pose stack and buffers are passed on, so yaw and packed
        // light are not used here.
        HypostasisFx.drawBullet(e, partialTick, pose, buffers);
    }

    @Override
    public ResourceLocation getTextureLocation(WindBullet e) {
        // render never binds this texture, so any existing resource is enough for the abstract
        // getter.
        return ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    }
}
