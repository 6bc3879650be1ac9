package com.lanvetix.wanderers.companion.social;

/**
 * What a line of party small-talk is <em>about</em> — the situation, not the script.
 *
 * <p>Lines are chosen by topic and then filled in.
 */
public enum BanterTopic {
    // Opening
    GREET_FRIEND,
    PRAISE_ALLY,
    CHAT_CASUAL,
    BARB_RIVAL,
    TAUNT,
    RECALL_MEMORY,
    // Replying to something just said
    RESPOND_CALM,
    RESPOND_PROUD,
    RESPOND_MEEK,
    RESPOND_WARM,
    RESPOND_CASUAL,
    RESPOND_MEMORY,
    DEFLECT,
    AGREE,
    MAKE_PEACE,
    CONCEDE,
    TRUCE_OFFER,
    TRUCE_ACCEPT,
    // Turning spoken small-talk toward the player
    FOLLOWUP_RIVAL,
    FOLLOWUP_RIVAL_AFTER,
    FOLLOWUP_WARM,
    FOLLOWUP_WARM_AFTER,
    FOLLOWUP_NEUTRAL,
    FOLLOWUP_NEUTRAL_AFTER,
    THANKS,
    // Combat
    COMBAT_ENGAGE,
    COMBAT_KILL,
    COMBAT_HURT,
    COMBAT_LOW_HEALTH,
    COMBAT_OWNER_DANGER,
    COMBAT_ULTIMATE,
    COMBAT_VICTORY,
    // Surroundings
    SENSE_SPOTTED,
    SENSE_BEHIND,
    SENSE_HEARD,
    SENSE_CREEPER,
    /** A hushed sighting. */
    SENSE_WHISPER,
    OWNER_STRUCK,
    /** Arranging the line of march. */
    FORMATION_ORDER,
    FORMATION_ANSWER,
    FORMATION_BLAME,
    FORMATION_ASSURE;

    /** Whether the topic is friendly or easygoing in tone. */
    public boolean isContent() {
        // Anything not listed, including any constant added later, counts as not content.
        return switch (this) {
            case GREET_FRIEND, PRAISE_ALLY, CHAT_CASUAL, RECALL_MEMORY, RESPOND_WARM,
                 RESPOND_CASUAL, RESPOND_MEMORY, FORMATION_ORDER, FORMATION_ANSWER,
                 FORMATION_BLAME, FORMATION_ASSURE -> true;
            default -> false;
        };
    }

    /** Whether the topic is a jab at the other party. */
    public boolean isHostile() {
        // Only these three count as hostile. A topic can be neither content nor hostile, such as
        // RESPOND_MEEK or COMBAT_KILL. No topic is both.
        return this == TAUNT || this == BARB_RIVAL || this == RESPOND_PROUD;
    }
}
