/*
 * A GeckoLib animatable with no entity of its own: a caller sets bearer, and that companion's tick
 * count becomes the animation clock. FormTransformModel also reads bearer to find the files. It
 * registers a single controller whose handler always returns STOP, so the controller never starts
 * an animation by itself.
 */
package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.animatable.instance.AnimatableInstanceCache;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimatableManager;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import com.lanvetix.wanderers.lib.geckolib.animation.PlayState;
import com.lanvetix.wanderers.lib.geckolib.util.GeckoLibUtil;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Transform-model animatable: a plain {@link GeoAnimatable} with one controller, clocked by
 * the bearer's tick count.
 */
@OnlyIn(Dist.CLIENT)
public final class FormTransformObject implements GeoAnimatable {

    /**
     * Name of the single controller, shared with any code that looks it up by name.
     */
    public static final String CONTROLLER = "transform";

    /**
     * The cache belongs to this object, not to the bearer, so swapping bearer keeps the same
     * cache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** The entity whose tick count drives the animation clock. */
    public CompanionEntity bearer;

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 ticks means there is no blending between animations.
        controllers.add(new AnimationController<>(this, CONTROLLER, 0, state -> PlayState.STOP));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object data) {
        // With no bearer the clock reads 0, so the animation time stays fixed at zero.
        return bearer != null ? bearer.tickCount : 0;
    }
}
