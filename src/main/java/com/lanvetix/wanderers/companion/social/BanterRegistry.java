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
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Authored banter pools, one per companion, read from the classpath at
 * {@code data/<ns>/companion/banter/<path>.json}.
 */
public final class BanterRegistry {

    /**
     * One pool per companion id. It holds only companions whose file loaded, and it is not
     * synchronized.
     */
    private static final Map<ResourceLocation, BanterLines> POOLS = new HashMap<>();

    private BanterRegistry() {}

    /** Reloads the pool of every registered companion that has a banter file. */
    public static void bootstrap() {
        // Cleared first so a companion whose file was removed or now fails to parse loses its old
        // pool.
        POOLS.clear();
        for (CompanionProfile profile : CompanionRegistry.all()) {
            BanterLines lines = load(profile.id());
            if (lines != null) POOLS.put(profile.id(), lines);
        }
        Wanderers.LOGGER.info("[Wanderers] Loaded {} banter pool(s).", POOLS.size());
    }

    /** Does this companion author its own line for the topic? */
    public static boolean hasAuthoredTopic(ResourceLocation companionId, BanterTopic topic) {
        // Unlike pool and line, this does not consult DEFAULT, so it is false for a companion
        // without a file.
        BanterLines pool = POOLS.get(companionId);
        return pool != null && pool.has(topic);
    }

    /**
     * Every line this companion would say for a topic in this scene, or the
     * default lines when it has none that fit.
     */
    public static List<String> pool(ResourceLocation companionId, BanterTopic topic, BanterScene scene) {
        // The fallback works per topic and scene. If the companion has even one fitting line, its
        // lines replace the defaults entirely and are not merged with them.
        BanterLines source = POOLS.get(companionId);
        List<String> lines = source == null ? List.of() : source.raw(topic, scene);
        return lines.isEmpty() ? BanterLines.DEFAULT.raw(topic, scene) : lines;
    }

    /**
     * Pick a line, substituting {@code {other}} and {@code {self}}. Falls back to
     * {@link BanterLines#DEFAULT} when the companion has no fitting line.
     *
     * <p>{@code {player}} is not substituted here.
     */
    public static String line(ResourceLocation companionId, BanterTopic topic, BanterScene scene,
                              RandomSource random, String selfName, String otherName) {
        BanterLines pool = POOLS.get(companionId);
        // A companion with no file, or no line fitting this scene, goes to DEFAULT. Null means
        // neither has a line.
        String line = pool == null ? null : pool.pick(topic, scene, random);
        if (line == null) line = BanterLines.DEFAULT.pick(topic, scene, random);
        if (line == null) return null;
        // Both names must be non-null, since String.replace throws on a null replacement.
        return line.replace("{other}", otherName)
                   .replace("{self}", selfName);
    }

    private static BanterLines load(ResourceLocation companionId) {
        // The leading slash makes getResourceAsStream resolve from the classpath root. For
        // example, ns:ana gives /data/ns/companion/banter/ana.json.
        String path = "/data/" + companionId.getNamespace()
                + "/companion/banter/" + companionId.getPath() + ".json";
        try (InputStream in = BanterRegistry.class.getResourceAsStream(path)) {
            // No file means no pool, and the companion uses DEFAULT for everything.
            if (in == null) return null;
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return parse(root);
        } catch (Exception e) {
            Wanderers.LOGGER.error("[Wanderers] Failed to load banter for {}: {}", companionId, e.toString());
            return null;
        }
    }

    private static BanterLines parse(JsonObject root) {
        Map<BanterTopic, List<BanterLines.Line>> byTopic = new EnumMap<>(BanterTopic.class);
        if (root.has("topics")) {
            for (var e : root.getAsJsonObject("topics").entrySet()) {
                BanterTopic topic;
                try {
                    topic = BanterTopic.valueOf(e.getKey());
                } catch (IllegalArgumentException ex) {
                    // Unknown topic names are skipped rather than failing the whole pool.
                    continue;
                }
                List<BanterLines.Line> lines = new ArrayList<>();
                for (JsonElement element : e.getValue().getAsJsonArray()) {
                    if (element.isJsonObject()) {
                        JsonObject obj = element.getAsJsonObject();
                        lines.add(new BanterLines.Line(
                                obj.get("text").getAsString(),
                                BanterScene.of(obj.has("scene") && !obj.get("scene").isJsonNull()
                                        ? obj.get("scene").getAsString() : null)));
                    } else {
                        // A bare string entry is a line that fits any scene.
                        lines.add(new BanterLines.Line(element.getAsString(), BanterScene.ANY));
                    }
                }
                // Topics absent from the file stay absent, so pool and line fall back to DEFAULT
                // for them.
                byTopic.put(topic, lines);
            }
        }
        return new BanterLines(byTopic);
    }
}
