/*
 * Draws the halo through GeckoLib with the shared halo model, no ground shadow and plain
 * translucent rendering. Its white tint's alpha pulses over time and shrinks as the entity
 * dissolves.
 */
package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.companion.UltimateHaloEntity;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoEntityRenderer;
import com.lanvetix.wanderers.lib.geckolib.util.Color;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** Renderer for {@link UltimateHaloEntity}. */
public class UltimateHaloRenderer extends GeoEntityRenderer<UltimateHaloEntity> {
    public UltimateHaloRenderer(EntityRendererProvider.Context context) {
        super(context, new UltimateHaloModel());
        // A zero radius means no shadow is cast beneath the halo.
        this.shadowRadius = 0.0f;
    }

    @Override
    public RenderType getRenderType(UltimateHaloEntity animatable, ResourceLocation texture,
            @Nullable MultiBufferSource bufferSource, float partialTicks) {
        return RenderType.entityTranslucent(texture);
    }

    @Override
    public Color getRenderColor(UltimateHaloEntity animatable, float partialTicks, int packedLight) {
        // A gentle alpha pulse, faded out as the halo dissolves.
        float t = animatable.tickCount + partialTicks;
        // The sine swings alpha between 0.6 and 1.0 with a period of about 42 ticks (2π/0.15). For
        // example, at t=10.5, sin is about 1, which gives 1.0.
        float alpha = 0.8f + 0.2f * Mth.sin(t * 0.15f);
        // Multiplying by one minus the dissolve progress takes alpha to 0 as progress reaches 1.
        // For example, 0.8 at half dissolved becomes 0.4.
        alpha *= 1.0f - animatable.dissolveProgress(partialTicks);
        return Color.ofRGBA(1.0f, 1.0f, 1.0f, alpha);
    }
}
