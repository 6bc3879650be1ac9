/*
 * Gives MoonOrb entities no visible body. render is empty and does not call super, so the base
 * renderer's extras such as the name tag are not drawn either.
 */
package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvetix.wanderers.companion.MoonOrb;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** The orb draws nothing. */
public class MoonOrbRenderer extends EntityRenderer<MoonOrb> {

    public MoonOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(MoonOrb entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // No body to draw.
    }

    @Override
    public ResourceLocation getTextureLocation(MoonOrb entity) {
        // A texture location must still be returned, so the vanilla white texture is named here.
        return ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    }
}
