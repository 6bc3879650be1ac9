// Stand-in for GeckoLib's animatable.instance.AnimatableInstanceCache, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animatable.instance;

import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimatableManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One AnimatableManager per instance id (entity id, or any id the caller picks). */
public class AnimatableInstanceCache {
    protected final GeoAnimatable animatable;
    private final Map<Long, AnimatableManager<?>> managers = new ConcurrentHashMap<>();

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    @SuppressWarnings("unchecked")
    public <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId) {
        return (AnimatableManager<T>) managers.computeIfAbsent(uniqueId, id -> new AnimatableManager<>(animatable));
    }
}
