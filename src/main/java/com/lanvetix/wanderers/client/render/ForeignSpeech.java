package com.lanvetix.wanderers.client.render;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Client-side speech lines keyed by entity id, each living for a fixed number
 * of game ticks and drained per client tick.
 */
public final class ForeignSpeech {
    /**
     * startTick is the client level game time at put.
     */
    public record Line(String text, long startTick, int ticks, int tint) {
        /** Ticks into the line at this tick, fractional within it. */
        public float age(long now, float pt) {
            // pt is the partial tick, so age rises smoothly between ticks.
            return (now - startTick) + pt;
        }
    }

    // Bounded against a misbehaving server.
    private static final int MAX_ENTRIES = 64;

    /**
     * A plain HashMap. Every method reads and writes it without locking.
     */
    private static final Map<Integer, Line> LINES = new HashMap<>();

    private ForeignSpeech() {}

    /** A blank or null line, or a non-positive duration, clears the slot. */
    public static void put(int entityId, String line, int ticks, int tint) {
        if (line == null || line.isBlank() || ticks <= 0) { LINES.remove(entityId); return; }
        // When full, only entities that already have a line may replace it.
        if (LINES.size() >= MAX_ENTRIES && !LINES.containsKey(entityId)) return;
        // With no level loaded, startTick is 0.
        LINES.put(entityId, new Line(line, clientTick(), ticks, tint));
    }

    public static Line get(int entityId) { return LINES.get(entityId); }
    public static boolean isEmpty() { return LINES.isEmpty(); }

    public static void tick() {
        if (LINES.isEmpty()) return;
        long now = clientTick();
        Iterator<Map.Entry<Integer, Line>> it = LINES.entrySet().iterator();
        while (it.hasNext()) {
            Line line = it.next().getValue();
            // A line expires once whole ticks elapsed reach its duration. A 1-tick line is dropped
            // on the first tick after its put.
            if (now - line.startTick() >= line.ticks()) it.remove();
        }
    }

    public static void clear() { LINES.clear(); }

    private static long clientTick() {
        var mc = Minecraft.getInstance();
        // This is 0 when no level is loaded, so lines stamped then are measured from tick 0.
        return mc.level == null ? 0 : mc.level.getGameTime();
    }
}
