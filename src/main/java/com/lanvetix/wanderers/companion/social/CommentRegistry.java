package com.lanvetix.wanderers.companion.social;

import com.google.gson.JsonArray;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

/**
 * Loads and serves companion player-comment sets, read by hand with GSON from the classpath.
 *
 * <p>Per companion: its own comments first, then the shared {@code wanderers:default} pool appended,
 * skipping any id the companion already defines. A file that fails to load is logged and treated as
 * absent.
 */
public final class CommentRegistry {
    /** Companion id → ordered comment set (companion-specific lines first). */
    private static final Map<ResourceLocation, List<PlayerComment>> COMMENTS = new HashMap<>();

    private CommentRegistry() {
    }

    /** Populate the registry from the catalog. */
    public static void bootstrap() {
        // Clearing first makes a second bootstrap rebuild from scratch instead of keeping entries
        // from the previous load.
        COMMENTS.clear();
        // Loaded once and reused for every companion.
        List<PlayerComment> shared = load(ResourceLocation.fromNamespaceAndPath("wanderers", "default"));
        for (CompanionProfile profile : CompanionRegistry.all()) {
            List<PlayerComment> list = load(profile.id());
            // A companion without its own file still gets the shared pool.
            List<PlayerComment> merged = new ArrayList<>(list == null ? List.of() : list);
            if (shared != null) {
                // Append the shared pool, skipping ids the companion overrode.
                Set<String> own = new HashSet<>();
                // Only the companion's own ids are collected; duplicate ids within the shared pool
                // itself are all appended.
                merged.forEach(c -> own.add(c.id()));
                shared.stream().filter(c -> !own.contains(c.id())).forEach(merged::add);
            }
            // Companions with nothing to say get no entry, so get() returns an empty list for
            // them.
            if (!merged.isEmpty()) {
                COMMENTS.put(profile.id(), merged);
            }
        }
        Wanderers.LOGGER.info("[Wanderers] Loaded player-comment sets for {} companion(s).", COMMENTS.size());
    }

    /** The companion's comment set, or empty when it never authored one. */
    public static List<PlayerComment> get(ResourceLocation companionId) {
        return COMMENTS.getOrDefault(companionId, List.of());
    }

    /** Read {@code data/<ns>/companion/comments/<path>.json}, or null when absent / unreadable. */
    private static List<PlayerComment> load(ResourceLocation companionId) {
        String path = "/data/" + companionId.getNamespace() + "/companion/comments/"
                + companionId.getPath() + ".json";
        // The leading "/" makes the lookup start at the classpath root rather than this class's
        // package.
        try (java.io.InputStream in = CommentRegistry.class.getResourceAsStream(path)) {
            // A missing file returns null quietly; only read or parse failures are logged.
            if (in == null) return null;
            JsonObject root = JsonParser.parseReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            return parse(root);
        } catch (Exception e) {
            Wanderers.LOGGER.error("[Wanderers] Failed to load comments for {}: {}", companionId, e.toString());
            return null;
        }
    }

    /** Parse a comments file body, skipping any comment without lines. */
    private static List<PlayerComment> parse(JsonObject root) {
        List<PlayerComment> out = new ArrayList<>();
        if (!root.has("comments")) return out;
        for (JsonElement el : root.getAsJsonArray("comments")) {
            JsonObject o = el.getAsJsonObject();
            // id is required; a comment without one throws, and load() then drops the whole file.
            String id = GsonHelper.getAsString(o, "id");
            float chance = GsonHelper.getAsFloat(o, "chance", 1.0f);
            // Seconds become ticks at 20 per second: 30 gives 600.
            int cooldown = GsonHelper.getAsInt(o, "cooldown_seconds", 0) * 20;
            boolean sayOnce = GsonHelper.getAsBoolean(o, "say_once", false);
            // No conditions becomes an empty object, which always matches.
            JsonObject conditions = o.has("conditions") && !o.get("conditions").isJsonNull()
                    ? o.getAsJsonObject("conditions") : new JsonObject();
            String unlocks = GsonHelper.getAsString(o, "unlocks", null);
            List<String> lines = new ArrayList<>();
            JsonArray arr = GsonHelper.getAsJsonArray(o, "lines", new JsonArray());
            for (JsonElement le : arr) {
                lines.add(le.getAsString());
            }
            if (lines.isEmpty()) continue;
            out.add(new PlayerComment(id, chance, cooldown, sayOnce, conditions, lines, unlocks));
        }
        return out;
    }
}
