package com.lanvetix.wanderers.companion.social;

import java.util.Locale;

/**
 * Where a banter line makes sense: on the road with the owner, at home, or anywhere.
 */
public enum BanterScene {
    ANY,
    TRAVEL,
    HOME;

    /** The scene named in a pool file; a missing or unknown name fits any scene. */
    public static BanterScene of(String name) {
        if (name == null) return ANY;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return ANY;
        }
    }

    /** A line of this scene may be said in {@code scene}: an ANY line fits everywhere. */
    public boolean fitsIn(BanterScene scene) {
        return this == ANY || this == scene;
    }
}
