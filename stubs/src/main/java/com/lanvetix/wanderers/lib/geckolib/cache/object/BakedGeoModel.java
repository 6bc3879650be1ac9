// Stand-in for GeckoLib's cache.object.BakedGeoModel, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.cache.object;

import java.util.List;
import java.util.Optional;

/** A loaded .geo.json: its root bones and its material table (GeoMaterial entries). */
public record BakedGeoModel(List<GeoBone> topLevelBones, List<?> materials) {

    public Optional<GeoBone> getBone(String name) {
        for (GeoBone bone : topLevelBones) {
            GeoBone found = find(bone, name);
            if (found != null) return Optional.of(found);
        }
        return Optional.empty();
    }

    private static GeoBone find(GeoBone bone, String name) {
        if (bone.getName().equals(name)) return bone;
        for (GeoBone child : bone.getChildBones()) {
            GeoBone found = find(child, name);
            if (found != null) return found;
        }
        return null;
    }
}
