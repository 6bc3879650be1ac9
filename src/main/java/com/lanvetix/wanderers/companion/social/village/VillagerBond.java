package com.lanvetix.wanderers.companion.social.village;

import java.util.UUID;

/**
 * One villager a companion has talked with: the villager's id, the name and
 * village recorded for them, how deep the bond is, and when they last talked
 * and when the bond last rose.
 */
public record VillagerBond(
        UUID villager,
        String name,
        String village,
        int bond,
        long lastTalkTick,
        /** When the bond last rose. */
        long lastBondTick) {

    /** Bond at which a villager counts as a friend. */
    public static final int FRIEND = 5;

    public static final int MAX_FRIENDS = 3;

    public static final int MAX_TRACKED = 8;

    public boolean isFriend() {
        return bond >= FRIEND;
    }

    /**
     * Raises the bond by one with no upper limit and stamps both the talk and bond ticks.
     */
    public VillagerBond deepened(long now) {
        return new VillagerBond(villager, name, village, bond + 1, now, now);
    }

    /**
     * Keeps lastBondTick, so a talk that does not deepen the bond leaves the bond time alone.
     */
    public VillagerBond touched(long gameTime) {
        return new VillagerBond(villager, name, village, bond, gameTime, lastBondTick);
    }
}
