// Stand-in for com.lanvetix.wanderers.lib.geckolib.loading.object.BakedAnimations, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.loading.object;

public class BakedAnimations {
}
