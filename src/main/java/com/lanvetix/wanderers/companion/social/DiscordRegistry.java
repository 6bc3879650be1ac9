/*
 * Holds the discord lines each companion can say, loaded from one JSON resource per companion with
 * a built-in default map as the fallback. bootstrap clears the shared static POOLS and refills it
 * by calling load for every profile in CompanionRegistry. line then picks a random entry, checking
 * the companion's own section first and the default section second. Until bootstrap has run, POOLS
 * is empty and line only ever returns defaults.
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

/** Companions' discord lines: pleas for help, complaints about a comrade used as a
 *  shield, and the replies to them.
 *
 *  Data lives at {@code /data/<ns>/discord/<companion>.json}; a missing file or a
 *  missing section falls back to the generic defaults below. */
public final class DiscordRegistry {
    /**
     * Keyed by companion id, then by section name. A companion gets an entry only when its file
     * yields at least one non-empty section, so a missing key means defaults for every section.
     */
    private static final Map<ResourceLocation, Map<String, List<String>>> POOLS = new HashMap<>();

    /**
     * When a section is absent both here and in the companion's file, line returns null.
     */
    private static final Map<String, List<String>> DEFAULT = new HashMap<>();
    static {
        DEFAULT.put("pleas", List.of(
            "Someone \u2014 anyone! Do something!",
            "I can't fight this! Help, please!",
            "Keep it away from me \u2014 I'm no good in a fight!",
            "A little protection would be very welcome right about now!"));
        DEFAULT.put("creeper_pleas", List.of(
            "A creeper! Everyone get back!",
            "That hiss \u2014 creeper! Away from it, now!"));
        DEFAULT.put("reply_advise", List.of(
            "...You're right. I'll shelter behind the proper person next time. Thank you."));
        DEFAULT.put("reply_scold", List.of(
            "I\u2014 I panicked. It won't happen again.",
            "I didn't mean to make you a shield. I'm sorry."));
        DEFAULT.put("reply_remark", List.of(
            "...My apologies. I'll try to be less of a burden."));
        // The {coward} placeholder is returned unreplaced by line, so filling it in is the
        // caller's job.
        DEFAULT.put("complaint_advise", List.of(
            "{coward}, when it comes to blows, put a shield between you and them \u2014 not me.",
            "You're frightened, {coward}, and that's no crime. Only next time, hide behind someone built to hold."));
        DEFAULT.put("complaint_scold", List.of(
            "I am not your shield, {coward}. Find someone whose task it is.",
            "You threw that at me and ran, {coward}. Do it again and I'll let it keep you."));
        DEFAULT.put("complaint_remark", List.of(
            "That one nearly reached me, thanks to you, {coward}.",
            "Next time you panic, {coward}, aim it at something that isn't me."));
    }

    private DiscordRegistry() {}

    /** Load every known companion's lines. Safe to call again to reload. */
    public static void bootstrap() {
        // Clearing first makes a reload drop companions whose files no longer load.
        POOLS.clear();
        for (CompanionProfile p : CompanionRegistry.all()) {
            Map<String, List<String>> lines = load(p.id());
            // A null result (missing or unreadable file) and an empty map are both skipped, which
            // leaves that companion on the defaults.
            if (lines != null && !lines.isEmpty()) POOLS.put(p.id(), lines);
        }
        Wanderers.LOGGER.info("[Wanderers] Loaded {} discord line set(s).", POOLS.size());
    }

    /** A random line from one section, this companion's own when it has one.
     *  {@code null} when neither the companion nor the defaults have lines for the
     *  section, and the caller stays silent rather than invent words. */
    public static String line(ResourceLocation companionId, String section, RandomSource rng) {
        Map<String, List<String>> mine = POOLS.get(companionId);
        List<String> lines = mine == null ? null : mine.get(section);
        // The fallback works per section. A file holding only "pleas" still draws "creeper_pleas"
        // from the defaults.
        if (lines == null || lines.isEmpty()) {
            lines = DEFAULT.get(section);
        }
        if (lines == null || lines.isEmpty()) return null;
        // nextInt(size) gives 0 to size-1. With the four default pleas, each has a one-in-four
        // chance.
        return lines.get(rng.nextInt(lines.size()));
    }

    private static Map<String, List<String>> load(ResourceLocation companionId) {
        // For example, id wanderers:example maps to /data/wanderers/discord/example.json.
        String path = "/data/" + companionId.getNamespace()
            + "/discord/" + companionId.getPath() + ".json";
        // The leading slash makes the lookup start from the classpath root rather than from this
        // class's package.
        try (InputStream in = DiscordRegistry.class.getResourceAsStream(path)) {
            if (in == null) return null;
            JsonObject root = JsonParser.parseReader(
                new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, List<String>> out = new HashMap<>();
            for (var e : root.entrySet()) {
                // Non-array values are ignored, and arrays that yield no strings are dropped
                // before being stored.
                if (!e.getValue().isJsonArray()) continue;
                List<String> lines = new ArrayList<>();
                for (JsonElement le : e.getValue().getAsJsonArray()) {
                    // getAsString throws on an object or nested-array element. That abandons the
                    // whole file through the catch, not just the one section.
                    lines.add(le.getAsString());
                }
                if (!lines.isEmpty()) out.put(e.getKey(), lines);
            }
            return out;
        } catch (Exception ex) {
            // Any read or parse failure is logged and treated like a missing file, so the
            // companion falls back to the defaults.
            Wanderers.LOGGER.error("[Wanderers] Failed to load discord lines for {}: {}", companionId, ex.toString());
            return null;
        }
    }
}
