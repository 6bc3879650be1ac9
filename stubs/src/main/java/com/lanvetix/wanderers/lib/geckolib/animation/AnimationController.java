// Stand-in for GeckoLib's animation.AnimationController, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation;

import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.animation.keyframe.BoneAnimation;
import com.lanvetix.wanderers.lib.geckolib.animation.keyframe.Keyframe;
import com.lanvetix.wanderers.lib.geckolib.loading.math.MathValue;
import com.lanvetix.wanderers.lib.geckolib.loading.math.MolangQueries;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;

/**
 * Runs a state handler each frame, keeps the clip queue it asks for (or a triggered clip), and
 * samples the current clip's keyframes into per-bone values, blending over transitions.
 */
public class AnimationController<T extends GeoAnimatable> {
    public enum State { RUNNING, TRANSITIONING, PAUSED, STOPPED }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    /** Picks bones by name (not generic, so raw controllers take method references too). */
    @FunctionalInterface
    public interface BoneFilter {
        boolean test(String boneName);
    }

    /** Sampled transform of one bone (radians / model units / factor); NaN where the clip has no track. */
    public static final class BoneValues {
        public final float[] rot = {Float.NaN, Float.NaN, Float.NaN};
        public final float[] pos = {Float.NaN, Float.NaN, Float.NaN};
        public final float[] scale = {Float.NaN, Float.NaN, Float.NaN};
    }

    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, RawAnimation> triggerableAnimations = new LinkedHashMap<>();
    protected final Queue<AnimationProcessor.QueuedAnimation> animationQueue = new ArrayDeque<>();
    protected double transitionLength;
    protected boolean nearestTransitions;
    protected BoneFilter softBones;
    protected int softBoneTicks;
    protected boolean additiveRotation;
    protected Function<T, Double> animationSpeedModifier = a -> 1d;
    protected RawAnimation triggeredAnimation;
    protected RawAnimation currentRawAnimation;
    protected AnimationProcessor.QueuedAnimation currentAnimation;
    protected State animationState = State.STOPPED;
    protected double tickOffset;
    protected boolean needsAnimationReload;
    protected Function<String, Animation> animationLookup;
    private Object animationSource;
    private double lastTick;
    private double transitionStart;
    private Map<String, BoneValues> transitionFrom = Map.of();
    private Map<String, BoneValues> lastOutput = Map.of();

    public AnimationController(T animatable, AnimationStateHandler<T> handler) {
        this(animatable, "base_controller", 0, handler);
    }

    public AnimationController(T animatable, String name, AnimationStateHandler<T> handler) {
        this(animatable, name, 0, handler);
    }

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = handler;
    }

    public String getName() { return name; }
    public T getAnimatable() { return animatable; }
    public State getAnimationState() { return animationState; }
    public AnimationProcessor.QueuedAnimation getCurrentAnimation() { return currentAnimation; }
    public RawAnimation getCurrentRawAnimation() { return currentRawAnimation; }
    public boolean isPlayingTriggeredAnimation() { return triggeredAnimation != null && animationState != State.STOPPED; }
    public boolean isAdditiveRotation() { return additiveRotation; }

    public AnimationController<T> transitionLength(int ticks) {
        this.transitionLength = ticks;
        return this;
    }

    /** Rotations transition along the shortest way round. */
    public AnimationController<T> nearestTransitions() {
        this.nearestTransitions = true;
        return this;
    }

    /** Bones whose name matches blend into new clips over `ticks` instead of the controller's transition. */
    public AnimationController<T> softBones(BoneFilter bones, int ticks) {
        this.softBones = bones;
        this.softBoneTicks = ticks;
        return this;
    }

    /** This controller's rotations add onto the pose the earlier controllers left. */
    public AnimationController<T> additiveRotation() {
        this.additiveRotation = true;
        return this;
    }

    public AnimationController<T> setAnimationSpeedHandler(Function<T, Double> speedHandler) {
        this.animationSpeedModifier = speedHandler;
        return this;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    /** Whether the model this controller last ran on has a clip of that name. */
    public boolean hasAnimation(String name) {
        return animationLookup != null && animationLookup.apply(name) != null;
    }

    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (needsAnimationReload || !rawAnimation.equals(currentRawAnimation)) {
            currentRawAnimation = rawAnimation;
            needsAnimationReload = true;
        }
    }

    public void forceAnimationReset() {
        needsAnimationReload = true;
    }

    public void stop() {
        animationState = State.STOPPED;
        currentAnimation = null;
        currentRawAnimation = null;
        triggeredAnimation = null;
        animationQueue.clear();
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerableAnimations.get(animName);
        if (anim == null) return false;
        triggeredAnimation = anim;
        currentRawAnimation = null;
        needsAnimationReload = true;
        if (animationState == State.STOPPED) animationState = State.TRANSITIONING;
        return true;
    }

    public void stopTriggeredAnimation(String animName) {
        if (triggeredAnimation != null && (animName == null || triggerableAnimations.get(animName) == triggeredAnimation))
            stop();
    }

    // ---- processing (called by AnimationProcessor each frame) ----

    double speed() {
        Double s = animationSpeedModifier.apply(animatable);
        return s == null ? 1 : s;
    }

    /**
     * Runs the handler (unless a triggered clip plays), advances the queue and samples the clip at
     * `tick`; returns bone values by bone name (empty when stopped).
     */
    @SuppressWarnings("unchecked")
    Map<String, BoneValues> process(AnimationState<T> state, double tick, Function<String, Animation> lookup,
                                    Object animationSource) {
        this.animationLookup = lookup;
        // Another animation file (e.g. a new form's) reloads the clip by name from it.
        if (!java.util.Objects.equals(animationSource, this.animationSource)) {
            this.animationSource = animationSource;
            if (currentRawAnimation != null) needsAnimationReload = true;
        }
        state.withController(this);
        if (triggeredAnimation != null) {
            if (needsAnimationReload) currentRawAnimation = triggeredAnimation;
        } else if (stateHandler.handle(state) == PlayState.STOP) {
            stop();
            lastOutput = Map.of();
            return lastOutput;
        }
        // Here the speed factor multiplies the whole incoming tick, and only then is tickOffset
        // subtracted. GeckoLib instead multiplies the time elapsed since the clip started. With a
        // constant speed both give the same clip time. When the speed changes, clip time here
        // moves by the change in factor times the full tick count.
        double adjusted = tick * speed();
        if (needsAnimationReload && currentRawAnimation != null) {
            needsAnimationReload = false;
            animationQueue.clear();
            for (RawAnimation.Stage stage : currentRawAnimation.getAnimationStages()) {
                Animation a = lookup.apply(stage.animationName());
                if (a != null) animationQueue.add(new AnimationProcessor.QueuedAnimation(a, stage.loopType()));
            }
            currentAnimation = animationQueue.poll();
            if (currentAnimation == null) {
                animationState = State.STOPPED;
                triggeredAnimation = null;
                return lastOutput = Map.of();
            }
            // Blend from what this controller showed last frame (nothing if it was stopped).
            transitionFrom = lastOutput;
            transitionStart = adjusted;
            // Here the clip's clock starts together with the transition, so the clip is already
            // advancing while it is blended in. GeckoLib instead eases bones toward the clip's
            // first keyframe for the transition length and starts the clip only after that.
            tickOffset = adjusted;
            animationState = transitionLength > 0 || softBones != null ? State.TRANSITIONING : State.RUNNING;
        }
        if (currentAnimation == null) return lastOutput = Map.of();
        double animTime = adjusted - tickOffset;
        Animation anim = currentAnimation.animation();
        if (animTime >= anim.length()) {
            Animation.LoopType loop = currentAnimation.loopType() == Animation.LoopType.DEFAULT ? anim.loopType() : currentAnimation.loopType();
            switch (loop) {
                case LOOP -> {
                    tickOffset += anim.length() <= 0 ? animTime : Math.floor(animTime / anim.length()) * anim.length();
                    animTime = adjusted - tickOffset;
                }
                case HOLD_ON_LAST_FRAME -> animTime = anim.length();
                default -> {
                    AnimationProcessor.QueuedAnimation next = animationQueue.poll();
                    if (next == null) {
                        if (triggeredAnimation != null) {
                            triggeredAnimation = null;
                            needsAnimationReload = true;
                        }
                        animationState = State.STOPPED;
                        currentAnimation = null;
                        return lastOutput = Map.of();
                    }
                    currentAnimation = next;
                    tickOffset += anim.length();
                    animTime = adjusted - tickOffset;
                    anim = next.animation();
                }
            }
        }
        lastTick = animTime;
        Map<String, BoneValues> out;
        {
            Animation clip = anim;
            double at = animTime;
            Map<String, BoneValues>[] sampled = new Map[1];
            // Molang in keyframes reads this controller's clip time and the animatable.
            MolangQueries.withActor(new MolangQueries.Actor<>(animatable, at, tick, state.getPartialTick(), state.isMoving()),
                    () -> sampled[0] = sample(clip, at));
            out = sampled[0];
        }
        if (animationState == State.TRANSITIONING) {
            double since = adjusted - transitionStart;
            boolean blending = false;
            for (Map.Entry<String, BoneValues> e : out.entrySet()) {
                double len = softBones != null && softBones.test(e.getKey()) ? softBoneTicks : transitionLength;
                BoneValues from = transitionFrom.get(e.getKey());
                // A bone this controller did not output last frame takes the new clip's value at
                // once, with no blend. GeckoLib transitions every animated bone from its current
                // snapshot.
                if (from == null || len <= 0 || since >= len) continue;
                blending = true;
                blend(from, e.getValue(), (float) (since / len));
            }
            if (!blending && since >= Math.max(transitionLength, softBones != null ? softBoneTicks : 0)) animationState = State.RUNNING;
        }
        return lastOutput = out;
    }

    private void blend(BoneValues from, BoneValues to, float t) {
        for (int i = 0; i < 3; i++) {
            if (!Float.isNaN(from.rot[i]) && !Float.isNaN(to.rot[i])) {
                float d = to.rot[i] - from.rot[i];
                if (nearestTransitions) d = (float) Math.IEEEremainder(d, Math.PI * 2);
                to.rot[i] = from.rot[i] + d * t;
            }
            if (!Float.isNaN(from.pos[i]) && !Float.isNaN(to.pos[i])) to.pos[i] = from.pos[i] + (to.pos[i] - from.pos[i]) * t;
            if (!Float.isNaN(from.scale[i]) && !Float.isNaN(to.scale[i])) to.scale[i] = from.scale[i] + (to.scale[i] - from.scale[i]) * t;
        }
    }

    private static Map<String, BoneValues> sample(Animation anim, double time) {
        Map<String, BoneValues> out = new HashMap<>();
        for (BoneAnimation ba : anim.boneAnimations()) {
            BoneValues v = new BoneValues();
            sampleInto(ba.rotationKeyFrames().xKeyframes(), time, v.rot, 0, (float) -Math.PI / 180f);
            sampleInto(ba.rotationKeyFrames().yKeyframes(), time, v.rot, 1, (float) -Math.PI / 180f);
            sampleInto(ba.rotationKeyFrames().zKeyframes(), time, v.rot, 2, (float) Math.PI / 180f);
            sampleInto(ba.positionKeyFrames().xKeyframes(), time, v.pos, 0, 1f);
            sampleInto(ba.positionKeyFrames().yKeyframes(), time, v.pos, 1, 1f);
            sampleInto(ba.positionKeyFrames().zKeyframes(), time, v.pos, 2, 1f);
            sampleInto(ba.scaleKeyFrames().xKeyframes(), time, v.scale, 0, 1f);
            sampleInto(ba.scaleKeyFrames().yKeyframes(), time, v.scale, 1, 1f);
            sampleInto(ba.scaleKeyFrames().zKeyframes(), time, v.scale, 2, 1f);
            out.put(ba.boneName(), v);
        }
        return out;
    }

    /**
     * Interpolation here is always linear and clamped to the keyframe's span. GeckoLib applies
     * each keyframe's easing type and easing arguments.
     */
    private static void sampleInto(List<Keyframe<MathValue>> frames, double time, float[] into, int axis, float factor) {
        if (frames == null || frames.isEmpty()) return;
        double t = 0;
        for (Keyframe<MathValue> f : frames) {
            if (time <= t + f.length()) {
                double k = f.length() <= 0 ? 1 : (time - t) / f.length();
                double s = f.startValue().get(), e = f.endValue().get();
                into[axis] = (float) (s + (e - s) * Math.max(0, Math.min(1, k))) * factor;
                return;
            }
            t += f.length();
        }
        into[axis] = (float) frames.get(frames.size() - 1).endValue().get() * factor;
    }
}
