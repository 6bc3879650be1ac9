/*
 * Each time a companion model is drawn, this layer looks up a companion guarding it through
 * RoseShieldRenderer.casterFor and, if there is one, draws the orbiting shield with
 * RoseShieldRenderer.draw. It passes on the layer's own pose, buffers and light, so the shield
 * follows the model's transform, and then asks for the model's render type buffer again.
 */
package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.BakedGeoModel;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoRenderer;
import com.lanvetix.wanderers.lib.geckolib.renderer.layer.GeoRenderLayer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/// Draws the rose shield on a companion that another companion is guarding.
@OnlyIn(Dist.CLIENT)
public final class RoseWardLayer extends GeoRenderLayer<CompanionEntity> {

    public RoseWardLayer(GeoRenderer<CompanionEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose, CompanionEntity animatable, BakedGeoModel bakedModel, RenderType renderType,
                       MultiBufferSource buffers, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // Null when no level is loaded or no living companion with charges left targets this
        // entity's id; otherwise the first match from the 32-block search.
        CompanionEntity knight = RoseShieldRenderer.casterFor(animatable);
        if (knight != null) {
            RoseShieldRenderer.draw(pose, buffers, knight, animatable, partialTick, packedLight);
        }
        /// Switch back to the model's render type after drawing the shield; it may be null.
        if (renderType != null) {
            buffers.getBuffer(renderType);
        }
    }
}
