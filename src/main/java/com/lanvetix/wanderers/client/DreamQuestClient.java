package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.companion.ColumbinaQuest;

import java.util.HashSet;
import java.util.Set;

/**
 * The client's memory of where the dream story has reached: the current stage
 * and the keys of what has already been told.
 *
 * This knowledge decides only <em>what a conversation offers</em>.
 */
public final class DreamQuestClient {

    private static int stage;
    private static final Set<String> told = new HashSet<>();

    private DreamQuestClient() {}

    public static int stage() {
        return stage;
    }

    /**
     * Records the story state: the stage and a comma-separated list of told keys.
     */
    public static void set(int value, String toldCsv) {
        stage = value;
        told.clear();
        for (String k : toldCsv.split(",")) if (!k.isEmpty()) told.add(k);
    }

    /**
     * Whether this companion may bring the dream up. Only while the story is at
     * stage 1–2, and only if the dream has not yet been spoken of with them.
     */
    public static boolean canDiscuss(String companionProfileId) {
        // The upper bound is exclusive: at stage 3 and beyond no companion offers the dream, even
        // one never told.
        return stage >= 1 && stage < 3
                && !told.contains(ColumbinaQuest.keyFor(companionProfileId));
    }

    /** Whether the dream has already been spoken of with this companion. */
    public static boolean wasDreamToldWith(String companionProfileId) {
        return told.contains(ColumbinaQuest.keyFor(companionProfileId));
    }

    /**
     * The conversations recorded as seen, taken from the told keys with the
     * {@code conv:} prefix. Returns the ids without the prefix.
     */
    public static Set<String> seenConversations() {
        // Builds a new set on each call, so callers may change it without touching the told keys.
        Set<String> out = new HashSet<>();
        for (String k : told) {
            if (k.startsWith("conv:")) out.add(k.substring("conv:".length()));
        }
        return out;
    }
}
