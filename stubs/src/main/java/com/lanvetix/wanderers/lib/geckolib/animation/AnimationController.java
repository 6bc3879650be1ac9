// Stand-in for com.lanvetix.wanderers.lib.geckolib.animation.AnimationController, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation;

public class AnimationController {
}
