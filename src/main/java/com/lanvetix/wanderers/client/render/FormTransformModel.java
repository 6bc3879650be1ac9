/*
 * Builds GeckoLib resource locations for a FormTransformObject from its bearer's profile id. The
 * id is parsed and "_transform" is appended to its path. The result is then placed under
 * geo/entity, textures/entity or animations/entity with the matching extension. The model and
 * animation helpers are static, so these paths can be built without a model instance. Example:
 * profile id "wanderers:rem" gives "wanderers:geo/entity/rem_transform.geo.json".
 */
package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Transform-model resource resolution: each bearer's model, texture and animation files are
 * found under its profile id with a "_transform" suffix.
 */
@OnlyIn(Dist.CLIENT)
public final class FormTransformModel extends GeoModel<FormTransformObject> {

    /** The bearer's export basename: the profile id with the "_transform" suffix. */
    static ResourceLocation id(FormTransformObject object) {
        // Needs bearer to be set and its profile id to be a valid location; parse throws on an
        // invalid one. An id with no namespace falls back to "minecraft".
        final ResourceLocation who = ResourceLocation.parse(object.bearer.getProfileId());
        return ResourceLocation.fromNamespaceAndPath(who.getNamespace(), who.getPath() + "_transform");
    }

    static ResourceLocation model(FormTransformObject object) {
        final ResourceLocation id = id(object);
        // Only the path gets the folder and extension, so the namespace from the profile id
        // carries through unchanged.
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "geo/entity/" + id.getPath() + ".geo.json");
    }

    static ResourceLocation animations(FormTransformObject object) {
        final ResourceLocation id = id(object);
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
            "animations/entity/" + id.getPath() + ".animation.json");
    }

    @Override
    public ResourceLocation getModelResource(FormTransformObject object) {
        return model(object);
    }

    @Override
    public ResourceLocation getTextureResource(FormTransformObject object) {
        final ResourceLocation id = id(object);
        // Same basename as the model, e.g. "wanderers:textures/entity/rem_transform.png".
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/entity/" + id.getPath() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(FormTransformObject object) {
        return animations(object);
    }
}
