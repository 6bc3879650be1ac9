// Stand-in for GeckoLib's animation.Animation, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animation;

import com.google.gson.JsonElement;
import com.lanvetix.wanderers.lib.geckolib.animation.keyframe.BoneAnimation;
import java.util.Locale;

/** One baked clip: its name, length in ticks, loop type and per-bone keyframes. */
public record Animation(String name, double length, LoopType loopType, BoneAnimation[] boneAnimations) {

    public enum LoopType {
        DEFAULT, PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP;

        /** Reads a "loop" value: true, false, or "hold_on_last_frame". */
        public static LoopType fromJson(JsonElement json) {
            if (json == null || !json.isJsonPrimitive()) return PLAY_ONCE;
            if (json.getAsJsonPrimitive().isBoolean()) return json.getAsBoolean() ? LOOP : PLAY_ONCE;
            String s = json.getAsString().toLowerCase(Locale.ROOT);
            return switch (s) {
                case "true", "loop" -> LOOP;
                case "hold_on_last_frame" -> HOLD_ON_LAST_FRAME;
                default -> PLAY_ONCE;
            };
        }
    }
}
