// Stand-in for com.lanvetix.wanderers.lib.geckolib.animation.state.BoneSnapshot, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation.state;

public class BoneSnapshot {
}
