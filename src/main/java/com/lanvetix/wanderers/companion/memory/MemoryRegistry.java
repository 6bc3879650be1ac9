package com.lanvetix.wanderers.companion.memory;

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
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Per-companion recall-line pools, loaded by {@link #bootstrap} from
 * {@code /data/<namespace>/companion/memories/<path>.json}. A companion without a pool of its own, or without lines for
 * a kind, falls back to {@link MemoryLines#DEFAULT} ({@link #line}). A pool that fails to load is logged and skipped.
 */
public final class MemoryRegistry {
    private static final Map<ResourceLocation, MemoryLines> POOLS = new HashMap<>();

    private MemoryRegistry() {
    }

    /**
     * Clears first, so calling it again replaces all pools instead of adding to them.
     */
    public static void bootstrap() {
        POOLS.clear();
        for (CompanionProfile profile : CompanionRegistry.all()) {
            MemoryLines lines = load(profile.id());
            if (lines != null) {
                POOLS.put(profile.id(), lines);
            }
        }
        Wanderers.LOGGER.info("[Wanderers] Loaded {} reminiscence pool(s).", POOLS.size());
    }

    /**
     * A recall line for this kind of memory: from the companion's own pool when it has one, the default pool otherwise.
     */
    public static String line(ResourceLocation companionId, EpisodeKind kind, RandomSource random) {
        MemoryLines pool = POOLS.get(companionId);
        // A companion pool lacking this kind, or with an empty list for it, falls back per kind,
        // not as a whole.
        String line = pool == null ? null : pool.pick(kind, random);
        if (line == null) {
            line = MemoryLines.DEFAULT.pick(kind, random);
        }
        // Null only if the default pool also lacks the kind.
        return line;
    }

    private static MemoryLines load(ResourceLocation companionId) {
        String path = "/data/" + companionId.getNamespace() + "/companion/memories/" + companionId.getPath() + ".json";
        // Read from the classpath, so pools come from packaged resources, not datapacks reloaded
        // at runtime.
        try (InputStream in = MemoryRegistry.class.getResourceAsStream(path)) {
            if (in == null) {
                return null; // no pool of their own: lines fall through to MemoryLines.DEFAULT at runtime
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return parse(root);
        } catch (Exception e) {
            Wanderers.LOGGER.error("[Wanderers] Failed to load memories for {}: {}", companionId, e.toString());
            return null;
        }
    }

    private static MemoryLines parse(JsonObject root) {
        Map<EpisodeKind, List<String>> byKind = new EnumMap<>(EpisodeKind.class);
        // A file without a memories object yields an empty pool, which falls back to the default
        // for every kind.
        if (root.has("memories")) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("memories").entrySet()) {
                EpisodeKind kind = EpisodeKind.byName(e.getKey());
                if (kind == null) {
                    continue; // unknown kind names are skipped
                }
                List<String> lines = new ArrayList<>();
                for (JsonElement le : e.getValue().getAsJsonArray()) {
                    // A non-string entry throws here, failing the whole file in load.
                    lines.add(le.getAsString());
                }
                byKind.put(kind, lines);
            }
        }
        return new MemoryLines(byKind);
    }
}
