package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.RaidenKit;
import com.lanvetix.wanderers.lib.geckolib.cache.object.BakedGeoModel;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoRenderer;
import com.lanvetix.wanderers.lib.geckolib.renderer.layer.GeoRenderLayer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/// While Musou Isshin lasts, her body is drawn again as an additive electro glow over itself.
@OnlyIn(Dist.CLIENT)
public final class RaidenOutlineLayer extends GeoRenderLayer<CompanionEntity> {

    /** Opaque electro violet; the eyes pass adds it, so it reads as a glow. */
    private static final int ELECTRO = 0xFF8A5CF5;

    public RaidenOutlineLayer(GeoRenderer<CompanionEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose, CompanionEntity animatable, BakedGeoModel bakedModel,
                       @Nullable RenderType renderType, MultiBufferSource buffers,
                       @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        if (!RaidenKit.isMusou(animatable) || IrisCompat.isRenderingShadowPass()) return;
        RenderType glow = RenderType.eyes(getTextureResource(animatable));
        getRenderer().reRender(bakedModel, pose, buffers, animatable, glow, buffers.getBuffer(glow),
                partialTick, LightTexture.FULL_BRIGHT, packedOverlay, ELECTRO);
        // The model's own render type is selected again for the layers after this one.
        if (renderType != null) buffers.getBuffer(renderType);
    }
}
