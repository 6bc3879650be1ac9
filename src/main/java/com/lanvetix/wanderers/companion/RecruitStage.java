package com.lanvetix.wanderers.companion;

/**
 * Where a stranger stands on the road to recruitment.
 */
public enum RecruitStage {
    /** Fresh spawn. */
    STRANGER,
    /** A task has been given; not yet recruited. */
    TASKED,
    /** Ready to be recruited. */
    READY,
    /** Recruited. */
    RECRUITED;

    /** Persistence-safe lookup; unknown data reads as STRANGER. */
    public static RecruitStage byOrdinal(int ordinal) {
        RecruitStage[] all = values();
        // An out-of-range ordinal from saved data reads as STRANGER instead of throwing.
        // Reordering the constants changes what saved ordinals mean.
        return ordinal < 0 || ordinal >= all.length ? STRANGER : all[ordinal];
    }
}
