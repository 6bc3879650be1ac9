// Stand-in for GeckoLib's animatable.GeoAnimatable, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animatable;

import com.lanvetix.wanderers.lib.geckolib.animatable.instance.AnimatableInstanceCache;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimatableManager;

/** Anything GeckoLib animates: it registers controllers and keeps their per-instance state. */
public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /** The animation clock in ticks for the given object. */
    double getTick(Object object);
}
