// Stand-in for GeckoLib's animation.AnimationState, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation;

import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;

/** What a controller's state handler sees this frame. */
public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    /**
     * Limb swing and its amount are stored here but have no getters. GeckoLib's AnimationState
     * exposes both to state handlers.
     */
    private final float limbSwing;
    private final float limbSwingAmount;
    private final float partialTick;
    private final boolean isMoving;
    private AnimationController<T> controller;

    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        this.animatable = animatable;
        this.limbSwing = limbSwing;
        this.limbSwingAmount = limbSwingAmount;
        this.partialTick = partialTick;
        this.isMoving = isMoving;
    }

    public T getAnimatable() { return animatable; }
    public float getPartialTick() { return partialTick; }
    public boolean isMoving() { return isMoving; }
    public AnimationController<T> getController() { return controller; }

    public AnimationState<T> withController(AnimationController<T> controller) {
        this.controller = controller;
        return this;
    }

    public void setAnimation(RawAnimation animation) {
        controller.setAnimation(animation);
    }

    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
