/*
 * Draws the parent zombie model a second time each frame with an energy-swirl render type and a
 * fixed purple tint. The texture offset is worked out from the entity's age on every call, so the
 * layer keeps no state of its own.
 */
package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

/**
 * The corruption aura: the creeper armor overlay's energy-swirl render type scrolled slowly
 * across the zombie model and tinted purple.
 */
public class CorruptAuraLayer extends RenderLayer<Zombie, ZombieModel<Zombie>> {

    private static final ResourceLocation SWIRL = ResourceLocation.withDefaultNamespace(
            "textures/entity/creeper/creeper_armor.png");

    /** {@code FastColor.ARGB32.color(255, 155, 47, 230)} — the corruption. */
    private static final int PURPLE = 0xFF9B2FE6;

    public CorruptAuraLayer(RenderLayerParent<Zombie, ZombieModel<Zombie>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            Zombie entity, float limbSwing, float limbSwingAmount, float partialTick,
            float ageInTicks, float netHeadYaw, float headPitch) {
        float time = entity.tickCount + partialTick;
        // Scrolls by 0.01 per tick and wraps into [0, 1), so the swirl repeats every 100 ticks;
        // for example, time 250 gives 2.5 % 1 = 0.5. The same value is passed as both the U and V
        // offset, so the texture slides diagonally.
        float u = (time * 0.01F) % 1.0F;
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.energySwirl(SWIRL, u, u));
        // Reuses the parent model's geometry in the current pose with the entity's packed light
        // and no hurt overlay, so the aura covers the body exactly.
        getParentModel().renderToBuffer(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY,
                PURPLE);
    }
}
