/*
 * Renders the ice projectile only through IceBoltFx, and skips all drawing during a shaderpack's
 * shadow pass. It reports a vanilla white texture as the entity texture.
 */
package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvetix.wanderers.client.fx.IceBoltFx;
import com.lanvetix.wanderers.companion.IceShard;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class IceShardRenderer extends EntityRenderer<IceShard> {

    public IceShardRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(IceShard entity, float yaw, float partialTick, PoseStack stack,
                       MultiBufferSource buffer, int light) {
        // The bolt effect is skipped during a shaderpack's shadow pass.
        if (IrisCompat.isRenderingShadowPass()) return;
        // super.render is never called, so the shard's on-screen look comes only from IceBoltFx.
        IceBoltFx.render(entity, partialTick, stack, buffer);
    }

    @Override
    public ResourceLocation getTextureLocation(IceShard entity) {
        // Plain white texture.
        return ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    }
}
