// Stand-in for NeoForge's net.neoforged.fml.ModList, written from the mod's calls.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;

/** The loaded mods; the stand-in loader adds the one mod (plus "minecraft" and "neoforge"). */
public final class ModList {
    private static ModList instance;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    /** The list; the loader adds the mod to it while constructing. */
    public static synchronized ModList get() {
        if (instance == null) {
            instance = new ModList();
            instance.mods.put("minecraft", new ModContainer("minecraft"));
            instance.mods.put("neoforge", new ModContainer("neoforge"));
        }
        return instance;
    }

    public void add(ModContainer c) { mods.put(c.getModId(), c); }
    public boolean isLoaded(String modId) { return mods.containsKey(modId); }
}
