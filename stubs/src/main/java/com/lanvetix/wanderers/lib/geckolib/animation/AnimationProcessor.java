// Stand-in for GeckoLib's animation.AnimationProcessor, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation;

import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.cache.object.BakedGeoModel;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Holds the active model's bones and applies every controller's output to them each frame. */
public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();
    private BakedGeoModel activeModel;
    public boolean reloadAnimations;

    public record QueuedAnimation(Animation animation, Animation.LoopType loopType) {
    }

    public Collection<GeoBone> getRegisteredBones() {
        return bones.values();
    }

    public GeoBone getBone(String boneName) {
        return bones.get(boneName);
    }

    /** Registers the model's bones (once per model change) and keeps their rest pose. */
    public void setActiveModel(BakedGeoModel model) {
        if (model == activeModel) return;
        activeModel = model;
        bones.clear();
        for (GeoBone b : model.topLevelBones()) register(b);
    }

    private void register(GeoBone bone) {
        bone.saveInitialSnapshot();
        bones.put(bone.getName(), bone);
        for (GeoBone c : bone.getChildBones()) register(c);
    }

    /**
     * Resets bones to rest, then runs each controller (state handler, queue, keyframes) with the
     * animatable as the Molang actor, and writes the sampled values onto the bones.
     */
    public void tickAnimation(T animatable, AnimatableManager<T> manager, double animTime, AnimationState<T> state,
                              Function<String, Animation> lookup, Object animationSource) {
        // Every registered bone snaps back to its rest pose at the start of each frame. GeckoLib
        // instead eases bones that no controller touched back toward rest over its reset tick
        // length.
        for (GeoBone bone : bones.values()) {
            var rest = bone.getInitialSnapshot();
            bone.setRotX(rest.getRotX());
            bone.setRotY(rest.getRotY());
            bone.setRotZ(rest.getRotZ());
            bone.setPosX(rest.getOffsetX());
            bone.setPosY(rest.getOffsetY());
            bone.setPosZ(rest.getOffsetZ());
            bone.setScaleX(rest.getScaleX());
            bone.setScaleY(rest.getScaleY());
            bone.setScaleZ(rest.getScaleZ());
            bone.resetStateChanges();
        }
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            Map<String, AnimationController.BoneValues> result = controller.process(state, animTime, lookup, animationSource);
            for (Map.Entry<String, AnimationController.BoneValues> e : result.entrySet()) {
                GeoBone bone = bones.get(e.getKey());
                // A track whose bone is not in the model is skipped silently. GeckoLib can throw
                // here when it is set to crash on missing bones.
                if (bone == null) continue;
                apply(bone, e.getValue(), controller.isAdditiveRotation());
            }
        }
    }

    private static void apply(GeoBone bone, AnimationController.BoneValues v, boolean additive) {
        var rest = bone.getInitialSnapshot();
        if (!Float.isNaN(v.rot[0])) bone.setRotX((additive ? bone.getRotX() : rest.getRotX()) + v.rot[0]);
        if (!Float.isNaN(v.rot[1])) bone.setRotY((additive ? bone.getRotY() : rest.getRotY()) + v.rot[1]);
        if (!Float.isNaN(v.rot[2])) bone.setRotZ((additive ? bone.getRotZ() : rest.getRotZ()) + v.rot[2]);
        if (!Float.isNaN(v.pos[0])) bone.setPosX(v.pos[0]);
        if (!Float.isNaN(v.pos[1])) bone.setPosY(v.pos[1]);
        if (!Float.isNaN(v.pos[2])) bone.setPosZ(v.pos[2]);
        if (!Float.isNaN(v.scale[0])) bone.setScaleX(v.scale[0]);
        if (!Float.isNaN(v.scale[1])) bone.setScaleY(v.scale[1]);
        if (!Float.isNaN(v.scale[2])) bone.setScaleZ(v.scale[2]);
    }
}
