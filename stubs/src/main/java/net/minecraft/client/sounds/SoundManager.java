// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager, written from the mod's calls.
package net.minecraft.client.sounds;

import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Plays nothing audible: records what is playing, ticks tickable sounds and prints "[sound] ..." lines. */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final Set<ResourceLocation> known = new HashSet<>();
    /** The volume last printed per tickable sound; a change of 0.1 or more (or to silence) is printed. */
    private final Map<SoundInstance, Float> shownVolume = new HashMap<>();

    public void play(SoundInstance sound) {
        if (sound == null || playing.contains(sound)) return;
        playing.add(sound);
        shownVolume.put(sound, sound.getVolume());
        System.out.printf("[sound] play %s (%s) volume %.2f pitch %.2f%s%n", sound.getLocation(),
                sound.getSource().getName(), sound.getVolume(), sound.getPitch(), sound.isLooping() ? " looping" : "");
    }

    public void stop(SoundInstance sound) {
        shownVolume.remove(sound);
        if (playing.remove(sound)) System.out.println("[sound] stop " + sound.getLocation());
    }

    public void stop() {
        for (SoundInstance s : List.copyOf(playing)) stop(s);
    }

    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }

    /** Reads the sound definitions: every key of each pack's assets/<namespace>/sounds.json. */
    public void reload(ResourceManager manager) {
        known.clear();
        for (String ns : manager.getNamespaces()) {
            for (Resource res : manager.getResourceStack(ResourceLocation.fromNamespaceAndPath(ns, "sounds.json"))) {
                try (Reader in = res.openAsReader()) {
                    for (String key : JsonParser.parseReader(in).getAsJsonObject().keySet()) known.add(ResourceLocation.fromNamespaceAndPath(ns, key));
                } catch (Exception e) {
                    System.out.println("[sound] bad sounds.json in " + res.sourcePackId() + ": " + e);
                }
            }
        }
    }

    /** The definition of a sound id, or null when none is declared. */
    public WeighedSoundEvents getSoundEvent(ResourceLocation id) {
        return known.contains(id) ? new WeighedSoundEvents(id) : null;
    }

    /** One client tick: tickable sounds update; stopped and one-shot sounds end. */
    public void tick() {
        for (SoundInstance s : List.copyOf(playing)) {
            if (s instanceof TickableSoundInstance t) {
                t.tick();
                if (t.isStopped()) stop(s);
                else if (Math.abs(s.getVolume() - shownVolume.get(s)) >= 0.1F || s.getVolume() == 0F && shownVolume.get(s) != 0F) {
                    shownVolume.put(s, s.getVolume());
                    System.out.printf("[sound] %s volume now %.2f%n", s.getLocation(), s.getVolume());
                }
            } else if (!s.isLooping()) {
                playing.remove(s);
                shownVolume.remove(s);
            }
        }
    }
}
