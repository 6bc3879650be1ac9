package com.lanvetix.wanderers.companion.traversal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvetix.wanderers.Wanderers;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Baked traversal clip data for one profile, read from the classpath and cached
 * per profile id. Each clip may carry its length in ticks, its root motion (total
 * and per tick), named event ticks, contact points and a strike window.
 */
public final class TraversalClips {

    /**
     * Keyed by profile id. Files that are missing or fail to load are cached as NONE too, so they
     * are never read again.
     */
    private static final Map<String, TraversalClips> CACHE = new ConcurrentHashMap<>();
    /**
     * Shared empty instance: every lookup on it returns its fallback, null, NaN, -1 or an empty
     * array.
     */
    private static final TraversalClips NONE = new TraversalClips(new JsonObject());

    private final JsonObject clips;
    /** Clips with the same schema, consulted only when a name is missing from {@code clips}. */
    private final JsonObject alternatives;

    private TraversalClips(JsonObject clips) {
        this(clips, new JsonObject());
    }

    private TraversalClips(JsonObject clips, JsonObject alternatives) {
        this.clips = clips;
        this.alternatives = alternatives;
    }

    /** Reads {@code /data/<namespace>/companion/traversal/<path>.json} for a
     *  "namespace:path" id; a bare id resolves under data/wanderers. */
    public static TraversalClips of(String profileId) {
        // load runs at most once per id; later calls get the cached instance even if it is NONE.
        return CACHE.computeIfAbsent(profileId, TraversalClips::load);
    }

    private static TraversalClips load(String profileId) {
        // Only the first colon splits the id, so "a:b:c" reads namespace "a" and path "b:c".
        int colon = profileId.indexOf(':');
        String ns = colon < 0 ? "wanderers" : profileId.substring(0, colon);
        String path = colon < 0 ? profileId : profileId.substring(colon + 1);
        String file = "/data/" + ns + "/companion/traversal/" + path + ".json";
        try (InputStream in = TraversalClips.class.getResourceAsStream(file)) {
            // A resource that is absent yields NONE quietly; only read or parse failures are
            // logged.
            if (in == null) return NONE;
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Without a "clips" object the file counts as empty, even if it has "alternatives".
            return root.has("clips")
                    ? new TraversalClips(root.getAsJsonObject("clips"),
                            root.has("alternatives") ? root.getAsJsonObject("alternatives") : new JsonObject())
                    : NONE;
        } catch (Exception e) {
            Wanderers.LOGGER.error("Bad traversal clip data {}: {}", file, e.toString());
            return NONE;
        }
    }

    /** Looks the clip up in {@code clips} first, then in {@code alternatives}. */
    private JsonObject clip(String name) {
        JsonElement e = clips.get(name);
        if (e == null) e = alternatives.get(name);
        // The fallback to alternatives happens only when the name is absent from clips; a
        // non-object entry in clips gives null without consulting alternatives.
        return (e == null || !e.isJsonObject()) ? null : e.getAsJsonObject();
    }

    /** Absolute root displacement along the axis per tick of the clip, or
     *  fallback when the clip shows no measurable motion there. */
    public double speed(String clip, String axis, double fallback) {
        JsonObject c = clip(clip);
        if (c == null || !c.has("root_total") || !c.has("ticks")) return fallback;
        JsonObject total = c.getAsJsonObject("root_total");
        double v = total.has(axis) ? Math.abs(total.get(axis).getAsDouble()) : 0;
        // Written as !(v > 0.001) so NaN also falls back. For example, root_total x = -3.2 over 16
        // ticks gives 0.2 per tick; ticks of 0 or less divide by 1.
        if (!(v > 0.001)) return fallback;
        return v / Math.max(1, c.get("ticks").getAsInt());
    }

    public boolean has(String clip) { return clip(clip) != null; }

    /** Ticks the clip runs for; fallback if there is no such clip or length. */
    public int ticks(String clip, int fallback) {
        JsonObject c = clip(clip);
        return c == null || !c.has("ticks") ? fallback : c.get("ticks").getAsInt();
    }

    /** Tick of the named event in the clip, or fallback when it is not recorded. */
    public int event(String clip, String event, int fallback) {
        JsonObject c = clip(clip);
        if (c == null || !c.has("events") || !c.get("events").isJsonObject()) return fallback;
        JsonObject ev = c.getAsJsonObject("events");
        return ev.has(event) ? ev.get(event).getAsInt() : fallback;
    }

    /** How far above her origin the grip point sits while she hangs. */
    public double gripAbove(double fallback) {
        JsonObject c = clip("hang_idle");
        if (c == null || !c.has("grip")) return fallback;
        JsonObject g = c.getAsJsonObject("grip");
        return g.has("above_origin") ? g.get("above_origin").getAsDouble() : fallback;
    }

    /** How far ahead of her origin the grip point sits while she hangs. */
    public double gripAhead(double fallback) {
        JsonObject c = clip("hang_idle");
        if (c == null || !c.has("grip")) return fallback;
        JsonObject g = c.getAsJsonObject("grip");
        return g.has("ahead_of_origin") ? g.get("ahead_of_origin").getAsDouble() : fallback;
    }

    /** How far above her origin the ceiling contact sits while she clings to a ceiling. */
    public double ceilingBelow(double fallback) {
        JsonObject c = clip("ceiling_idle");
        if (c == null || !c.has("ceiling")) return fallback;
        JsonObject g = c.getAsJsonObject("ceiling");
        return g.has("above_origin") ? g.get("above_origin").getAsDouble() : fallback;
    }

    /** How far ahead of her origin the wall stands while she clings to it. */
    public double wallOff(double fallback) {
        JsonObject c = clip("wall_cling_idle");
        if (c == null || !c.has("wall")) return fallback;
        JsonObject g = c.getAsJsonObject("wall");
        return g.has("ahead_of_origin") ? g.get("ahead_of_origin").getAsDouble() : fallback;
    }

    /** All ticks recorded for the named event; empty when there are none. */
    public int[] eventList(String clip, String event) {
        JsonObject c = clip(clip);
        if (c == null || !c.has("events") || !c.get("events").isJsonObject()) return new int[0];
        JsonElement e = c.getAsJsonObject("events").get(event);
        if (e == null || !e.isJsonArray()) return new int[0];
        JsonArray a = e.getAsJsonArray();
        int[] out = new int[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsInt();
        return out;
    }

    public double root(String clip, String axis, int tick) {
        JsonObject c = clip(clip);
        // NaN means the clip has no per-tick data at all, while 0 means the axis is missing or its
        // curve is empty, so callers can tell "no data" from "no motion".
        if (c == null || !c.has("root_per_tick")) return Double.NaN;
        JsonObject per = c.getAsJsonObject("root_per_tick");
        if (!per.has(axis)) return 0;
        JsonArray curve = per.getAsJsonArray(axis);
        if (curve.isEmpty()) return 0;
        // The tick is clamped to the curve: on a 20-entry curve, tick -3 reads entry 0 and tick 40
        // reads entry 19.
        return curve.get(Math.max(0, Math.min(curve.size() - 1, tick))).getAsDouble();
    }

    /** A clip's strike window (meet and hit) and the ideal target point in the
     *  body's own frame, forward and right. */
    public record Strike(double meet, double hit, double forward, double right, boolean low, boolean through) {
        public double distance() { return Math.hypot(forward, right); }
        /** Signed angle in degrees off her nose: zero dead ahead, negative to the
         *  right, positive to the left. */
        public double angle() { return Math.toDegrees(Math.atan2(-right, forward)); }
    }

    @Nullable
    public Strike strike(String clip) {
        // Once "strike" is present it must carry meet, hit and an ideal array of at least two
        // numbers; low and through default to false.
        JsonObject c = clip(clip);
        if (c == null || !c.has("strike")) return null;
        JsonObject s = c.getAsJsonObject("strike");
        JsonArray ideal = s.getAsJsonArray("ideal");
        return new Strike(s.get("meet").getAsDouble(), s.get("hit").getAsDouble(),
                ideal.get(0).getAsDouble(), ideal.get(1).getAsDouble(),
                s.has("low") && s.get("low").getAsBoolean(),
                s.has("through") && s.get("through").getAsBoolean());
    }

    /** Whether the clip's per-tick root motion carries a yaw channel. */
    public boolean hasYaw(String clip) {
        JsonObject c = clip(clip);
        return c != null && c.has("root_per_tick")
                && c.getAsJsonObject("root_per_tick").has("yaw");
    }

    /** The clip's total root displacement along the axis, or fallback. */
    public double total(String clip, String axis, double fallback) {
        JsonObject c = clip(clip);
        if (c == null || !c.has("root_total")) return fallback;
        JsonObject t = c.getAsJsonObject("root_total");
        return t.has(axis) ? t.get(axis).getAsDouble() : fallback;
    }

    /** The fraction of a root axis's total displacement covered at `tick`,
     *  clamped to 0..1 and read from the per-tick curve; -1 if there is no such
     *  curve or the total is too small. */
    public double progress(String clip, String axis, int tick) {
        JsonObject c = clip(clip);
        if (c == null || !c.has("root_per_tick") || !c.has("root_total")) return -1;
        JsonObject per = c.getAsJsonObject("root_per_tick");
        double total = c.getAsJsonObject("root_total").has(axis)
                ? c.getAsJsonObject("root_total").get(axis).getAsDouble() : 0;
        // A total under 0.001 in size returns -1 rather than dividing by almost nothing.
        if (!per.has(axis) || Math.abs(total) < 0.001) return -1;
        JsonArray curve = per.getAsJsonArray(axis);
        if (curve.isEmpty()) return -1;
        int i = Math.max(0, Math.min(curve.size() - 1, tick));
        // For example, curve 1.5 over total 3.0 gives 0.5, and -1.5 over -3.0 also gives 0.5. An
        // overshoot of 3.3 clamps to 1.
        return Math.max(0, Math.min(1, curve.get(i).getAsDouble() / total));
    }
}
