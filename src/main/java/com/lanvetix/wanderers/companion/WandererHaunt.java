package com.lanvetix.wanderers.companion;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * ## Where a wanderer is first met
 *
 * Each wanderer belongs to a haunt; each haunt is a biome tag, so a data
 * pack can decide which terrain she is found in and arrivals can find a
 * matching spot.
 */
public enum WandererHaunt {
    SHORE("shore"),
    WOODS("woods"),
    FROZEN("frozen"),
    WATERS("waters"),
    BLOOM("bloom"),
    /** Town wanderers are placed at a saloon or near a village. */
    TOWN("town");

    /**
     * Resolves to wanderers:haunt/<name>, e.g. TOWN uses wanderers:haunt/town.
     */
    public final TagKey<Biome> biomes;

    WandererHaunt(String name) {
        this.biomes = TagKey.create(Registries.BIOME,
                ResourceLocation.fromNamespaceAndPath("wanderers", "haunt/" + name));
    }

    /** The haunt for this wanderer, or null if she has none. */
    public static WandererHaunt of(ResourceLocation id) {
        // Only the id's path is matched; the namespace is ignored. Null means no haunt, which
        // keeps a wanderer out of every arrival path.
        return switch (id.getPath()) {
            case "kokomi" -> SHORE;
            case "rem", "ram" -> WOODS;
            case "emilia", "puck" -> FROZEN;
            case "furina" -> WATERS;
            case "rose_quartz" -> BLOOM;
            case "harley_quinn" -> TOWN;
            default -> null;
        };
    }

    /** True if {@code biome} falls within this wanderer's haunt. */
    public static boolean fits(ResourceLocation id, Holder<Biome> biome) {
        WandererHaunt haunt = of(id);
        // A wanderer without a haunt fits no biome.
        return haunt != null && biome.is(haunt.biomes);
    }
}
