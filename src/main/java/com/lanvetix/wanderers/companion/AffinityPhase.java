package com.lanvetix.wanderers.companion;

/**
 * Relationship phases by affinity value. Negative phases run from
 * {@link #COLD} down to {@link #ABANDONING}; non-negative ones from
 * {@link #ACQUAINTANCE} up to {@link #DEVOTED}.
 */
public enum AffinityPhase {
    /**
     * Thresholds are inclusive bounds: negatives match at or below, non-negatives at or above.
     * Declaration order matters, since ordinals are compared and next-phase lookups use them.
     */
    ABANDONING(-75, "Abandoning"),
    HOSTILE(-50, "Hostile"),
    RESENTFUL(-25, "Resentful"),
    /**
     * -1 makes every negative value below zero Cold until -25.
     */
    COLD(-1, "Cold"),
    ACQUAINTANCE(0, "Acquaintance"),
    FRIENDLY(25, "Friendly"),
    TRUSTED(50, "Trusted"),
    CLOSE(75, "Close"),
    DEVOTED(90, "Devoted");

    public final int threshold;
    public final String displayName;

    AffinityPhase(int threshold, String displayName) {
        this.threshold = threshold;
        this.displayName = displayName;
    }

    public boolean isNegative() { return threshold < 0; }

    /** True when this phase is at or past the given negative phase (deeper resentment). */
    public boolean isAtLeastAsNegativeAs(AffinityPhase other) {
        // Lower ordinal means deeper, so ABANDONING counts as at least as negative as any negative
        // phase.
        return isNegative() && this.ordinal() <= other.ordinal();
    }

    public static AffinityPhase fromAffinity(int a) {
        if (a < 0) {
            if (a <= ABANDONING.threshold) return ABANDONING;
            if (a <= HOSTILE.threshold) return HOSTILE;
            if (a <= RESENTFUL.threshold) return RESENTFUL;
            return COLD;
        }
        if (a >= DEVOTED.threshold) return DEVOTED;
        if (a >= CLOSE.threshold) return CLOSE;
        if (a >= TRUSTED.threshold) return TRUSTED;
        if (a >= FRIENDLY.threshold) return FRIENDLY;
        return ACQUAINTANCE;
    }

    /** Progress through this phase toward the next, capped at 1; always 1 for the last phase. */
    public float progressIn(int affinity) {
        return switch (this) {
            // Negative phases measure progress deeper into resentment, e.g. -85 in ABANDONING
            // gives 0.4; values reported for affinities outside the phase are not clamped below 0.
            case ABANDONING -> Math.min(1f, (-affinity - 75) / 25f);
            case HOSTILE -> Math.min(1f, (-affinity - 50) / 25f);
            case RESENTFUL -> Math.min(1f, (-affinity - 25) / 25f);
            case COLD -> Math.min(1f, (-affinity) / 25f);
            default -> {
                AffinityPhase[] all = AffinityPhase.values();
                int idx = this.ordinal();
                // DEVOTED is last, so it always reports 1.
                if (idx + 1 >= all.length) yield 1f;
                int next = all[idx + 1].threshold;
                int span = next - this.threshold;
                // E.g. FRIENDLY at 40: (40 - 25) / 25 = 0.6.
                yield span <= 0 ? 1f : Math.min(1f, (float) (affinity - this.threshold) / span);
            }
        };
    }
}
