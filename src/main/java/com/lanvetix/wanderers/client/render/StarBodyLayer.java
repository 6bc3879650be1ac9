/*
 * Adds two extra passes over the same baked model on each companion render, the starfield first
 * and then the light body. Both amounts come from StarBodyFx each frame, and each pass runs only
 * above 0.01. Each pass goes through the parent renderer's reRender with full-bright light and the
 * incoming overlay, so both overlays keep the model's pose and animation.
 */
package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.client.fx.StarBodyFx;
import com.lanvetix.wanderers.client.fx.StarBodyShader;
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

/// Re-renders the companion's model with a starfield and a light-body overlay.
///
/// Two passes, both full-bright: a translucent starfield whose alpha follows StarBodyFx.starAmount,
/// and an `eyes` pass whose grey level follows StarBodyFx.lightAmount.
@OnlyIn(Dist.CLIENT)
public final class StarBodyLayer extends GeoRenderLayer<CompanionEntity> {

    public StarBodyLayer(GeoRenderer<CompanionEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose, CompanionEntity animatable, BakedGeoModel bakedModel,
                       @Nullable RenderType renderType, MultiBufferSource buffers,
                       @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        float starAmount = StarBodyFx.starAmount(animatable, partialTick);
        // The 0.01 cutoff skips passes that would be nearly invisible; at exactly 0.01 the alpha
        // would only be round(2.45) = 2.
        if (starAmount > 0.01f) {
            /// The starfield shader when available, otherwise a plain emissive translucent starfield.
            RenderType starRender = StarBodyShader.of(getTextureResource(animatable));
            // When StarBodyShader.of gives null, the fallback samples StarBodyFx.STARFIELD instead
            // of the companion's own texture.
            if (starRender == null) starRender = RenderType.entityTranslucentEmissive(StarBodyFx.STARFIELD);
            // Alpha reaches 245, not 255, at an amount of 1, so the starfield stays slightly
            // see-through; for example 0.5 gives round(122.5) = 123. The clamp covers amounts
            // above about 1.04 or below zero.
            int alpha = Mth.clamp(Math.round(starAmount * 245f), 0, 255);
            // Vertices go into the buffer fetched for starRender, and the color packs that alpha
            // in the top byte over white, e.g. 123 gives 0x7BFFFFFF.
            getRenderer().reRender(bakedModel, pose, buffers, animatable, starRender,
                    buffers.getBuffer(starRender), partialTick, LightTexture.FULL_BRIGHT, packedOverlay,
                    (alpha << 24) | 0xFFFFFF);
        }

        float lightAmount = StarBodyFx.lightAmount(animatable, partialTick);
        if (lightAmount > 0.01f) {
            // Uses the eyes render type with the StarBodyFx.LIGHTBODY texture.
            RenderType lamp = RenderType.eyes(StarBodyFx.LIGHTBODY);
            /// Opaque grey whose brightness follows the light amount.
            int shade = Mth.clamp(Math.round(lightAmount * 255f), 0, 255);
            // The grey is repeated in all three channels with full alpha; for example a light
            // amount of 0.4 gives shade 102 and the color 0xFF666666.
            getRenderer().reRender(bakedModel, pose, buffers, animatable, lamp,
                    buffers.getBuffer(lamp), partialTick, LightTexture.FULL_BRIGHT, packedOverlay,
                    0xFF000000 | (shade << 16) | (shade << 8) | shade);
        }
    }
}
