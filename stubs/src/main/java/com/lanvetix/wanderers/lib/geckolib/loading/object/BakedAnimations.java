// Stand-in for GeckoLib's loading.object.BakedAnimations, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.loading.object;

import com.lanvetix.wanderers.lib.geckolib.animation.Animation;
import java.util.Map;

/** The clips of one .animation.json, by name. */
public record BakedAnimations(Map<String, Animation> animations) {
    public Animation getAnimation(String name) {
        return animations.get(name);
    }
}
