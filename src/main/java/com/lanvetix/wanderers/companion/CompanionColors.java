/*
 * Maps a companion id to an RGB theme color by looking only at its path, falling back to DEFAULT
 * for any path not listed.
 */
package com.lanvetix.wanderers.companion;

import net.minecraft.resources.ResourceLocation;

/**
 * Theme color per roster member, kept apart from {@link CompanionProfile}.
 */
public final class CompanionColors {
    private static final int DEFAULT = 0xE0C860;

    private CompanionColors() {}

    public static int of(ResourceLocation id) {
        // Only the path is matched, so wanderers:rem and a rem in any other namespace both get
        // 0x6C8CFF.
        return switch (id.getPath()) {
            case "furina" -> 0x8FD6F0;
            case "ram" -> 0xFF9EC4;
            case "puck" -> 0x74E0C4;
            case "kokomi" -> 0xF26DA0;
            case "emilia" -> 0xCBB6F2;
            case "rem" -> 0x6C8CFF;
            case "columbina" -> 0xC7A8E8;
            case "rose_quartz" -> 0xF7A8C8;
            case "cartethyia" -> 0x8FE3D0;
            case "yae_miko" -> 0xF2A2C8;
            case "raiden_shogun" -> 0xA98BE8;
            case "harley_quinn" -> 0xE8394A;
            // Unknown paths, including wanderers:missing, land here.
            default -> DEFAULT;
        };
    }
}
