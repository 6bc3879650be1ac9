// Stand-in for GeckoLib's animation.keyframe.BoneAnimation, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation.keyframe;

import com.lanvetix.wanderers.lib.geckolib.loading.math.MathValue;

/** Keyframes of one bone in one clip. */
public record BoneAnimation(String boneName, KeyframeStack<Keyframe<MathValue>> rotationKeyFrames,
                            KeyframeStack<Keyframe<MathValue>> positionKeyFrames,
                            KeyframeStack<Keyframe<MathValue>> scaleKeyFrames) {
}
