// Stand-in for GeckoLib's animation.keyframe.Keyframe, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation.keyframe;

import com.lanvetix.wanderers.lib.geckolib.loading.math.MathValue;

/** A span of `length` ticks going from startValue to endValue (linear). */
public record Keyframe<T extends MathValue>(double length, T startValue, T endValue) {
}
