// Stand-in for com.lanvetix.wanderers.lib.geckolib.animation.keyframe.Keyframe, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation.keyframe;

public class Keyframe {
}
