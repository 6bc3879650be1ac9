package com.lanvetix.wanderers.companion;

/**
 * Per-companion command mode: follow the owner, stay in place, or relax
 * nearby without following.
 */
public enum CommandMode {
    /**
     * The ordinal is the persisted form (see byOrdinal), so reordering these constants remaps
     * saved modes.
     */
    FOLLOW("Following you", 0),
    STAY("Staying here", 1),
    RELAX("Relaxing nearby", 6);

    public final String label;
    /** Allowed horizontal radius for STAY; ignored for FOLLOW; small for RELAX. */
    public final int radius;

    CommandMode(String label, int radius) {
        this.label = label;
        this.radius = radius;
    }

    /** True for any mode where the entity should NOT path to the owner. */
    public boolean isAnchored() {
        // Both STAY and RELAX are "anchored" - the radius used is whichever
        // the current mode declares.
        return this != FOLLOW;
    }

    public static CommandMode byOrdinal(int ordinal) {
        CommandMode[] m = values();
        // Out-of-range or corrupt ordinals fall back to FOLLOW instead of throwing.
        if (ordinal < 0 || ordinal >= m.length) return FOLLOW;
        return m[ordinal];
    }
}
