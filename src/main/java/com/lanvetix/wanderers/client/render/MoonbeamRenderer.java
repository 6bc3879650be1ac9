/*
 * Draws MoonbeamEntity through GeckoLib with a new MoonbeamModel per renderer and no ground
 * shadow.
 */
package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.entity.MoonbeamEntity;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/** Renders the beam's GeckoLib model without a shadow. */
public class MoonbeamRenderer extends GeoEntityRenderer<MoonbeamEntity> {

    public MoonbeamRenderer(EntityRendererProvider.Context context) {
        super(context, new MoonbeamModel());
        // Set after super so it overrides the base constructor's shadow radius; 0 means no shadow
        // disc is drawn.
        this.shadowRadius = 0.0F;
    }
}
