package com.lanvetix.wanderers.companion;

import com.google.gson.JsonArray;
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
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Companion sounds listed per animation clip, keyed by animation tick. Reads
 * {@code data/<ns>/companion/sfx/<profile>.json}:
 *
 * <pre>{"clips": {"animation.rem.attack3": [[9, "sfx_atk3_lunge"], [17, "sfx_atk3_land"]]}}</pre>
 *
 * Each cue plays its sound once when {@link #at} is called with its tick.
 */
public final class ClipSounds {

    private ClipSounds() {}

    /** One timeline cue: at {@code tick}, play the profile sound {@code event}. */
    private record Cue(int tick, String event) {}

    private static final Map<String, Map<String, List<Cue>>> TABLES = new ConcurrentHashMap<>();

    private static Map<String, List<Cue>> table(String profileId) {
        // Each profile is loaded once and cached, including an empty table after a missing or
        // broken file. The file is never re-read while this class is loaded.
        return TABLES.computeIfAbsent(profileId, ClipSounds::load);
    }

    private static Map<String, List<Cue>> load(String profileId) {
        var out = new HashMap<String, List<Cue>>();
        ResourceLocation id = ResourceLocation.tryParse(profileId);
        if (id == null) return out;
        // Read through the class's resource lookup, so only files on the classpath are found.
        String path = "/data/" + id.getNamespace() + "/companion/sfx/" + id.getPath() + ".json";
        try (InputStream in = ClipSounds.class.getResourceAsStream(path)) {
            if (in == null) return out;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // A file without a clips object fails on the next line and is logged. Clips parsed
            // before a later error stay in the returned table.
            JsonObject clips = root.getAsJsonObject("clips");
            for (var e : clips.entrySet()) {
                var cues = new ArrayList<Cue>();
                for (JsonElement cue : e.getValue().getAsJsonArray()) {
                    JsonArray arr = cue.getAsJsonArray();
                    // Each cue is [tick, sound event]; extra array elements are ignored.
                    cues.add(new Cue(arr.get(0).getAsInt(), arr.get(1).getAsString()));
                }
                out.put(e.getKey(), cues);
            }
        } catch (Exception ex) {
            Wanderers.LOGGER.error("[Wanderers] bad clip sounds file {}", path, ex);
        }
        return out;
    }

    /** Whether this companion has any per-clip cues for {@code clip}. */
    public static boolean has(CompanionEntity companion, String clip) {
        return clip != null && table(companion.getProfileId()).containsKey(clip);
    }

    /**
     * Plays every cue listed for {@code clip} at animation tick {@code tick}.
     * Server side only.
     */
    public static void at(CompanionEntity companion, String clip, int tick) {
        if (clip == null || clip.isEmpty() || companion.level().isClientSide()) return;
        List<Cue> cues = table(companion.getProfileId()).get(clip);
        if (cues == null) return;
        // Only an exact tick match plays, so callers must pass every tick; a skipped tick loses
        // its cues. Cues sharing a tick all play.
        for (Cue cue : cues) if (cue.tick == tick) CompanionSounds.play(companion, cue.event);
    }
}
