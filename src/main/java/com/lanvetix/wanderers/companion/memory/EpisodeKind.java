package com.lanvetix.wanderers.companion.memory;

import com.lanvetix.wanderers.companion.Emotion;

/**
 * Which shared moment an {@link Episode} records. Each kind carries its significance, the mood it leaves behind and
 * whether it is a one-time moment.
 */
public enum EpisodeKind {
    /**
     * Ordinal order matters for nothing shown here, but byName matches these constant names, so
     * renaming one drops it from data files.
     */
    CREEPER_SCARE(6, Emotion.PLAYFUL, false),
    NEAR_DEATH(7, Emotion.TENSE, false),
    BOSS_SLAIN(10, Emotion.CONFIDENT, false),
    NOTABLE_KILL(4, Emotion.CONFIDENT, false),
    ALLY_FELL(9, Emotion.SAD, false),
    FIRST_NETHER(8, Emotion.ENCHANTED, true),
    FIRST_END(8, Emotion.ENCHANTED, true),
    BIG_FALL(5, Emotion.PLAYFUL, false),
    // The first night spent in a home.
    HOME_FIRST_NIGHT(5, Emotion.ENCHANTED, false),
    // A storm weathered at home.
    HOME_STORM(3, Emotion.TENSE, false),
    // A long wait at home for the player to return.
    HOME_LONG_WAIT(7, Emotion.SAD, false);

    /** How much the moment weighs, 1 to 10. */
    public final int significance;

    /** The mood the moment leaves behind. */
    public final Emotion mood;

    /** Whether this is a one-time moment. */
    public final boolean once;

    EpisodeKind(int significance, Emotion mood, boolean once) {
        this.significance = significance;
        this.mood = mood;
        this.once = once;
    }

    /** The kind with this enum name, or null when there is none. */
    public static EpisodeKind byName(String name) {
        // Names are matched exactly and case-sensitively, as valueOf requires, so data files must
        // use the constant names as written.
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
