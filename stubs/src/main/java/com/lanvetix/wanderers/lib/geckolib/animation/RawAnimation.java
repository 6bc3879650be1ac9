// Stand-in for com.lanvetix.wanderers.lib.geckolib.animation.RawAnimation, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation;

public class RawAnimation {
}
