package com.lanvetix.wanderers.companion.social.village;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionProfile;
import com.lanvetix.wanderers.companion.CompanionRegistry;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Lines for the village layer of party banter, read from
 * {@code /data/<namespace>/companion/villagers/*.json}.
 *
 * <p><b>Companion lines</b> come from one file per companion plus the shared
 * {@code default} file, and are keyed pool → stance → lines.</p>
 *
 * <p><b>Villager lines</b> come from {@code townsfolk.json} and are keyed
 * pool → personality → lines.</p>
 *
 * <p>A missing file contributes nothing. Within a table, a key with no lines of
 * its own falls back to {@code default}; a companion with no line of its own
 * falls back to the shared file.</p>
 *
 * <p>Lines are drawn from shuffled bags, so every line of a bucket is used once
 * before any repeats. Bags are reset on {@link #bootstrap()}.</p>
 */
public final class VillageTalkRegistry {

    /** Pools a companion may speak. */
    public static final List<String> COMPANION_POOLS = List.of(
            "introduce", "meet_reply", "chat", "chat_reply",
            "friend_chat", "friend_chat_reply", "mourn", "mourn_friend");

    /** Pools a villager may speak. */
    public static final List<String> VILLAGER_POOLS = List.of(
            "meet", "chat", "chat_reply", "friend_chat", "friend_chat_reply");

    /** The key used when no stance or personality is given, and the fallback for any missing key. */
    private static final String DEFAULT_KEY = "default";

    private static final Gson GSON = new Gson();

    /** Companion id → pool → stance → lines, for companions with a file of their own. */
    private static final Map<String, Map<String, Map<String, List<String>>>> COMPANION = new HashMap<>();
    /** Shared companion lines: pool → stance → lines. */
    private static final Map<String, Map<String, List<String>>> FALLBACK = new HashMap<>();

    /** Villager pool → personality → lines. */
    private static final Map<String, Map<String, List<String>>> TOWNSFOLK = new HashMap<>();

    /** speaker#pool#key → this bag's remaining lines. */
    private static final Map<String, Deque<String>> BAGS = new HashMap<>();

    private VillageTalkRegistry() {}

    /**
     * Clears every table and all bags before reading, so a reload never mixes old and new lines
     * and every bag starts full again.
     */
    public static void bootstrap() {
        COMPANION.clear();
        TOWNSFOLK.clear();
        FALLBACK.clear();
        BAGS.clear();

        // Townsfolk and shared files always come from this namespace; each companion's own file
        // comes from its id's namespace.
        String ns = "wanderers";
        int villagerLines = readInto(path(ns, "townsfolk"),
                TOWNSFOLK, VILLAGER_POOLS, VillagerStance.personalities(), "personality");
        int fallbackLines = readInto(path(ns, DEFAULT_KEY),
                FALLBACK, COMPANION_POOLS, stanceKeys(), "stance");

        int companionLines = 0;
        int authored = 0;
        for (CompanionProfile profile : CompanionRegistry.all()) {
            ResourceLocation id = profile.id();
            Map<String, Map<String, List<String>>> pools = new HashMap<>();
            int n = readInto(path(id.getNamespace(), id.getPath()),
                    pools, COMPANION_POOLS, stanceKeys(), "stance");
            // Only companions with at least one line get an entry, so companionLine goes straight
            // to the shared file for the rest.
            if (n > 0) {
                COMPANION.put(id.toString(), pools);
                companionLines += n;
                authored++;
            }
        }

        if (villagerLines == 0 && fallbackLines == 0) {
            Wanderers.LOGGER.info("[Wanderers] No village talk written yet — companions will"
                    + " not chat to villagers.");
        } else {
            Wanderers.LOGGER.info("[Wanderers] Village talk: {} villager lines, {} companion"
                    + " lines across {} authored companions (+{} shared fallback).",
                    villagerLines, companionLines, authored, fallbackLines);
        }
    }

    /**
     * Leading slash makes getResourceAsStream resolve from the classpath root, e.g.
     * "/data/wanderers/companion/villagers/townsfolk.json".
     */
    private static String path(String namespace, String file) {
        return "/data/" + namespace + "/companion/villagers/" + file + ".json";
    }

    /** Stance keys in their lower-case form, as used in the JSON. */
    private static Set<String> stanceKeys() {
        // key() returns the upper-case enum name; JSON keys are lower-cased on read, so both sides
        // must be lower-case to match.
        Set<String> keys = new HashSet<>();
        for (VillagerStance stance : VillagerStance.values()) {
            keys.add(stance.key().toLowerCase(Locale.ROOT));
        }
        return keys;
    }

    /**
     * Reads one file into {@code out}, returning how many lines it contributed.
     *
     * <p>Unknown pools, unknown keys and empty entries are logged and skipped,
     * since lines under them could never be drawn.</p>
     */
    private static int readInto(String path,
            Map<String, Map<String, List<String>>> out, List<String> legalPools,
            Set<String> legalKeys, String keyKind) {
        // getResourceAsStream gives null for a missing file, which counts as zero lines rather
        // than an error.
        try (InputStream in = VillageTalkRegistry.class.getResourceAsStream(path)) {
            if (in == null) return 0; // no file for this one
            JsonObject root = GSON.fromJson(
                    new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            // Gson returns null for empty input.
            if (root == null) {
                Wanderers.LOGGER.error("[Wanderers] {} is empty or not an object.", path);
                return 0;
            }

            int count = 0;
            for (var poolEntry : root.entrySet()) {
                String pool = poolEntry.getKey();
                // Pools starting with "_" are skipped silently, so files can carry note entries.
                if (pool.startsWith("_")) continue;

                if (!legalPools.contains(pool)) {
                    Wanderers.LOGGER.error("[Wanderers] {}: pool '{}' is not one this engine"
                            + " reads ({}) — every line under it is unreachable.",
                            path, pool, legalPools);
                    continue;
                }
                if (!poolEntry.getValue().isJsonObject()) {
                    Wanderers.LOGGER.error("[Wanderers] {}: pool '{}' must be an object of {} →"
                            + " lines.", path, pool, keyKind);
                    continue;
                }

                Map<String, List<String>> byKey =
                        out.computeIfAbsent(pool, p -> new HashMap<>());
                var keys = poolEntry.getValue().getAsJsonObject();
                for (var keyEntry : keys.entrySet()) {
                    // Keys are matched case-insensitively, but pool names are not lower-cased and
                    // must match exactly.
                    String key = keyEntry.getKey().toLowerCase(Locale.ROOT);
                    if (key.startsWith("_")) continue;
                    // "default" is always accepted, even though it is not in the legal set.
                    if (!key.equals(DEFAULT_KEY) && !legalKeys.contains(key)) {
                        Wanderers.LOGGER.error("[Wanderers] {}: '{}' is not a {} this engine"
                                + " knows ({}) — those lines could never fire.",
                                path, keyEntry.getKey(), keyKind, legalKeys);
                        continue;
                    }

                    // Array entries that are not primitives or are blank are dropped; a lone
                    // string is kept as a single line; any other value yields no lines.
                    List<String> lines = readLines(keyEntry.getValue());
                    if (lines.isEmpty()) {
                        Wanderers.LOGGER.error("[Wanderers] {}: '{}' under '{}' has no lines.",
                                path, keyEntry.getKey(), pool);
                        continue;
                    }
                    // If two keys lower-case to the same value, the one read later replaces the
                    // earlier.
                    byKey.put(key, lines);
                    count += lines.size();
                }
            }
            return count;
        } catch (Exception e) {
            Wanderers.LOGGER.error("[Wanderers] Could not read {}: {}", path, e.toString());
            return 0;
        }
    }

    private static List<String> readLines(JsonElement element) {
        List<String> lines = new ArrayList<>();
        if (element.isJsonArray()) {
            var array = element.getAsJsonArray();
            for (var line : array) {
                if (line.isJsonPrimitive() && !line.getAsString().isBlank()) {
                    lines.add(line.getAsString());
                }
            }
        } else if (element.isJsonPrimitive()) {
            lines.add(element.getAsString());
        }
        return lines;
    }

    // -------------------------------------------------------------- queries

    /**
     * A line for this companion to say in the given pool.
     *
     * <p>The companion's own lines are tried first, then the shared fallback.
     * A {@code null} stance uses the {@code default} key. Returns {@code null}
     * when neither has a line for this pool and stance.</p>
     */
    public static String companionLine(ResourceLocation companion, String pool,
                                       VillagerStance stance, RandomSource random) {
        // Lower-cased to match the lower-cased keys stored by readInto.
        String key = stance == null ? DEFAULT_KEY : stance.key().toLowerCase(Locale.ROOT);
        Map<String, Map<String, List<String>>> own = COMPANION.get(companion.toString());
        // Companion ids contain ':', so their bags never collide with the shared "default" or
        // "townsfolk" bags.
        String line = own == null ? null : draw(companion.toString(), pool, key, own, random);
        return line != null ? line : draw(DEFAULT_KEY, pool, key, FALLBACK, random);
    }

    /**
     * A line a villager speaks, chosen by their {@code personality}, or
     * {@code null} if none is written.
     */
    public static String villagerLine(String personality, String pool,
                                      RandomSource random) {
        // A personality missing from the file falls through to the "default" key in draw.
        String key = personality == null ? DEFAULT_KEY : personality.toLowerCase(Locale.ROOT);
        return draw("townsfolk", pool, key, TOWNSFOLK, random);
    }

    /** Whether there are villager lines and companion lines (own or shared) to talk with. */
    public static boolean hasWriting() {
        // Talk needs both sides: villager lines and at least one source of companion lines.
        return !TOWNSFOLK.isEmpty() && (!COMPANION.isEmpty() || !FALLBACK.isEmpty());
    }

    private static String draw(String speaker, String pool, String key,
                               Map<String, Map<String, List<String>>> source, RandomSource random) {
        Map<String, List<String>> byKey = source.get(pool);
        if (byKey == null) return null;

        List<String> lines = byKey.get(key);
        String resolved = key;
        // The fallback applies only when the key is absent. Tracking the key actually used makes
        // all missing keys share one bag, e.g. shy and prickly both draw from
        // "speaker#chat#default".
        if (lines == null) {
            lines = byKey.get(DEFAULT_KEY);
            resolved = DEFAULT_KEY;
        }
        if (lines == null || lines.isEmpty()) return null;
        // A single line needs no bag and is returned every time.
        if (lines.size() == 1) return lines.get(0);

        Deque<String> bag = BAGS.computeIfAbsent(speaker + "#" + pool + "#" + resolved,
                k -> new ArrayDeque<>());
        // Refilled only when empty, so every line is used once before any repeats.
        if (bag.isEmpty()) {
            // Fisher-Yates shuffle into a fresh bag
            List<String> shuffled = new ArrayList<>(lines);
            for (int i = shuffled.size() - 1; i > 0; i--) {
                // j ranges over 0..i inclusive. With 3 lines, i=2 picks from 0..2 and then i=1
                // picks from 0..1.
                int j = random.nextInt(i + 1);
                String tmp = shuffled.get(i);
                shuffled.set(i, shuffled.get(j));
                shuffled.set(j, tmp);
            }
            bag.addAll(shuffled);
        }
        // The bag is never empty here, because the list has at least two lines.
        return bag.poll();
    }
}
