/*
 * Loads each registered companion's voice file from the classpath once, during bootstrap, and
 * keeps the lines in a static map that later lookups read. bootstrap calls load for every profile,
 * load walks the JSON's array-valued keys as events, and parse turns each array element into a
 * VoiceLine, with companion resolving the recruit-constraint ids. A companion without a file, or
 * whose file fails to parse, simply has no pool, so lookups for it return empty lists.
 */
package com.lanvetix.wanderers.companion;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvetix.wanderers.Wanderers;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Each companion's voice lines, read from the classpath at
 * {@code /data/<namespace>/companion/voice/<id>.json} and grouped by event.
 */
public final class VoiceRegistry {

    /**
     * Companion id, then event name, then lines in file order; each line's position in that list
     * matches its index.
     */
    private static final Map<ResourceLocation, Map<String, List<VoiceLine>>> POOLS = new HashMap<>();

    private VoiceRegistry() {}

    public static void bootstrap() {
        // Clearing first means a repeated bootstrap replaces every pool rather than merging into
        // stale ones.
        POOLS.clear();
        for (CompanionProfile profile : CompanionRegistry.all()) {
            Map<String, List<VoiceLine>> pool = load(profile.id());
            if (pool != null) POOLS.put(profile.id(), pool);
        }
        Wanderers.LOGGER.info("[Wanderers] Loaded {} voice-line pool(s).", POOLS.size());
    }

    /**
     * An unknown companion or event yields an empty list, so callers never need a null check.
     */
    public static List<VoiceLine> lines(ResourceLocation companionId, String event) {
        Map<String, List<VoiceLine>> pool = POOLS.get(companionId);
        if (pool == null) return List.of();
        List<VoiceLine> lines = pool.get(event);
        return lines == null ? List.of() : lines;
    }

    public static List<VoiceLine> lines(String companionId, String event) {
        return lines(ResourceLocation.parse(companionId), event);
    }

    private static Map<String, List<VoiceLine>> load(ResourceLocation companionId) {
        String path = "/data/" + companionId.getNamespace() + "/companion/voice/"
                + companionId.getPath() + ".json";
        try (InputStream in = VoiceRegistry.class.getResourceAsStream(path)) {
            // No resource means no voice file; null tells bootstrap to skip this companion without
            // logging an error.
            if (in == null) return null;
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, List<VoiceLine>> byEvent = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                // Non-array values at the top level are skipped, so the file can hold other data
                // beside the event arrays.
                if (!e.getValue().isJsonArray()) continue; // only arrays hold lines
                String event = e.getKey();
                List<VoiceLine> lines = new ArrayList<>();
                // The index counts every element of the array, so the third entry of "greeting"
                // gets the key "greeting#2".
                int index = 0;
                for (JsonElement le : e.getValue().getAsJsonArray()) {
                    lines.add(parse(companionId, event, index++, le));
                }
                byEvent.put(event, lines);
            }
            return byEvent;
        } catch (Exception e) {
            Wanderers.LOGGER.error("[Wanderers] Failed to load voice for {}: {}", companionId, e.toString());
            return null;
        }
    }

    private static VoiceLine parse(ResourceLocation companionId, String event, int index, JsonElement element) {
        if (!element.isJsonObject()) {
            // A bare string becomes an unconstrained line; an object must carry "text".
            return VoiceLine.plain(event, index, element.getAsString());
        }
        JsonObject o = element.getAsJsonObject();
        return new VoiceLine(event, index,
                o.get("text").getAsString(),
                o.has("say_once") && o.get("say_once").getAsBoolean(),
                companion(companionId, o, "requires_recruited"),
                companion(companionId, o, "forbids_recruited"),
                o.has("min_affinity") && !o.get("min_affinity").isJsonNull() ? o.get("min_affinity").getAsInt() : Integer.MIN_VALUE,
                o.has("max_affinity") && !o.get("max_affinity").isJsonNull() ? o.get("max_affinity").getAsInt() : Integer.MAX_VALUE,
                o.has("unlocks") && !o.get("unlocks").isJsonNull() ? o.get("unlocks").getAsString() : null,
                o.has("conditions") && !o.get("conditions").isJsonNull() ? o.getAsJsonObject("conditions") : null);
    }

    /**
     * An absent field gives null, meaning no constraint. A value without a colon takes the reading
     * companion's namespace, while "ns:rem" is parsed as written.
     */
    private static ResourceLocation companion(ResourceLocation self, JsonObject o, String field) {
        if (!o.has(field)) return null;
        String raw = o.get(field).getAsString();
        return raw.indexOf(':') >= 0 ? ResourceLocation.parse(raw)
                : ResourceLocation.fromNamespaceAndPath(self.getNamespace(), raw);
    }
}
