// Stand-in for GeckoLib's model.GeoModel, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.model;

import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimatableManager;
import com.lanvetix.wanderers.lib.geckolib.animation.Animation;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationProcessor;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationState;
import com.lanvetix.wanderers.lib.geckolib.cache.GeckoLibCache;
import com.lanvetix.wanderers.lib.geckolib.cache.object.BakedGeoModel;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.loading.object.BakedAnimations;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoRenderer;
import java.util.Optional;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Names an animatable's model, texture and animation files, and runs its animations per frame. */
public abstract class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public ResourceLocation getModelResource(T animatable, GeoRenderer<T> renderer) {
        return getModelResource(animatable);
    }

    public ResourceLocation getTextureResource(T animatable, GeoRenderer<T> renderer) {
        return getTextureResource(animatable);
    }

    /** Extra animation files searched after the main one. */
    public ResourceLocation[] getAnimationResourceFallbacks(T animatable) {
        return new ResourceLocation[0];
    }

    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return RenderType.entityCutoutNoCull(texture);
    }

    /** The loaded model, or null when no such .geo.json was loaded. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(location);
        // A model that was not loaded gives null here and leaves the processor's active model as
        // it was, unlike GeckoLib, whose getBakedModel throws for it.
        if (model != null) processor.setActiveModel(model);
        return model;
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(processor.getBone(name));
    }

    public AnimationProcessor<T> getAnimationProcessor() {
        return processor;
    }

    /** A clip by name from the main animation file, then the fallbacks; null if none has it. */
    public Animation getAnimation(T animatable, String name) {
        Animation a = find(getAnimationResource(animatable), name);
        if (a != null) return a;
        for (ResourceLocation rl : getAnimationResourceFallbacks(animatable)) {
            a = find(rl, name);
            if (a != null) return a;
        }
        return null;
    }

    private static Animation find(ResourceLocation file, String name) {
        BakedAnimations baked = file == null ? null : GeckoLibCache.getBakedAnimations().get(file);
        return baked == null ? null : baked.getAnimation(name);
    }

    /** Runs every controller of this instance, then the model's own bone adjustments. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> state) {
        // Animation time advances here even while the game is paused and no Molang query values
        // are set, whereas GeckoLib's handleAnimations holds time while paused unless the
        // animatable asks to play then, and applies its Molang queries.
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        double tick = animatable.getTick(animatable) + state.getPartialTick();
        manager.startedAt(tick);
        processor.tickAnimation(animatable, manager, tick - manager.getFirstTickTime(), state, n -> getAnimation(animatable, n),
                getAnimationResource(animatable));
        manager.finishFirstTick();
        setCustomAnimations(animatable, instanceId, state);
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> state) {
    }
}
