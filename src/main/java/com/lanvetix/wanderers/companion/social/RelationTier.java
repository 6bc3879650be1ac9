package com.lanvetix.wanderers.companion.social;

/**
 * The named bands over a pair's relational value (-100..+100), each with a
 * display name, a lower bound and an ARGB colour.
 */
public enum RelationTier {
    NEMESIS      ("Nemesis",       -100, 0xFFC0392B),
    RIVALS       ("Rivals",        -55,  0xFFD9705B),
    WARY         ("Wary",          -25,  0xFFB58A6B),
    ACQUAINTANCES("Acquaintances", -8,   0xFFAAAAAA),
    FRIENDS      ("Friends",        15,  0xFF8FC98F),
    CLOSE_FRIENDS("Close Friends",  40,  0xFF6CCF9C),
    /**
     * Bands must stay in ascending min order; forValue depends on it.
     */
    BEST_FRIENDS ("Best Friends",   70,  0xFF6CC6CF),
    INSEPARABLE  ("Inseparable",    90,  0xFFE0C860);

    public final String displayName;
    /** The floor of this band — the score must be {@code >= min} to reach it. */
    public final int min;
    public final int color;

    RelationTier(String displayName, int min, int color) {
        this.displayName = displayName;
        this.min = min;
        this.color = color;
    }

    public boolean isNegative() {
        // Under -8 means WARY, RIVALS and NEMESIS; ACQUAINTANCES and above are not negative.
        return min < -8;
    }

    /** The tier a relational value falls in (the highest band it meets). */
    public static RelationTier forValue(int value) {
        RelationTier best = NEMESIS;
        // Scans every band and keeps the last one met, so a value of 40 gives CLOSE_FRIENDS;
        // values below -100 still get NEMESIS.
        for (RelationTier t : values()) if (value >= t.min) best = t;
        return best;
    }
}
