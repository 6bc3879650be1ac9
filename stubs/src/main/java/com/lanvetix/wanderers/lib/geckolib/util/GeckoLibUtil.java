// Stand-in for GeckoLib's util.GeckoLibUtil, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.util;

import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.animatable.instance.AnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {
    }

    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        // This stub always makes a plain AnimatableInstanceCache, whereas GeckoLib picks a
        // singleton or a per-instance cache by the kind of animatable.
        return new AnimatableInstanceCache(animatable);
    }
}
