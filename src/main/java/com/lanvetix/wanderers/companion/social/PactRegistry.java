/*
 * Holds pact dialogue lines for each companion, read from JSON resources, and picks a random line
 * for a named section. bootstrap clears the static POOLS map and refills it from each profile that
 * CompanionRegistry.all() returns, so it has to run after companions are registered. line() falls
 * back to the compiled-in DEFAULT map one section at a time, not one file at a time. So a file
 * that defines only "ask" still gets the default lines for every other section. Placeholders such
 * as {other} and {player} are left in the text for the caller to replace.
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

/**
 * Pact dialogue lines per companion, loaded from
 * {@code /data/<namespace>/pact/<path>.json} (each section an array of lines).
 *
 * <p>If a companion's file is missing or a section is empty, the compiled-in
 * defaults below are used.
 */
public final class PactRegistry {

    /**
     * Keyed by companion id, and each value maps a section name to its non-empty list of lines.
     * bootstrap is the only method that writes to it.
     */
    private static final Map<ResourceLocation, Map<String, List<String>>> POOLS = new HashMap<>();

    /** Compiled-in fallback lines. */
    private static final Map<String, List<String>> DEFAULT = new HashMap<>();
    static {
        // The section keys here are the names callers pass to line(), and a JSON file overrides a
        // section by using the same key.
        DEFAULT.put("ask", List.of(
                "{other}. ...I need to ask something of you. My horn was taken; I cannot draw mana on my own. "
                        + "Lend me yours, and I can fight as I once did.",
                "You've seen what I am without it, {other}. A mage who cannot reach her own power. "
                        + "Would you share yours with me?"));
        DEFAULT.put("ask_bitter", List.of(
                "I've asked before and been refused. I'll ask once more, {other}, and not again. Your mana. Mine to draw.",
                "Don't answer quickly. The last one did. ...Will you lend me your mana, {other}?"));
        DEFAULT.put("thanks", List.of(
                "...Then it's sealed. I won't waste what you give me, {other}.",
                "You'll feel it when I draw. I'll try to be quick about it. Thank you, {other}."));
        DEFAULT.put("spurned", List.of(
                "...I see. Forget I asked.",
                "No. Of course not. It was foolish of me to ask at all."));
        DEFAULT.put("broken_resigned", List.of(
                "The pact is broken. {other} is gone from my reach. ...It was always borrowed, {player}.",
                "I feel it go quiet. Whatever {other} lent me, it's gone."));
        DEFAULT.put("broken_blame", List.of(
                "You let {other} go. Do you understand what that cost me, {player}?",
                "The pact is severed — because of you, {player}. I hope it was worth it."));
        DEFAULT.put("intro", List.of(
                "My horn? ...You've noticed, then. The Witch Cult took it. Without it I cannot gather mana — "
                        + "not a drop of my own. What you've seen me do is scraps, {player}."));
        DEFAULT.put("intro_bitter", List.of(
                "You want to talk about my horn. After I asked, and was refused. ...Say your piece, {player}."));
        DEFAULT.put("intro_pacted", List.of(
                "The pact holds, {player}. {other} lends me what I lack. I owe them more than I can say."));
        DEFAULT.put("about_horn", List.of(
                "It was cut from me. That's all. A horn is where an oni keeps her mana, and mine is somewhere in the dark "
                        + "with the Witch Cult. ...I don't wish to speak more of it."));
        DEFAULT.put("sealed_player", List.of(
                "...You? You'd offer that, knowing what it takes from you? ...Then I accept, {player}. And I won't forget it.",
                "You truly mean it. ...Very well. Your mana, my will. Don't make me regret trusting you."));
        DEFAULT.put("leave", List.of(
                "...Another time, then.",
                "Go on. I'm not going anywhere, {player}."));
        DEFAULT.put("accept", List.of(
                "Take it, {other}. I'd rather ache a little than watch you fight with your hands tied.",
                "Of course. Draw what you need — I trust you not to take more."));
        DEFAULT.put("refuse", List.of(
                "I'm sorry, {other}. I can't — not with what's ahead of us.",
                "...Not this. Ask me for anything else."));
        DEFAULT.put("offer", List.of(
                "{other}. You've been carrying this alone long enough. Take my mana — I'm offering.",
                "I know what was done to you, {other}. Let me lend you mine. I want to."));
    }

    private PactRegistry() {}

    /** Loads every registered companion's pact file. */
    public static void bootstrap() {
        // Clearing first lets bootstrap run again: a companion whose file has gone or no longer
        // parses falls back to the defaults instead of keeping its old lines.
        POOLS.clear();
        for (CompanionProfile p : CompanionRegistry.all()) {
            Map<String, List<String>> lines = load(p.id());
            // load returns null when the file is missing or fails, and an empty map when no key
            // holds a non-empty array. In both cases the companion gets no entry.
            if (lines != null && !lines.isEmpty()) POOLS.put(p.id(), lines);
        }
        Wanderers.LOGGER.info("[Wanderers] Loaded {} pact line set(s).", POOLS.size());
    }

    /** A random line for {@code section}, with placeholders unsubstituted.
     *  Returns {@code null} if neither the companion's pool nor the defaults
     *  have lines for it. */
    public static String line(ResourceLocation companionId, String section, RandomSource random) {
        Map<String, List<String>> pool = POOLS.get(companionId);
        List<String> lines = pool == null ? null : pool.get(section);
        // For example, a pool without "refuse" still gets the default refuse lines, while its own
        // "ask" lines replace the default ones.
        if (lines == null || lines.isEmpty()) lines = DEFAULT.get(section);
        // nextInt(size) picks an index evenly, so with two lines the result is index 0 or 1.
        return (lines == null || lines.isEmpty()) ? null : lines.get(random.nextInt(lines.size()));
    }

    private static Map<String, List<String>> load(ResourceLocation companionId) {
        // For example, the id ns:foo reads /data/ns/pact/foo.json from the classpath.
        String path = "/data/" + companionId.getNamespace() + "/pact/" + companionId.getPath() + ".json";
        try (InputStream in = PactRegistry.class.getResourceAsStream(path)) {
            // A missing resource is normal and is not logged; the companion simply uses the
            // defaults.
            if (in == null) return null;
            // getAsJsonObject throws if the root is not an object, and the catch below turns that
            // into a logged null.
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, List<String>> out = new HashMap<>();
            for (var e : root.entrySet()) {
                // Values that are not arrays are skipped without failing the rest of the file.
                if (!e.getValue().isJsonArray()) continue;
                List<String> lines = new ArrayList<>();
                // Numbers and booleans are turned into text. An object or null element throws, and
                // the catch then drops the whole file, not just this section.
                for (JsonElement le : e.getValue().getAsJsonArray()) lines.add(le.getAsString());
                // Empty arrays are left out, so line() falls back to the defaults for that
                // section.
                if (!lines.isEmpty()) out.put(e.getKey(), lines);
            }
            return out;
        } catch (Exception e) {
            // Only the exception's toString is logged, without a stack trace. Returning null keeps
            // one bad file from stopping bootstrap for the other companions.
            Wanderers.LOGGER.error("[Wanderers] Failed to load pact lines for {}: {}", companionId, e.toString());
            return null;
        }
    }
}
