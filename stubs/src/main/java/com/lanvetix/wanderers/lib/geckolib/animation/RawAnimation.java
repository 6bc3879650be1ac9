// Stand-in for GeckoLib's animation.RawAnimation, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/** A queue of named clips with how each plays; built fluently, compared by its stages. */
public final class RawAnimation {
    private final List<Stage> animationList = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation then(String animationName, Animation.LoopType loopType) {
        animationList.add(new Stage(animationName, loopType, 1));
        return this;
    }

    public RawAnimation thenPlay(String animationName) { return then(animationName, Animation.LoopType.PLAY_ONCE); }
    public RawAnimation thenLoop(String animationName) { return then(animationName, Animation.LoopType.LOOP); }
    public RawAnimation thenPlayAndHold(String animationName) { return then(animationName, Animation.LoopType.HOLD_ON_LAST_FRAME); }

    public List<Stage> getAnimationStages() {
        return animationList;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof RawAnimation r && r.animationList.equals(animationList);
    }

    @Override
    public int hashCode() {
        return animationList.hashCode();
    }

    @Override
    public String toString() {
        return "RawAnimation" + animationList;
    }

    /**
     * The stub's controller never reads additionalTicks, and there is no thenWait. In GeckoLib,
     * this field holds the pause length of wait stages.
     */
    public record Stage(String animationName, Animation.LoopType loopType, int additionalTicks) {
    }
}
