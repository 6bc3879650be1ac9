package com.lanvetix.wanderers.companion;

import java.util.Set;

import net.minecraft.world.item.Item;

/**
 * Per-companion gift taste ladder: the items she loves, likes and dislikes.
 */
public record GiftTaste(Set<Item> loved, Set<Item> liked, Set<Item> disliked) {

    /** Empty ladder — every gift scores NEUTRAL. */
    public static final GiftTaste DEFAULT = new GiftTaste(Set.of(), Set.of(), Set.of());

    /** The ladder rung a single gift falls on, highest first. */
    public enum Reaction { LOVED, LIKED, NEUTRAL, DISLIKED }

    /** Classify {@code held} against this ladder. {@code NEUTRAL} for anything not listed. */
    public Reaction reactionFor(Item held) {
        // The checks run from highest rung down, so an item listed in more than one set gets the
        // highest rung that contains it, and LOVED beats DISLIKED.
        if (loved.contains(held)) return Reaction.LOVED;
        if (liked.contains(held)) return Reaction.LIKED;
        if (disliked.contains(held)) return Reaction.DISLIKED;
        return Reaction.NEUTRAL;
    }
}
