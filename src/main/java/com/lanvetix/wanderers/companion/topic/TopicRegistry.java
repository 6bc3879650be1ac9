/*
 * Loads each companion's conversation topics from one classpath JSON resource per companion and
 * keeps them in a static map keyed first by companion id and then by topic id. bootstrap clears
 * the map and calls load for each companion from CompanionRegistry.all(). load turns every
 * top-level object member into a TalkTopic through parse, and validate then checks the links
 * between nodes and topics within each companion. The lookups topic, chapters and exists only read
 * the map and return null, empty or false for an unknown companion or topic, including any call
 * made before bootstrap.
 */
package com.lanvetix.wanderers.companion.topic;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Loads the authored conversations out of {@code data/<namespace>/companion/
 * topics/<companion>.json}, one file per companion.
 *
 * <p>Every {@code start}, {@code next}, {@code unlocks} and {@code after} is a
 * string the code will look up, so each is checked after loading and a
 * missing target is logged.
 */
public final class TopicRegistry {

    /**
     * The inner maps come from load as LinkedHashMaps, so topics keep their file order, and
     * chapters returns them in that order.
     */
    private static final Map<ResourceLocation, Map<String, TalkTopic>> BY_COMPANION = new HashMap<>();

    private TopicRegistry() {}

    /**
     * A companion whose file is missing or failed to parse (null) and one with no topics (empty)
     * are both left out of the map.
     */
    public static void bootstrap() {
        BY_COMPANION.clear();

        int total = 0;
        for (CompanionProfile profile : CompanionRegistry.all()) {
            Map<String, TalkTopic> topics = load(profile.id());
            if (topics != null && !topics.isEmpty()) {
                BY_COMPANION.put(profile.id(), topics);
                total += topics.size();
            }
        }
        validate();

        Wanderers.LOGGER.info("[Wanderers] Loaded {} talk topic(s) across {} companion(s).", total, BY_COMPANION.size());
    }

    public static TalkTopic topic(ResourceLocation companionId, String topicId) {
        Map<String, TalkTopic> topics = BY_COMPANION.get(companionId);
        return topics == null ? null : topics.get(topicId);
    }

    /**
     * The string is parsed as a full id; a string without a namespace falls under
     * ResourceLocation's default minecraft namespace, not the companion's.
     */
    public static TalkTopic topic(String companionId, String topicId) {
        return topic(ResourceLocation.parse(companionId), topicId);
    }

    /** The chapter topics of one companion. */
    public static List<TalkTopic> chapters(ResourceLocation companionId) {
        Map<String, TalkTopic> topics = BY_COMPANION.get(companionId);
        if (topics == null) {
            return List.of();
        }
        // Keeps topics with min_affinity above 0 or an after topic, in file order; toList returns
        // an unmodifiable list.
        return topics.values().stream().filter(TalkTopic::isChapter).toList();
    }

    public static boolean exists(ResourceLocation companionId, String topicId) {
        return topic(companionId, topicId) != null;
    }

    /**
     * Each top-level member name becomes the topic id. Members that are not objects are skipped,
     * so plain strings or numbers beside the topics are ignored. Both a missing resource and any
     * exception return null, so a single malformed topic loses every topic that companion has.
     */
    private static Map<String, TalkTopic> load(ResourceLocation companionId) {
        String path = "/data/" + companionId.getNamespace() + "/companion/topics/" + companionId.getPath() + ".json";
        try (InputStream in = TopicRegistry.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();

            Map<String, TalkTopic> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                if (!e.getValue().isJsonObject()) {
                    continue;
                }
                out.put(e.getKey(), parse(e.getKey(), e.getValue().getAsJsonObject()));
            }
            return out;
        } catch (Exception e) {
            Wanderers.LOGGER.error("[Wanderers] Failed to load topics for {}: {}", companionId, e.toString());
            return null;
        }
    }

    /**
     * title, start, nodes, each node's text and each choice's text are required, and a missing one
     * throws into load's catch. The optional members treat absent and JSON null alike. Their
     * defaults are hint, after and nudge null, min_affinity 0 and prop "", so hasProp is false. A
     * choice defaults to next, unlocks and sets null and affinity 0. A node without choices gets
     * an empty list, and in that list a null next means the choice leads nowhere.
     */
    private static TalkTopic parse(String id, JsonObject o) {
        Map<String, TalkTopic.Node> nodes = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("nodes").entrySet()) {
            JsonObject n = e.getValue().getAsJsonObject();

            List<TalkTopic.Choice> choices = new ArrayList<>();
            if (n.has("choices")) {
                for (JsonElement ce : n.getAsJsonArray("choices")) {
                    JsonObject c = ce.getAsJsonObject();
                    choices.add(new TalkTopic.Choice(
                            c.get("text").getAsString(),
                            c.has("next") && !c.get("next").isJsonNull() ? c.get("next").getAsString() : null,
                            c.has("unlocks") && !c.get("unlocks").isJsonNull() ? c.get("unlocks").getAsString() : null,
                            c.has("affinity") && !c.get("affinity").isJsonNull() ? c.get("affinity").getAsInt() : 0,
                            c.has("sets") && !c.get("sets").isJsonNull() ? c.get("sets").getAsString() : null));
                }
            }
            // Nodes are stored in file order, keyed by their JSON member name, which is what start
            // and next refer to.
            nodes.put(e.getKey(), new TalkTopic.Node(n.get("text").getAsString(), choices));
        }

        return new TalkTopic(
                id,
                o.get("title").getAsString(),
                o.has("hint") && !o.get("hint").isJsonNull() ? o.get("hint").getAsString() : null,
                o.has("repeatable") && o.get("repeatable").getAsBoolean(),
                o.get("start").getAsString(),
                nodes,
                o.has("min_affinity") && !o.get("min_affinity").isJsonNull() ? o.get("min_affinity").getAsInt() : 0,
                o.has("after") && !o.get("after").isJsonNull() ? o.get("after").getAsString() : null,
                o.has("nudge") && !o.get("nudge").isJsonNull() ? o.get("nudge").getAsString() : null,
                o.has("prop") && !o.get("prop").isJsonNull() ? o.get("prop").getAsString() : "");
    }

    /**
     * Links are checked only within one companion. start and next must name a node of the same
     * topic, while after and unlocks must name another topic of the same companion. For example, a
     * choice with next "farewell" in a topic that has no farewell node is logged. Nothing is
     * removed, so a topic with broken links still loads and is still returned by topic().
     */
    private static void validate() {
        for (Map.Entry<ResourceLocation, Map<String, TalkTopic>> e : BY_COMPANION.entrySet()) {
            ResourceLocation who = e.getKey();

            for (TalkTopic topic : e.getValue().values()) {
                if (!topic.nodes().containsKey(topic.start())) {
                    Wanderers.LOGGER.error("[Wanderers] Topic {}/{} starts at '{}', which nobody wrote.", who, topic.id(), topic.start());
                }
                if (topic.after() != null && !e.getValue().containsKey(topic.after())) {
                    Wanderers.LOGGER.error("[Wanderers] Topic {}/{} waits for '{}', which nobody wrote — it can never open.",
                            who, topic.id(), topic.after());
                }

                for (Map.Entry<String, TalkTopic.Node> ne : topic.nodes().entrySet()) {
                    for (TalkTopic.Choice choice : ne.getValue().choices()) {
                        if (choice.next() != null && !topic.nodes().containsKey(choice.next())) {
                            Wanderers.LOGGER.error("[Wanderers] Topic {}/{}: node '{}' offers a reply leading to '{}', which nobody wrote.",
                                    who, topic.id(), ne.getKey(), choice.next());
                        }
                        if (choice.unlocks() != null && !e.getValue().containsKey(choice.unlocks())) {
                            Wanderers.LOGGER.error("[Wanderers] Topic {}/{}: node '{}' unlocks '{}', which is not a topic she has.",
                                    who, topic.id(), ne.getKey(), choice.unlocks());
                        }
                    }
                }
            }
        }
    }
}
