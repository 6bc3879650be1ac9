/*
 * Draws each visible bone whose name contains "horn", in any case, a second time with an unlit
 * glowing render type and a warm tint that pulses with the tick clock. It is skipped during a
 * shader pack's shadow pass.
 */
package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoRenderer;
import com.lanvetix.wanderers.lib.geckolib.renderer.layer.GeoRenderLayer;

import java.util.Locale;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws visible horn bones again with a fullbright, pulsing warm tint.
 */
@OnlyIn(value = Dist.CLIENT)
public final class CompanionHornGlowLayer extends GeoRenderLayer<CompanionEntity> {
  public CompanionHornGlowLayer(GeoRenderer<CompanionEntity> renderer) {
    super(renderer);
  }

  @Override
  public void renderForBone(PoseStack poseStack, CompanionEntity entity, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
    if (bone.isHidden() || !bone.getName().toLowerCase(Locale.ROOT).contains("horn")) return;
    // No glow in a shader pack's shadow pass.
    if (IrisCompat.isRenderingShadowPass()) return;

    // Pulse keyed to the tick clock.
    float pulse = 0.72f + 0.28f * Mth.sin((entity.tickCount + partialTick) * 0.18f);
    // Pulse swings between 0.44 and 1.0, and the casts truncate: at 1.0 the tint is (255, 72, 48),
    // and at 0.44 it is (112, 31, 21).
    int r = (int) (0xFF * pulse), g = (int) (0x48 * pulse), b = (int) (0x30 * pulse);
    // The eyes render type ignores world lighting, so the horns stay lit in the dark.
    VertexConsumer bulb = bufferSource.getBuffer(RenderType.eyes(getTextureResource(entity)));
    getRenderer().renderCubesOfBone(poseStack, bone, bulb, LightTexture.FULL_BRIGHT, packedOverlay,
      FastColor.ARGB32.color(0xFF, r, g, b));
    // Ask for the layer's own render type again so the shared buffer source is switched back
    // before later bones draw.
    if (renderType != null) bufferSource.getBuffer(renderType);
  }
}
