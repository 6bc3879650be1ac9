package com.lanvetix.wanderers.companion;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each player's party preferences, as the client last sent them ({@code OwnerPrefsPayload}).
 * A player who never sent any gets the client's defaults.
 */
public final class OwnerPrefs {

    /** Whether companions fall back when the leader sprints, and the catch-up distance in blocks. */
    public record Prefs(boolean retreatWithLeader, int catchUpDistance) {}

    /** The client's defaults, and the range its settings keep the distance in. */
    private static final Prefs DEFAULT = new Prefs(true, 20);
    private static final int MIN_CATCH_UP = 12, MAX_CATCH_UP = 48;

    private static final Map<UUID, Prefs> BY_PLAYER = new ConcurrentHashMap<>();

    private OwnerPrefs() {}

    /** Stores a player's prefs; the distance is kept within the client's 12..48. */
    public static void set(UUID player, boolean retreatWithLeader, int catchUpDistance) {
        int distance = Math.max(MIN_CATCH_UP, Math.min(MAX_CATCH_UP, catchUpDistance));
        BY_PLAYER.put(player, new Prefs(retreatWithLeader, distance));
    }

    public static Prefs of(UUID player) {
        return BY_PLAYER.getOrDefault(player, DEFAULT);
    }
}
