/*
 * Holds the dialogue lines for each registered companion, grouped by section name and read from a
 * JSON file on the classpath, plus a built-in default table for any section a companion lacks.
 * bootstrap fills the shared static per-companion map by calling load for each profile from
 * CompanionRegistry. line checks that map first and then the defaults, and returns one string at
 * random. Until bootstrap runs, or for a companion whose file is absent or failed to parse, every
 * request is served from the defaults. Placeholders such as {player}, {other}, {one} and {two} are
 * returned as written, not filled in.
 */
package com.lanvetix.wanderers.companion.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionProfile;
import com.lanvetix.wanderers.companion.CompanionRegistry;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Loads the data-driven peacemaker lines from
 * {@code data/<ns>/peacemaker/<id>.json}.
 *
 * <p>A missing or malformed resource, or a section the resource omits, falls
 * back to {@link #DEFAULT}.
 */
public final class PeacemakerRegistry {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private PeacemakerRegistry() {}

    /** Per-companion → section → lines. Outer key is the companion id. */
    private static final Map<ResourceLocation, Map<String, List<String>>> POOLS =
            new HashMap<>();

    /** Fallback used for any section a companion's own JSON omits. */
    private static final Map<String, List<String>> DEFAULT = new HashMap<>();

    static {
        // Each key is a section name that callers pass to line. A section with a single entry
        // always yields that same line.
        DEFAULT.put("nominate", List.of(
                "You've the steadiest heart among us, {other}. You should keep our peace.",
                "I'd trust {other} to hold us together. Let it be her."));
        DEFAULT.put("accept", List.of(
                "...Very well. I'll do what I can to keep us together, {player}.",
                "Someone must keep the peace. I accept."));
        DEFAULT.put("indifferent", List.of(
                "If no one objects, I suppose the task falls to me.",
                "I've no strong feelings either way, but I'll not refuse it."));
        DEFAULT.put("refuse", List.of(
                "I'm... not certain I'm suited to this. Please, not me.",
                "Forgive me — I'd rather not carry that weight."));
        DEFAULT.put("confirm", List.of(
                "Then it's settled. I'll look after us all, {player}.",
                "Rest easy — I'll keep us from each other's throats."));
        DEFAULT.put("intro_accept", List.of(
                "So — you've come about my keeping the peace, {player}. "
                        + "I meant what I said. I'm ready."));
        DEFAULT.put("intro_indifferent", List.of(
                "The others put me forward, {player}. I've no strong feelings — but "
                        + "I'll hear you out."));
        DEFAULT.put("intro_refuse", List.of(
                "You heard me turn it down, {player}. I... don't think I'm the right "
                        + "one. But say your piece."));
        DEFAULT.put("confirmed", List.of(
                "Then it's settled. I'll keep us together, {player}. You have my word."));
        DEFAULT.put("stepped_down", List.of(
                "...I understand, {player}. Perhaps it's for the best. I'll leave it "
                        + "to another."));
        DEFAULT.put("leave", List.of(
                "Take the time you need, {player}. I'll be here."));
        DEFAULT.put("ask_who", List.of(
                "...Very well. Then who should carry it instead, {player}?"));
        DEFAULT.put("stepdown_refuse", List.of(
                "No, {player}. I believe I'm the right one for this — I won't be "
                        + "swayed."));
        DEFAULT.put("decline", List.of(
                "No — I've thought on it, and it isn't for me. Please don't press "
                        + "me, {player}.",
                "I'll say it plainly: I won't take this. Someone else must."));
        DEFAULT.put("persuade", List.of(
                "No one keeps us calm the way you do, {other}. Won't you reconsider "
                        + "— for all our sakes?",
                "Please, {other}. We'd all rest easier with you watching over us."));
        DEFAULT.put("relent", List.of(
                "...Enough. You've worn down my doubts. Very well — I'll keep our "
                        + "peace.",
                "...If you all believe in me that much, I can't refuse. I'll do it."));
        DEFAULT.put("intervene", List.of(
                "That's enough, you two. We're stronger together than at each other's "
                        + "throats.",
                "Peace, both of you — {one}, {two}. Whatever this is, it isn't worth "
                        + "the rift."));
        DEFAULT.put("intervene_fail", List.of(
                "Please — {one}, {two} — must we do this? ...No one's listening to me.",
                "Enough, the both of you... please... —they won't even hear me."));
    }

    /** Rebuilds the per-companion pools from each registered companion's JSON. */
    public static void bootstrap() {
        // Clearing first means that on a rebuild, a companion whose file has vanished or now fails
        // to parse loses its old lines and falls back to the defaults instead of keeping stale
        // ones.
        POOLS.clear();
        for (CompanionProfile profile : CompanionRegistry.all()) {
            Map<String, List<String>> lines = load(profile.id());
            // Both null (no file, or a failed load) and an empty map (no non-empty array sections)
            // leave the companion out of POOLS, so line serves it entirely from DEFAULT.
            if (lines != null && !lines.isEmpty()) POOLS.put(profile.id(), lines);
        }
        Wanderers.LOGGER.info("[Wanderers] Loaded {} peacemaker line set(s).",
                POOLS.size());
    }

    /**
     * Pick a random line for {@code companionId}'s {@code section}, or
     * {@code null} if no line is available. Companion's own JSON is checked
     * first; on a miss the shared {@link #DEFAULT} pool is sampled instead.
     */
    public static String line(ResourceLocation companionId,
                              String section,
                              RandomSource random) {
        Map<String, List<String>> pool = POOLS.get(companionId);
        List<String> lines = pool == null ? null : pool.get(section);
        // The fallback works per section. A companion file that supplies only "accept" still gets
        // DEFAULT's two "refuse" lines, and nextInt(2) then picks index 0 or 1.
        if (lines == null || lines.isEmpty()) lines = DEFAULT.get(section);
        // A section name found in neither map, such as a misspelt key, yields null, so callers
        // must handle a missing line.
        if (lines == null || lines.isEmpty()) return null;
        return lines.get(random.nextInt(lines.size()));
    }

    private static Map<String, List<String>> load(ResourceLocation companionId) {
        // For an id "ns:name" this builds "/data/ns/peacemaker/name.json". The leading slash makes
        // the lookup start at the classpath root rather than at this class's package.
        String path = "/data/" + companionId.getNamespace() + "/peacemaker/"
                + companionId.getPath() + ".json";
        try (InputStream in = PeacemakerRegistry.class.getResourceAsStream(path)) {
            // A missing file is an expected case: it returns null without logging.
            if (in == null) return null;
            // If the top-level JSON value is not an object, getAsJsonObject throws, and the catch
            // below handles it.
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, List<String>> out = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                // Any value that is not an array is skipped, so a section written as a bare string
                // contributes nothing.
                if (!e.getValue().isJsonArray()) continue;
                List<String> lines = new ArrayList<>();
                for (JsonElement le : e.getValue().getAsJsonArray()) {
                    // getAsString throws on an element that is an object or an array. That
                    // exception abandons the whole file through the catch, not just this section.
                    lines.add(le.getAsString());
                }
                // Empty arrays are not stored, so they never hide the matching DEFAULT section.
                if (!lines.isEmpty()) out.put(e.getKey(), lines);
            }
            return out;
        } catch (Exception e) {
            // Every exception is logged and turned into null, so bootstrap moves on to the next
            // companion instead of failing.
            Wanderers.LOGGER.error(
                    "[Wanderers] Failed to load peacemaker lines for {}: {}",
                    companionId, e.toString());
            return null;
        }
    }
}
