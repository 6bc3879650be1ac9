// Stand-in for com.lanvetix.wanderers.lib.geckolib.animation.keyframe.KeyframeStack, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation.keyframe;

public class KeyframeStack {
}
