package com.lanvetix.wanderers.companion.social;

import java.util.Locale;

/**
 * How a nominee reacts to being nominated main peacemaker. Each reaction has
 * its own line section in the peacemaker dialogue, named by {@link #key()}.
 */
public enum PeacemakerReaction {
    ACCEPT,
    INDIFFERENT,
    REFUSE;

    /** The dialogue section holding this reaction's lines. */
    public String key() {
        // REFUSE maps to "refuse"; Locale.ROOT keeps the section names the same whatever the
        // server locale.
        return name().toLowerCase(Locale.ROOT);
    }
}
