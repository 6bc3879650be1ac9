/*
 * Draws a pulsing rose glow over a companion while isAuthorityActive holds, skipping shadow
 * passes. Each frame it derives a brightness from the tick count and partial tick and scales a
 * rose colour by it. It then redraws the baked model in the additive eyes render type, at full
 * light, with that tint.
 */
package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.BakedGeoModel;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoRenderer;
import com.lanvetix.wanderers.lib.geckolib.renderer.layer.GeoRenderLayer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/// While her authority holds mobs, her body glows rose, pulsing like a heartbeat.
@OnlyIn(Dist.CLIENT)
public final class RoseHeartLayer extends GeoRenderLayer<CompanionEntity> {

    public RoseHeartLayer(GeoRenderer<CompanionEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose, CompanionEntity animatable, BakedGeoModel bakedModel,
                       @Nullable RenderType renderType, MultiBufferSource buffers,
                       @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // Nothing is drawn when the authority is off or during a shadow pass.
        if (!animatable.isAuthorityActive() || IrisCompat.isRenderingShadowPass()) return;
        // Two beats a second: the additive pass brightens and dims between 30% and 70%.
        float beat = 0.5f + 0.2f * Mth.sin((animatable.tickCount + partialTick) * (float) Math.PI / 5f);
        // Each channel of the rose colour is scaled by the beat; at the peak of 0.7 that gives
        // 173, 118 and 140.
        int r = Math.round(0xF7 * beat), g = Math.round(0xA8 * beat), b = Math.round(0xC8 * beat);
        // The eyes type adds its colour to what lies under it at full light, so a darker tint
        // makes a fainter glow.
        RenderType glow = RenderType.eyes(getTextureResource(animatable));
        getRenderer().reRender(bakedModel, pose, buffers, animatable, glow, buffers.getBuffer(glow),
                partialTick, LightTexture.FULL_BRIGHT, packedOverlay, 0xFF000000 | r << 16 | g << 8 | b);
        // Fetching the model's own render type again makes it the active buffer for the layers
        // drawn after this one.
        if (renderType != null) buffers.getBuffer(renderType);
    }
}
