package com.lanvetix.wanderers.companion.social.village;

import com.lanvetix.wanderers.compat.McaCompat;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.npc.Villager;

/**
 * How a companion regards a villager, derived from the villager's MCA
 * personality.
 */
public enum VillagerStance {
    WARM,
    SHY,
    PRICKLY,
    STRANGE,
    LOW;

    /** Each known personality and the stance that answers it. */
    private static final Map<String, VillagerStance> BY_PERSONALITY = Map.ofEntries(
            Map.entry("unassigned", WARM),

            Map.entry("anxious", SHY),
            Map.entry("introverted", SHY),
            Map.entry("sensitive", SHY),

            Map.entry("crabby", PRICKLY),
            Map.entry("greedy", PRICKLY),

            Map.entry("odd", STRANGE),
            Map.entry("playful", STRANGE),
            Map.entry("flirty", STRANGE),

            Map.entry("gloomy", LOW),
            Map.entry("relaxed", LOW),

            Map.entry("friendly", WARM),
            Map.entry("upbeat", WARM),
            Map.entry("extroverted", WARM),
            Map.entry("peaceful", WARM));

    /** The personalities this engine knows. */
    public static Set<String> personalities() {
        // These keys are also the only personality keys accepted in townsfolk.json, besides
        // "default".
        return BY_PERSONALITY.keySet();
    }

    /**
     * @return the stance for this personality, or {@link #WARM} for a
     *         {@code null} or unrecognised one
     */
    public static VillagerStance of(String personality) {
        if (personality == null) return WARM;
        // An unrecognised personality gets WARM, the same as "unassigned".
        return BY_PERSONALITY.getOrDefault(personality.toLowerCase(Locale.ROOT), WARM);
    }

    /** Reads the stance off a real villager, or {@code null} if it has no personality. */
    public static VillagerStance read(Villager villager) {
        String personality = McaCompat.personality(villager);
        // Null is passed through rather than mapped to WARM, so callers can tell when there is no
        // personality at all.
        return personality == null ? null : of(personality);
    }

    /** The stance's name as used in talk JSON (matched case-insensitively). */
    public String key() {
        // Renaming a constant changes the JSON key that authors must write.
        return name();
    }
}
