// Stand-in for GeckoLib's animation.PlayState, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation;

public enum PlayState {
    CONTINUE, STOP
}
