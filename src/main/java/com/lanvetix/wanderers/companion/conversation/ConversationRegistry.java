/*
 * Loads companion conversations from the classpath and decides which one a companion raises.
 * bootstrap reads one JSON resource per companion and category, parses it into Conversation
 * records, stores them in POOLS and then logs any node references that don't resolve. The query
 * methods read POOLS; until bootstrap has run they see nothing and answer empty, false or null.
 * next also keeps per-companion, per-category shuffle bags in BAGS, which bootstrap empties on
 * every reload.
 */
package com.lanvetix.wanderers.companion.conversation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionProfile;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.companion.Emotion;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/**
 * Loads every companion's {@code companion/conversations/<cid>/<category>.json} into
 * memory and answers {@link #has} (is anything eligible) and {@link #next} (which to raise).
 *
 * <p>Selection uses a per-companion, per-category shuffle bag: everything eligible is said
 * before anything repeats. Bags are session state and not saved.
 */
public final class ConversationRegistry {

    /**
     * Companion id, then category, then conversation id. Only non-empty categories, and only
     * companions with at least one such category, are stored, so either lookup level can miss;
     * pool turns both misses into an empty map.
     */
    private static final Map<ResourceLocation, Map<ConverseCategory, Map<String, Conversation>>> POOLS = new HashMap<>();

    /** Session shuffle bags, keyed by companion/category. */
    private static final Map<String, List<String>> BAGS = new HashMap<>();

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private ConversationRegistry() {}

    public static void bootstrap() {
        // Both maps are cleared so a repeat bootstrap replaces the old data instead of merging
        // with it; bags would otherwise keep ids from the previous load.
        POOLS.clear();
        BAGS.clear();
        int total = 0;
        for (CompanionProfile profile : CompanionRegistry.all()) {
            Map<ConverseCategory, Map<String, Conversation>> byCategory = new EnumMap<>(ConverseCategory.class);
            for (ConverseCategory c : ConverseCategory.values()) {
                Map<String, Conversation> pool = load(profile.id(), c);
                // null means the file is absent or failed to load; an empty map means the file had
                // no object entries. Neither is stored or counted.
                if (pool == null || pool.isEmpty()) continue;
                byCategory.put(c, pool);
                total += pool.size();
            }
            if (!byCategory.isEmpty()) POOLS.put(profile.id(), byCategory);
        }
        // Runs once everything is loaded. It only logs problems; broken conversations stay in the
        // pools.
        validate();
        Wanderers.LOGGER.info("[Wanderers] Loaded {} converse conversation(s) across {} companion(s).",
                total, POOLS.size());
    }

    public static Map<String, Conversation> pool(ResourceLocation companionId, ConverseCategory category) {
        Map<ConverseCategory, Map<String, Conversation>> byCategory = POOLS.get(companionId);
        // The shared immutable empty map lets callers iterate or get without null checks, but it
        // must not be modified.
        if (byCategory == null) return Map.of();
        Map<String, Conversation> pool = byCategory.get(category);
        return pool == null ? Map.of() : pool;
    }

    /** Whether anything is eligible for this trigger. */
    public static boolean has(ResourceLocation companionId, ConverseCategory category,
                              int affinity, Emotion feeling, int columbinaQuestStage, boolean dreamToldWithThis,
                              Set<String> seen, Predicate<String> storyFlag) {
        for (Conversation c : pool(companionId, category).values()) {
            // Announcements and already heard quest conversations don't count.
            if (!c.eligible(affinity, feeling, columbinaQuestStage, dreamToldWithThis, storyFlag)) continue;
            // Conversations with a quest gate count only until their id appears in seen. seen is
            // read only for entries that are already eligible.
            if (!c.requiresQuest().isEmpty() && seen.contains(c.id())) continue;
            // Announcements are left to announced, so they never make a trigger count as available
            // here.
            if (c.announces()) continue;
            return true;
        }
        return false;
    }

    /**
     * Eligible, not yet heard announcements across all categories, each paired with its category.
     */
    public static List<Map.Entry<ConverseCategory, Conversation>> announced(
            ResourceLocation companionId, int affinity, Emotion feeling, int columbinaQuestStage,
            boolean dreamToldWithThis, Set<String> seen,
            Predicate<String> storyFlag) {
        // Results follow enum category order, then the file order kept by the LinkedHashMap built
        // in load.
        List<Map.Entry<ConverseCategory, Conversation>> out = new ArrayList<>();
        for (ConverseCategory c : ConverseCategory.values()) {
            for (Conversation conv : pool(companionId, c).values()) {
                // announces already implies a non-empty quest gate, so seen alone decides whether
                // it was heard.
                if (conv.announces() && !seen.contains(conv.id())
                        && conv.eligible(affinity, feeling,
                        columbinaQuestStage, dreamToldWithThis, storyFlag)) {
                    out.add(Map.entry(c, conv));
                }
            }
        }
        return out;
    }

    /** A specific conversation by id. */
    public static Conversation get(ResourceLocation companionId, ConverseCategory category, String conversationId) {
        return pool(companionId, category).get(conversationId);
    }

    /**
     * The next to raise, or {@code null} if nothing qualifies. A conversation with
     * a quest requirement that has not been heard jumps the bag.
     */
    public static Conversation next(ResourceLocation companionId, ConverseCategory category,
                                    int affinity, Emotion feeling, int columbinaQuestStage,
                                    boolean dreamToldWithThis, Set<String> seen,
                                    Predicate<String> storyFlag) {
        Map<String, Conversation> pool = pool(companionId, category);
        List<String> eligible = new ArrayList<>();
        List<String> priority = new ArrayList<>();
        for (Conversation c : pool.values()) {
            if (!c.eligible(affinity, feeling, columbinaQuestStage, dreamToldWithThis, storyFlag)) continue;
            if (c.announces()) continue; // interruptions are announced, never rotated
            if (!c.requiresQuest().isEmpty()) {
                if (!seen.contains(c.id())) priority.add(c.id());
                continue; // never rotates - it waits for its story beat
            }
            eligible.add(c.id());
        }
        // Unheard quest-gated conversations win over the bag, chosen at random. They are not taken
        // from any list, so one keeps being returned until the caller adds its id to seen.
        if (!priority.isEmpty()) return pool.get(priority.get(ThreadLocalRandom.current().nextInt(priority.size())));
        if (eligible.isEmpty()) return null;

        // ResourceLocation prints as namespace:path, so the key is that text, a slash and the
        // category id.
        String bagKey = companionId + "/" + category.id();
        List<String> bag = BAGS.computeIfAbsent(bagKey, k -> new ArrayList<>());
        // Ids that are no longer eligible, for example after an affinity change, are dropped.
        // Newly eligible ids are not added here and wait for the next refill. Bag [a,b,c] with
        // eligible [b,c,d] becomes [b,c], and d joins only once the bag is empty.
        bag.retainAll(eligible); // drop entries that are no longer eligible
        // An empty bag is refilled with everything eligible now and shuffled, which starts a new
        // round.
        if (bag.isEmpty()) {
            bag.addAll(eligible);
            Collections.shuffle(bag);
        }
        // Taking the last element removes it cheaply from the ArrayList and keeps it from coming
        // up again until the next refill.
        return pool.get(bag.remove(bag.size() - 1));
    }

    // --- load / parse ----------------------------------------------------------

    private static Map<String, Conversation> load(ResourceLocation companionId, ConverseCategory category) {
        // Companion ns:name and category id cat give
        // /data/ns/companion/conversations/name/cat.json. The leading slash makes the lookup start
        // at the classpath root.
        String path = "/data/" + companionId.getNamespace() + "/companion/conversations/" + companionId.getPath()
                + "/" + category.id() + ".json";
        try (InputStream in = ConversationRegistry.class.getResourceAsStream(path)) {
            // A missing file is normal and means the companion has nothing in this category.
            if (in == null) return null;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, Conversation> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                // Top-level values that are not objects are skipped without a log.
                if (!e.getValue().isJsonObject()) continue;
                out.put(e.getKey(), parse(e.getKey(), e.getValue().getAsJsonObject()));
            }
            return out;
        } catch (Exception e) {
            Wanderers.LOGGER.error("[Wanderers] Failed to load conversations {}/{}: {}",
                    companionId, category.id(), e.toString());
            return null;
        }
    }

    private static Conversation parse(String id, JsonObject o) {
        Map<String, Conversation.Node> nodes = new LinkedHashMap<>();
        // nodes is required; if it is missing the exception ends up in the catch in load.
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("nodes").entrySet()) {
            JsonObject n = e.getValue().getAsJsonObject();
            List<Conversation.Choice> choices = new ArrayList<>();
            if (n.has("choices")) {
                for (JsonElement ce : n.getAsJsonArray("choices")) {
                    JsonObject c = ce.getAsJsonObject();
                    // text is required. An absent or null next becomes null, which ends the
                    // conversation. affinity defaults to 0 and sets to the empty string.
                    choices.add(new Conversation.Choice(
                            c.get("text").getAsString(),
                            c.has("next") && !c.get("next").isJsonNull() ? c.get("next").getAsString() : null,
                            c.has("affinity") && !c.get("affinity").isJsonNull() ? c.get("affinity").getAsInt() : 0,
                            c.has("sets") && !c.get("sets").isJsonNull() ? c.get("sets").getAsString() : ""));
                }
            }
            // Unrecognised feeling keys are dropped. Feelings without their own entry fall back to
            // the node's plain text through textFor.
            Map<Emotion, String> textByFeeling = new EnumMap<>(Emotion.class);
            if (n.has("text_by_feeling")) {
                for (Map.Entry<String, JsonElement> fe : n.getAsJsonObject("text_by_feeling").entrySet()) {
                    Emotion feeling = emotionByName(fe.getKey());
                    if (feeling != null) textByFeeling.put(feeling, fe.getValue().getAsString());
                }
            }
            // Every node needs a plain text, even if text_by_feeling covers every feeling.
            nodes.put(e.getKey(), new Conversation.Node(n.get("text").getAsString(), textByFeeling, choices));
        }
        // Left empty when absent or when every name is unknown, and eligible reads an empty set as
        // any feeling.
        Set<Emotion> feelings = EnumSet.noneOf(Emotion.class);
        if (o.has("feelings")) {
            for (JsonElement fe : o.getAsJsonArray("feelings")) {
                Emotion feeling = emotionByName(fe.getAsString());
                if (feeling != null) feelings.add(feeling);
            }
        }
        // start is required. The affinity range defaults to -100 through 100. requires_quest and
        // title default to the empty string, so a conversation announces only when both are given.
        return new Conversation(id, o.get("start").getAsString(), nodes,
                o.has("min_affinity") && !o.get("min_affinity").isJsonNull() ? o.get("min_affinity").getAsInt() : -100,
                o.has("max_affinity") && !o.get("max_affinity").isJsonNull() ? o.get("max_affinity").getAsInt() : 100,
                feelings, o.has("requires_quest") && !o.get("requires_quest").isJsonNull()
                        ? o.get("requires_quest").getAsString() : "",
                o.has("title") && !o.get("title").isJsonNull() ? o.get("title").getAsString() : "");
    }

    /** Feelings are named by their enum name, trimmed and case-insensitive; unknown names are logged and skipped. */
    private static Emotion emotionByName(String name) {
        try {
            // Locale.ROOT keeps upper-casing the same under any default locale; " calm" becomes
            // CALM before the enum lookup.
            return Emotion.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            Wanderers.LOGGER.error("[Wanderers] Conversation names an unknown feeling '{}' \u2014 ignored.", name);
            // Callers check for null and skip the entry, so one bad name never fails the file.
            return null;
        }
    }

    /**
     * Checks that each conversation's start node exists and that every non-null next names a node
     * in the same conversation. A null next is an ending and is not checked.
     */
    private static void validate() {
        for (Map.Entry<ResourceLocation, Map<ConverseCategory, Map<String, Conversation>>> ce : POOLS.entrySet()) {
            ResourceLocation who = ce.getKey();
            for (Map.Entry<ConverseCategory, Map<String, Conversation>> pe : ce.getValue().entrySet()) {
                String cat = pe.getKey().id();
                for (Conversation conv : pe.getValue().values()) {
                    if (!conv.nodes().containsKey(conv.start())) {
                        Wanderers.LOGGER.error("[Wanderers] Conversation {}/{}/{} starts at '{}', which nobody wrote.",
                                who, cat, conv.id(), conv.start());
                    }
                    for (Map.Entry<String, Conversation.Node> ne : conv.nodes().entrySet()) {
                        for (Conversation.Choice choice : ne.getValue().choices()) {
                            if (choice.next() != null && !conv.nodes().containsKey(choice.next())) {
                                Wanderers.LOGGER.error("[Wanderers] Conversation {}/{}/{}: node '{}' offers a reply leading to '{}', which nobody wrote.",
                                        who, cat, conv.id(), ne.getKey(), choice.next());
                            }
                        }
                    }
                }
            }
        }
    }
}
