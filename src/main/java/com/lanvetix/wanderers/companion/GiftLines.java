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
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The things a companion says about a gift and about an offer.
 *
 * <p>Gift lines are grouped by reaction tier, with optional lines for specific
 * items; offer lines are grouped by kind, with a {@code "default"} kind as the
 * catch-all, plus the answers when an offer is taken or declined. Loaded from
 * {@code data/<ns>/companion/gifts/}, one file per companion, with
 * {@code default.json} as the shared fallback for offer lines.</p>
 */
public final class GiftLines {

    private record Pool(Map<GiftTaste.Reaction, List<String>> tiers,
                        List<String> tooSoon,
                        Map<String, List<String>> items,
                        Map<String, List<String>> offers,
                        List<String> offerTaken,
                        List<String> offerDeclined) {}

    private static final Map<ResourceLocation, Pool> POOLS = new HashMap<>();
    private static Pool fallback;

    private static final Random RANDOM = new Random();
    /** The last thing each companion said — the same line is not picked twice running. */
    private static final Map<ResourceLocation, String> LAST = new HashMap<>();

    private GiftLines() {
    }

    /** Loads every companion's gift lines. */
    public static void bootstrap() {
        POOLS.clear();
        LAST.clear();
        fallback = null;
        for (CompanionProfile profile : CompanionRegistry.all()) {
            // Each companion loads its own file. The shared fallback is taken from
            // the first companion namespace that has a default.json.
            Pool pool = load("/data/" + profile.id().getNamespace()
                    + "/companion/gifts/" + profile.id().getPath() + ".json", profile.id());
            if (pool != null) POOLS.put(profile.id(), pool);
            // Only the first namespace that has a default.json supplies the fallback; default.json
            // files in later namespaces are ignored.
            if (fallback == null) {
                fallback = load("/data/" + profile.id().getNamespace()
                        + "/companion/gifts/default.json", profile.id());
            }
        }
        Wanderers.LOGGER.info("[Wanderers] Loaded gift lines for {} companion(s){}.",
                POOLS.size(), fallback == null ? "" : " + the shared offer lines");
    }

    /** The reaction line to a given item — a line for that item beats a tier line. */
    public static String forGift(ResourceLocation companionId, GiftTaste.Reaction reaction, ItemStack stack) {
        Pool pool = POOLS.get(companionId);
        if (pool == null) return null;

        // The item id is in its full namespace:path form, matching how item keys are normalised
        // when they are loaded.
        String item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        String specific = pick(companionId, pool.items().get(item));
        return specific != null ? specific : pick(companionId, pool.tiers().get(reaction));
    }

    /** A line for a gift given too soon, or {@code null} if the companion has none. */
    public static String tooSoon(ResourceLocation companionId) {
        Pool pool = POOLS.get(companionId);
        return pool == null ? null : pick(companionId, pool.tooSoon());
    }

    /**
     * What the companion says when asked to give up one of its items. Lines for
     * {@code kind} are tried first, then the {@code "default"} lines — the
     * companion's own before the shared fallback. {@code %s} in a line is replaced
     * with the item's name. Returns {@code null} if no line is found.
     */
    public static String forOffer(ResourceLocation companionId, String kind, ItemStack stack) {
        String line = pickOffer(companionId, POOLS.get(companionId), kind);
        // The shared fallback is tried for the kind and then its "default" lines, and only once
        // the companion's own pool has neither.
        if (line == null) line = pickOffer(companionId, fallback, kind);
        if (line == null) return null;

        // The item's name, substituted where the line wants it.
        return line.replace("%s", stack.getHoverName().getString());
    }

    /**
     * What the companion says when an offer is taken or declined: its own lines
     * first, then the shared set.
     */
    public static String forOfferAnswer(ResourceLocation companionId, boolean taken) {
        Pool mine = POOLS.get(companionId);
        List<String> lines = mine == null ? null
                : (taken ? mine.offerTaken() : mine.offerDeclined());
        String line = pick(companionId, lines);
        if (line == null && fallback != null) {
            line = pick(companionId, taken ? fallback.offerTaken() : fallback.offerDeclined());
        }
        return line;
    }

    /** A pool's lines for the kind, else its {@code "default"} lines; null if it has neither. */
    private static String pickOffer(ResourceLocation companionId, Pool pool, String kind) {
        if (pool == null) return null;

        String line = pick(companionId, pool.offers().get(kind));
        if (line != null) return line;

        return pick(companionId, pool.offers().get("default"));
    }

    private static String pick(ResourceLocation companionId, List<String> lines) {
        if (lines == null || lines.isEmpty()) return null;

        String last = LAST.get(companionId);
        List<String> fresh = lines;
        // Removing the last line only happens when there are at least two lines, so a single-line
        // pool can still repeat and the list never ends up empty.
        if (lines.size() > 1 && last != null) {
            fresh = new ArrayList<>(lines);
            // List.remove(Object) drops only the first equal entry, so a line that appears twice
            // in the pool can still come up again.
            fresh.remove(last);
        }

        String line = fresh.get(RANDOM.nextInt(fresh.size()));
        // The memory of the last line is kept per companion across every kind of line, so a gift
        // line can prevent the same text being picked as an offer line.
        LAST.put(companionId, line);
        return line;
    }

    // === Loading ===

    private static Pool load(String path, ResourceLocation companionId) {
        try (InputStream in = GiftLines.class.getResourceAsStream(path)) {
            if (in == null) return null;

            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();

            Map<GiftTaste.Reaction, List<String>> tiers = new HashMap<>();
            for (GiftTaste.Reaction reaction : GiftTaste.Reaction.values()) {
                // Tier keys are the Reaction enum names in lower case, and tiers with no lines are
                // left out of the map.
                List<String> lines = strings(root, reaction.name().toLowerCase(Locale.ROOT));
                if (!lines.isEmpty()) tiers.put(reaction, lines);
            }

            return new Pool(tiers, strings(root, "too_soon"), pools(root, "items"), pools(root, "offer"),
                    strings(root, "offer_taken"), strings(root, "offer_declined"));
        } catch (Exception e) {
            // Malformed JSON drops this whole file, and that companion (or the fallback) is left
            // with no lines.
            Wanderers.LOGGER.error("[Wanderers] Failed to load {} for {}: {}", path, companionId, e.toString());
            return null;
        }
    }

    /** A map of string -> string pools ({@code items}' item keys / offer kinds). */
    private static Map<String, List<String>> pools(JsonObject root, String key) {
        Map<String, List<String>> out = new HashMap<>();
        if (!root.has(key)) return out;
        for (var e : root.getAsJsonObject(key).entrySet()) {
            List<String> lines = new ArrayList<>();
            for (JsonElement line : e.getValue().getAsJsonArray()) lines.add(line.getAsString());
            // Item keys are resource ids, so they are normalised; offer kinds are kept as written.
            out.put("items".equals(key) ? ResourceLocation.parse(e.getKey()).toString() : e.getKey(), lines);
        }
        return out;
    }

    private static List<String> strings(JsonObject root, String key) {
        List<String> out = new ArrayList<>();
        if (root.has(key)) root.getAsJsonArray(key).forEach(e -> out.add(e.getAsString()));
        return out;
    }
}
