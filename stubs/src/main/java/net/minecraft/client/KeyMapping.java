// Stand-in for Minecraft's net.minecraft.client.KeyMapping, written from the mod's calls.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named key binding: counts presses for consumeClick, holds the down state for isDown. */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final String category;
    private final int key;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name;
        this.key = defaultKey;
        this.category = category;
        ALL.put(name, this);
    }

    public String getName() { return name; }

    public int getKey() { return key; }

    public boolean isDown() { return down; }

    public void setDown(boolean down) { this.down = down; }

    /** True once per press that was not yet consumed. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** One press as the console's `key` verb makes it: down for the tick, one click queued. */
    public void press() {
        clickCount++;
        down = true;
    }

    /** Finds a mapping by its name (e.g. key.wanderers.open_hub) or a unique fragment of it. */
    public static KeyMapping byName(String name) {
        KeyMapping exact = ALL.get(name);
        if (exact != null) return exact;
        // A single letter or digit names the key itself (GLFW codes are the upper-case ASCII): `key H`.
        if (name.length() == 1 && Character.isLetterOrDigit(name.charAt(0))) {
            for (KeyMapping k : ALL.values()) if (k.key == Character.toUpperCase(name.charAt(0))) return k;
        }
        KeyMapping found = null;
        for (KeyMapping k : ALL.values()) {
            if (k.name.contains(name)) {
                if (found != null) return null;
                found = k;
            }
        }
        return found;
    }

    /** Releases every held key (called after each client tick). */
    public static void releaseAll() {
        for (KeyMapping k : ALL.values()) k.down = false;
    }
}
