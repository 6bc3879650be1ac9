// Stand-in for GeckoLib's animation.keyframe.KeyframeStack, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation.keyframe;

import java.util.List;

/** The x, y and z keyframe tracks of one transform channel. */
public record KeyframeStack<T extends Keyframe<?>>(List<T> xKeyframes, List<T> yKeyframes, List<T> zKeyframes) {
    public KeyframeStack() {
        this(List.of(), List.of(), List.of());
    }

    public double getLastKeyframeTime() {
        return Math.max(total(xKeyframes), Math.max(total(yKeyframes), total(zKeyframes)));
    }

    private static double total(List<? extends Keyframe<?>> frames) {
        double t = 0;
        for (Keyframe<?> f : frames) t += f.length();
        return t;
    }
}
