// Stand-in for GeckoLib's renderer.layer.AutoGlowingGeoLayer, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.renderer.layer;

import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.cache.object.BakedGeoModel;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Re-renders the model full-bright with the texture's "_glowmask" companion (eyes render type). */
public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    protected RenderType getRenderType(T animatable) {
        ResourceLocation tex = getTextureResource(animatable);
        String path = tex.getPath().endsWith(".png") ? tex.getPath().substring(0, tex.getPath().length() - 4) : tex.getPath();
        // GeckoLib builds its glow render type from a generated glowmask texture; this stub points
        // RenderType.eyes straight at the "_glowmask.png" file path.
        return RenderType.eyes(ResourceLocation.fromNamespaceAndPath(tex.getNamespace(), path + "_glowmask.png"));
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
                       MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
                       int packedOverlay) {
        RenderType glow = getRenderType(animatable);
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glow, bufferSource.getBuffer(glow),
                partialTick, LightTexture.FULL_BRIGHT, packedOverlay, 0xFFFFFFFF);
    }
}
