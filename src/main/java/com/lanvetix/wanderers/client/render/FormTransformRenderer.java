package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.lib.geckolib.renderer.GeoObjectRenderer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws the light of a form change for {@link CompanionFormLayer}. The effect object is shared,
 * so its controller runs per bearer: the instance is the bearer's entity id, the same id the
 * layer triggers the clip under.
 */
@OnlyIn(Dist.CLIENT)
public final class FormTransformRenderer extends GeoObjectRenderer<FormTransformObject> {

    public FormTransformRenderer() {
        super(new FormTransformModel());
    }

    @Override
    public long getInstanceId(FormTransformObject light) {
        return light.bearer != null ? light.bearer.getId() : super.getInstanceId(light);
    }
}
