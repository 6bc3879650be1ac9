package com.lanvetix.wanderers.companion.social;

/** What a REPLY BEAT answers. Derived from the opener, never random — a barb draws a
 *  comeback, a kindness draws warmth back, and everything else stays on neutral ground.
 *  Each category holds a mid-thread topic and a closing topic. */
public enum FollowupCategory {
    /** Rivals keep sharpening. */
    RIVAL(BanterTopic.FOLLOWUP_RIVAL, BanterTopic.FOLLOWUP_RIVAL_AFTER),
    /** Warmth begets warmth. */
    WARM(BanterTopic.FOLLOWUP_WARM, BanterTopic.FOLLOWUP_WARM_AFTER),
    /** Everything else stays on neutral ground. */
    NEUTRAL(BanterTopic.FOLLOWUP_NEUTRAL, BanterTopic.FOLLOWUP_NEUTRAL_AFTER);

    /** The mid-thread follow-up topic. */
    public final BanterTopic normal;
    /** The closing follow-up topic. */
    public final BanterTopic after;

    FollowupCategory(BanterTopic normal, BanterTopic after) {
        this.normal = normal;
        this.after = after;
    }

    /** Classify an opener into the reply category that frames its follow-up topic.
     *  @param opener the conversation's opening topic
     *  @return the matching category (defaults to {@link #NEUTRAL}) */
    public static FollowupCategory of(BanterTopic opener) {
        // The switch throws NullPointerException on a null opener. Unlisted topics fall to
        // NEUTRAL.
        return switch (opener) {
            case TAUNT, BARB_RIVAL -> RIVAL;
            case GREET_FRIEND, PRAISE_ALLY, RECALL_MEMORY -> WARM;
            default -> NEUTRAL;
        };
    }

    /** Look up a category by ordinal, returning {@code null} for an out-of-range index
     *  rather than throwing.
     *  @param ordinal a category ordinal */
    public static FollowupCategory byOrdinal(int ordinal) {
        FollowupCategory[] values = values();
        // Callers must handle the null returned for an out-of-range ordinal.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
}
