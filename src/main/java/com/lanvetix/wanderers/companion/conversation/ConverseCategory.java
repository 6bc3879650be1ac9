package com.lanvetix.wanderers.companion.conversation;

/**
 * The fixed menu a player talks to their companion through — four
 * topics, each with its own pool of conversations: what they are
 * feeling, who they are, what they make of where you are, and the road
 * you have walked together.
 */
public enum ConverseCategory {
    /**
     * Each id is the conversation file name and is also used in bag keys, so renaming one makes
     * existing data files unfindable.
     */
    FEELINGS("feelings", "How are you feeling?"),
    ABOUT("about", "Tell me about yourself"),
    PLACE("place", "What of this place?"),
    JOURNEY("journey", "Our journey so far");

    private final String id;
    private final String label;

    ConverseCategory(String id, String label) {
        this.id = id;
        this.label = label;
    }

    /** The conversation file's name — {@code data/<ns>/conversations/<companion>/<id>.json}. */
    public String id() {
        return id;
    }

    /** The name of the option, as the player sees it. */
    public String label() {
        return label;
    }

    /** The category by its file name, or {@code null} for anything unrecognised. */
    public static ConverseCategory byId(String id) {
        // The comparison is exact and case-sensitive, unlike the matching of feeling names.
        for (ConverseCategory c : values()) {
            if (c.id.equals(id)) return c;
        }
        return null;
    }
}
