// Stand-in for com.lanvetix.wanderers.lib.geckolib.animation.AnimationProcessor, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation;

public class AnimationProcessor {
}
