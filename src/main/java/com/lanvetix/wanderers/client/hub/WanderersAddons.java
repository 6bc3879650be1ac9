package com.lanvetix.wanderers.client.hub;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;

/**
 * The Wanderers Across Worlds add-ons this mod knows about.
 *
 * <p>An add-on that is not installed simply does not appear in the
 * sidebar.</p>
 */
public final class WanderersAddons {

    /**
     * One add-on.
     *
     * @param name        the name shown on the sidebar button
     * @param modId       the mod's id, used to tell whether it is installed
     * @param url         a link to the add-on
     * @param description a one-liner about the add-on
     */
    public record Addon(String name, String modId, String url, String description) {}

    /** The known add-ons; currently none. */
    private static final List<Addon> KNOWN = List.of();

    /**
     * Only a static lookup, so it is never instantiated.
     */
    private WanderersAddons() {}

    /**
     * The add-ons from {@link #KNOWN} that are present in this game.
     *
     * <p>Before the mod list is available an empty list is returned.</p>
     *
     * @return the installed add-ons, in {@link #KNOWN} order
     */
    public static List<Addon> installed() {
        // A fresh mutable list on every call, so callers may change it without touching KNOWN.
        List<Addon> out = new ArrayList<>();
        ModList mods = ModList.get();
        if (mods == null) {
            return out; // mod list not ready yet
        }
        for (Addon addon : KNOWN) {
            // Only the mod id decides presence; the name, url and description play no part in it.
            if (mods.isLoaded(addon.modId())) {
                out.add(addon);
            }
        }
        return out;
    }
}
