package com.lanvetix.wanderers.companion;

import net.minecraft.resources.ResourceLocation;

/** Shared labels so every surface calls a companion by the same name. */
public final class CompanionNames {
    private CompanionNames() {}

    /** The short name a companion goes by: a fixed short form for a few
     *  companions, the profile's display name otherwise. */
    public static String familiar(ResourceLocation id) {
        // An unregistered id that isn't listed here falls through to MISSING and shows "Missing
        // Companion".
        return switch (id.getPath()) {
            case "kokomi" -> "Kokomi";
            case "rose_quartz" -> "Rose";
            case "harley_quinn" -> "Harley";
            default -> CompanionRegistry.getOrMissing(id).displayName();
        };
    }
}
