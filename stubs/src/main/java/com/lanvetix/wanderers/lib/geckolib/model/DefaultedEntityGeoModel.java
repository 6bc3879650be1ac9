// Stand-in for GeckoLib's model.DefaultedEntityGeoModel, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.model;

import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import net.minecraft.resources.ResourceLocation;

/** Files at geo/entity/<path>.geo.json, textures/entity/<path>.png, animations/entity/<path>.animation.json. */
public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation model, texture, animations;

    /**
     * GeckoLib also offers a turnsHead flag that makes the model rotate a head bone toward the
     * entity's look; this stub has no such rotation.
     */
    public DefaultedEntityGeoModel(ResourceLocation assetSubpath) {
        String ns = assetSubpath.getNamespace(), path = assetSubpath.getPath();
        this.model = ResourceLocation.fromNamespaceAndPath(ns, "geo/entity/" + path + ".geo.json");
        this.texture = ResourceLocation.fromNamespaceAndPath(ns, "textures/entity/" + path + ".png");
        this.animations = ResourceLocation.fromNamespaceAndPath(ns, "animations/entity/" + path + ".animation.json");
    }

    @Override
    public ResourceLocation getModelResource(T animatable) { return model; }

    @Override
    public ResourceLocation getTextureResource(T animatable) { return texture; }

    @Override
    public ResourceLocation getAnimationResource(T animatable) { return animations; }
}
