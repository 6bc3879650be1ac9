// Stand-in for com.lanvetix.wanderers.lib.geckolib.animatable.instance.AnimatableInstanceCache, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animatable.instance;

public class AnimatableInstanceCache {
}
