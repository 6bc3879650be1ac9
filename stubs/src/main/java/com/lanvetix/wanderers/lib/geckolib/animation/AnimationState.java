// Stand-in for com.lanvetix.wanderers.lib.geckolib.animation.AnimationState, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation;

public class AnimationState {
}
