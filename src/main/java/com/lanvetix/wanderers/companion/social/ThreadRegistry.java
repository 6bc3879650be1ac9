/*
 * Builds an in-memory table of banter threads for every unordered pair of companions in the
 * roster, reading one JSON resource per pair from the classpath. bootstrap clears both static
 * collections and visits each pair once. It calls load, which turns each thread object into a
 * BanterThread through parse and its small JSON helpers, and then runs validate over everything at
 * the end. BY_PAIR and ALL_IDS are shared static state filled only by bootstrap, which reads
 * CompanionRegistry.all() when it runs, so no pair loads unless the roster is filled first.
 * forPair only reads BY_PAIR.
 */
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

/**
 * Loads the banter threads, from {@code companion/threads/<a>_<b>.json},
 * one file per pair (names sorted, since the pair are interchangeable).
 *
 * <p>Validation is data-driven: every {@code requires}, {@code requires_any}
 * and {@code forbids} id must name a loaded thread, and every line's speaker
 * and addressee must be the pair or the thread's {@code guest}. A bad scene
 * logs an error and is skipped instead of throwing.
 */
public final class ThreadRegistry {

    /**
     * Keyed by key(a, b), and holds only pairs whose file produced at least one thread, so a pair
     * with no file, a failed file or only rejected threads has no entry.
     */
    private static final Map<String, List<BanterThread>> BY_PAIR = new HashMap<>();

    /** Every loaded thread id, for validating each thread's {@code requires} and {@code forbids} against a name that exists. */
    private static final Set<String> ALL_IDS = new HashSet<>();

    private ThreadRegistry() {}

    /**
     * Clearing first makes a second call replace the tables instead of piling onto them. The i < j
     * loops give each unordered pair exactly once and never pair a companion with itself, so a
     * roster of 4 yields 6 pairs and 6 file lookups.
     */
    public static void bootstrap() {
        BY_PAIR.clear();
        ALL_IDS.clear();

        // Copied into a list so the nested loops can index the roster by position.
        List<CompanionProfile> roster = new ArrayList<>(CompanionRegistry.all());
        int scenes = 0;
        for (int i = 0; i < roster.size(); i++) {
            for (int j = i + 1; j < roster.size(); j++) {
                ResourceLocation a = roster.get(i).id();
                ResourceLocation b = roster.get(j).id();
                List<BanterThread> threads = load(a, b);
                if (!threads.isEmpty()) {
                    BY_PAIR.put(key(a, b), threads);
                    scenes += threads.size();
                }
            }
        }
        // Runs only after every pair has loaded, because a thread may require or forbid an id that
        // lives in another pair's file, possibly one visited later in the loop.
        validate();

        Wanderers.LOGGER.info("[Wanderers] Loaded {} banter thread(s) across {} pair(s).",
                scenes, BY_PAIR.size());
    }

    /**
     * Works whichever order the two ids are given in, since key sorts them. An unknown pair, or a
     * call before bootstrap, gets an immutable empty list rather than null.
     */
    public static List<BanterThread> forPair(ResourceLocation a, ResourceLocation b) {
        return BY_PAIR.getOrDefault(key(a, b), List.of());
    }

    /** Sorted, so the key is the same whichever order the pair is given in. */
    private static String key(ResourceLocation a, ResourceLocation b) {
        String sa = a.toString();
        String sb = b.toString();
        // The full ids, namespace included, are compared as strings; for example wanderers:mira
        // and wanderers:ash both give "wanderers:ash|wanderers:mira".
        return sa.compareTo(sb) <= 0 ? sa + "|" + sb : sb + "|" + sa;
    }

    /**
     * Only the two paths are sorted to name the file, and the namespace is always a's, so mira and
     * ash give companion/threads/ash_mira.json under a's namespace. A missing resource quietly
     * yields an empty list. Any exception, such as malformed JSON, a missing threads array or a
     * thread lacking a required field, is caught below and drops the whole file.
     */
    private static List<BanterThread> load(ResourceLocation a, ResourceLocation b) {
        String first = a.getPath();
        String second = b.getPath();
        if (first.compareTo(second) > 0) {
            String swap = first;
            first = second;
            second = swap;
        }

        String path = "/data/" + a.getNamespace() + "/companion/threads/" + first + "_" + second + ".json";
        try (InputStream in = ThreadRegistry.class.getResourceAsStream(path)) {
            if (in == null) {
                return List.of();
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<BanterThread> out = new ArrayList<>();
            for (JsonElement element : root.getAsJsonArray("threads")) {
                // parse returns null for a thread it rejects and logs why, so only that thread is
                // lost; an exception thrown inside parse instead abandons the entire file.
                BanterThread thread = parse(element.getAsJsonObject(), a, b, path);
                if (thread != null) {
                    out.add(thread);
                }
            }
            // Ids are added only once the whole file has parsed, so a skipped thread or a dropped
            // file is not in ALL_IDS and anything requiring it is reported by validate.
            for (BanterThread thread : out) {
                ALL_IDS.add(thread.id());
            }
            return out;
        } catch (Exception e) {
            // Only the exception's toString is logged, not its stack trace.
            Wanderers.LOGGER.error("[Wanderers] Failed to load threads {}: {}", path, e.toString());
            return List.of();
        }
    }

    /**
     * Bare ids in guest, speaker, to and forms are resolved in a's namespace. Rule breaks, such as
     * a guest who is one of the pair, a speaker or addressee outside the cast, or no lines at all,
     * return null. A missing id, lines, speaker or text member throws instead, which load turns
     * into dropping the whole file.
     */
    private static BanterThread parse(JsonObject o, ResourceLocation a, ResourceLocation b, String path) {
        String id = o.get("id").getAsString();

        ResourceLocation guest = o.has("guest") ? idOf(o.get("guest").getAsString(), a.getNamespace()) : null;
        if (guest != null && (guest.equals(a) || guest.equals(b))) {
            Wanderers.LOGGER.error("[Wanderers] {} thread '{}': guest '{}' is already one of the pair — skipped.", path, id, guest);
            return null;
        }

        List<BanterThread.Line> lines = new ArrayList<>();
        for (JsonElement le : o.getAsJsonArray("lines")) {
            JsonObject line = le.getAsJsonObject();

            ResourceLocation speakerId = idOf(line.get("speaker").getAsString(), a.getNamespace());
            if (!isCast(speakerId, a, b, guest)) {
                Wanderers.LOGGER.error("[Wanderers] {} thread '{}': speaker '{}' is not the pair or the guest — skipped.", path, id, speakerId);
                return null;
            }

            // Optional; null means the line addresses no one in particular, and it skips the cast
            // check.
            ResourceLocation to = line.has("to") ? idOf(line.get("to").getAsString(), a.getNamespace()) : null;
            if (to != null && !isCast(to, a, b, guest)) {
                Wanderers.LOGGER.error("[Wanderers] {} thread '{}': addressee '{}' is not the pair or the guest — skipped.", path, id, to);
                return null;
            }

            lines.add(new BanterThread.Line(speakerId, to, line.get("text").getAsString()));
        }
        if (lines.isEmpty()) {
            Wanderers.LOGGER.error("[Wanderers] {} thread '{}': no lines — skipped.", path, id);
            return null;
        }

        // A guest with no line of their own is only warned about; the thread still loads.
        if (guest != null && lines.stream().noneMatch(l -> l.speaker().equals(guest))) {
            Wanderers.LOGGER.warn("[Wanderers] {} thread '{}': names guest '{}' but gives them no line.", path, id, guest);
        }

        // The arguments are positional, so their order has to match BanterThread's components. The
        // defaults are say_once true, a relation window of -100 to 100, priority 0 and
        // relation_delta 0. Weight is clamped to at least 1, so a weight of 0 or -3 loads as 1.
        return new BanterThread(
                id, a, b, guest,
                bool(o, "say_once", true),
                integer(o, "min_relation", -100),
                integer(o, "max_relation", 100),
                strings(o, "requires"),
                strings(o, "forbids"),
                strings(o, "requires_topic"),
                integer(o, "priority", 0),
                Math.max(1, integer(o, "weight", 1)),
                integer(o, "relation_delta", 0),
                followup(o),
                List.copyOf(lines),
                strings(o, "requires_any"),
                forms(o, a.getNamespace())
        );
    }

    /** {@code companion → form} pins; {@code "base"} is stored as the empty string. Absent gives an empty map. */
    private static Map<ResourceLocation, String> forms(JsonObject o, String namespace) {
        if (!o.has("forms")) {
            return Map.of();
        }

        Map<ResourceLocation, String> out = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("forms").entrySet()) {
            String form = e.getValue().getAsString();
            // A key such as "ash" becomes a full id in the given namespace; "base" maps to "", and
            // any other form string is kept unchanged.
            out.put(idOf(e.getKey(), namespace), "base".equals(form) ? "" : form);
        }
        return Map.copyOf(out);
    }

    private static ResourceLocation idOf(String raw, String namespace) {
        // Any colon marks a full id, which is parsed as given; otherwise the namespace is
        // prepended, so "ash" with namespace "wanderers" gives wanderers:ash.
        return raw.contains(":") ? ResourceLocation.parse(raw) : ResourceLocation.fromNamespaceAndPath(namespace, raw);
    }

    private static boolean isCast(ResourceLocation who, ResourceLocation a, ResourceLocation b, ResourceLocation guest) {
        return who.equals(a) || who.equals(b) || (guest != null && who.equals(guest));
    }

    /**
     * Absent and JSON null both mean "neutral". "none" gives null, meaning no follow-up. Any
     * string other than warm, rival or none, including a misspelling, also falls back to NEUTRAL.
     */
    private static FollowupCategory followup(JsonObject o) {
        String value = o.has("followup") && !o.get("followup").isJsonNull()
                ? o.get("followup").getAsString() : "neutral";
        return switch (value) {
            case "warm" -> FollowupCategory.WARM;
            case "rival" -> FollowupCategory.RIVAL;
            case "none" -> null;
            default -> FollowupCategory.NEUTRAL;
        };
    }

    /**
     * Unlike followup, a key that is present with a JSON null value counts as present, and Gson
     * throws when reading it, which drops the file in load.
     */
    private static boolean bool(JsonObject o, String key, boolean fallback) {
        return o.has(key) ? o.get(key).getAsBoolean() : fallback;
    }

    /**
     * As with bool, only an absent key uses the fallback; a JSON null value throws.
     */
    private static int integer(JsonObject o, String key, int fallback) {
        return o.has(key) ? o.get(key).getAsInt() : fallback;
    }

    /**
     * Every element must be readable as a string, otherwise Gson throws and the file is dropped;
     * the result is an immutable list.
     */
    private static List<String> strings(JsonObject o, String key) {
        if (!o.has(key)) {
            return List.of();
        }
        JsonArray array = o.getAsJsonArray(key);
        List<String> out = new ArrayList<>(array.size());
        for (JsonElement e : array) {
            out.add(e.getAsString());
        }
        return List.copyOf(out);
    }

    /** Every reference to a thread id must resolve to a thread that was loaded. */
    private static void validate() {
        // Problems are only logged; no thread is removed from BY_PAIR, so a thread that can never
        // fire still loads. Unresolved requires and requires_any ids are logged as errors, and
        // each missing requires_any id gets its own line. Unresolved forbids ids are logged only
        // as warnings.
        for (List<BanterThread> threads : BY_PAIR.values()) {
            for (BanterThread t : threads) {
                for (String need : t.requires()) {
                    if (!ALL_IDS.contains(need)) {
                        Wanderers.LOGGER.error("[Wanderers] thread '{}' requires '{}', which no file defines — it can never fire.", t.id(), need);
                    }
                }
                for (String any : t.requiresAny()) {
                    if (!ALL_IDS.contains(any)) {
                        Wanderers.LOGGER.error("[Wanderers] thread '{}' requires_any '{}', which no file defines.", t.id(), any);
                    }
                }
                for (String bar : t.forbids()) {
                    if (!ALL_IDS.contains(bar)) {
                        Wanderers.LOGGER.warn("[Wanderers] thread '{}' forbids '{}', which no file defines.", t.id(), bar);
                    }
                }

                // For example, min_relation 50 with max_relation 20 leaves an empty window.
                if (t.minRelation() > t.maxRelation()) {
                    Wanderers.LOGGER.error("[Wanderers] thread '{}' has min_relation {} > max_relation {} — it can never fire.",
                            t.id(), t.minRelation(), t.maxRelation());
                }
            }
        }
    }
}
