// Stand-in for GeckoLib's animation.AnimatableManager, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation;

import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The controllers of one animatable instance, in registration order. */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> animationControllers;
    private boolean isFirstTick = true;
    private double firstTickTime = -1;

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar(new ArrayList<>());
        animatable.registerControllers(registrar);
        Map<String, AnimationController<T>> map = new LinkedHashMap<>();
        for (AnimationController<? extends GeoAnimatable> c : registrar.controllers())
            map.put(c.getName(), (AnimationController<T>) c);
        this.animationControllers = Collections.unmodifiableMap(map);
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return animationControllers;
    }

    public void tryTriggerAnimation(String animName) {
        for (AnimationController<T> c : animationControllers.values())
            if (c.tryTriggerAnimation(animName)) return;
    }

    public void tryTriggerAnimation(String controllerName, String animName) {
        AnimationController<T> c = animationControllers.get(controllerName);
        if (c != null) c.tryTriggerAnimation(animName);
    }

    public boolean isFirstTick() { return isFirstTick; }
    public void finishFirstTick() { isFirstTick = false; }

    public double getFirstTickTime() { return firstTickTime; }
    /**
     * Only the first call sets the start time in this stub, and later calls are ignored, whereas
     * GeckoLib's startedAt overwrites the stored time on every call.
     */
    public void startedAt(double time) { if (firstTickTime < 0) firstTickTime = time; }

    public record ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
        public ControllerRegistrar add(AnimationController<?> controller) {
            controllers.add(controller);
            return this;
        }

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> c : controllers) this.controllers.add(c);
            return this;
        }

        public ControllerRegistrar remove(String name) {
            controllers.removeIf(c -> c.getName().equals(name));
            return this;
        }
    }
}
