package com.lanvetix.wanderers.companion.home;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.social.Audience;
import com.lanvetix.wanderers.companion.social.PartyBanterEngine;
import com.lanvetix.wanderers.companion.social.village.VillageTalkEngine;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * Household chatter among companions who share a home base: a
 * {@link VillageTalkEngine} figure, a comment on the player, a memory, or a
 * conversation run through {@link PartyBanterEngine}.
 *
 * <p>A moment needs a home base, listeners in the household audience, and
 * nobody in the household fighting; the initiator must be neither recruited
 * nor asleep.
 */
public final class HomeChatter {
    /** Housemate search radius. */
    private static final double NEIGHBOUR_RANGE = 16.0;
    /** Minimum server ticks between claimed chatter attempts ({@value}t ≈ 25s). */
    private static final int ATTEMPT_INTERVAL = 500;
    /** Base chance a household moment even speaks. */
    private static final float CHATTER_CHANCE = 0.30f;
    /** Share of speaking moments spent on a village-talk figure. */
    private static final float VILLAGE_SHARE = 0.45f;
    /** Of the rest, the share spent on a comment about the player. */
    private static final float COMMENT_SHARE = 0.35f;
    /** Of the rest, the share someone slips out a memory instead. */
    private static final float REMINISCE_SHARE = 0.18f;

    private HomeChatter() {}

    /** Try to start a household moment involving {@code initiator}; true if
     *  one began. Attempts are claimed on the audience clock before the
     *  chance roll. */
    public static boolean tryHomeChatter(ServerLevel level, CompanionEntity initiator) {
        return chatter(level, initiator, false);
    }

    /** Like {@link #tryHomeChatter}, but skips the clock, the attempt claim
     *  and the chance roll, and never picks a player comment. */
    public static boolean forceHomeChatter(ServerLevel level, CompanionEntity initiator) {
        return chatter(level, initiator, true);
    }

    private static boolean chatter(ServerLevel level, CompanionEntity initiator, boolean forced) {
        int houseBase = initiator.effectiveHomeBaseId();
        // A base id of 0 means no home base.
        if (houseBase == 0 || initiator.isRecruited() || initiator.isSleeping()) return false;
        // No chatter while the household is fighting.
        if (com.lanvetix.wanderers.companion.social.CombatState
                .householdFighting(initiator, houseBase)) return false;

        Audience audience = Audience.household(level, initiator.blockPosition(), houseBase);
        if (!audience.hasListeners()) return false;
        // Holds the level's game time in ticks, not a day count; the clock and engines receive it
        // as ticks.
        long day = level.getGameTime();

        // Unforced moments must find the clock ready, claim an attempt, and
        // pass the chance roll.
        if (!forced) {
            if (!PartyBanterEngine.chatterReady(audience.clock(), day)) return false;
            // The attempt is used up before the roll, so a failed roll still makes the next try
            // wait ATTEMPT_INTERVAL ticks.
            if (!PartyBanterEngine.claimChatterAttempt(audience.clock(), day,
                    ATTEMPT_INTERVAL)) return false;
            if (initiator.getRandom().nextFloat() >= CHATTER_CHANCE) return false;
        }

        // Spontaneous moments first, a full conversation otherwise.
        if (initiator.getRandom().nextFloat() < VILLAGE_SHARE
                && VillageTalkEngine.tryTalk(initiator, audience, day)) return true;
        // Forced moments never reach the comment, so they go straight on to the memory roll.
        if (!forced && initiator.getRandom().nextFloat() < COMMENT_SHARE
                && initiator.tryPlayerComment(level, true)) return true;
        if (initiator.getRandom().nextFloat() < REMINISCE_SHARE
                && initiator.tryReminisce(level, audience)) return true;

        // The forced flag is passed on, so the conversation engine can treat forced moments
        // differently.
        return PartyBanterEngine.converse(level, audience, initiator, housemates(level, initiator, houseBase), forced);
    }

    /** Housemates at this base within range (self included) who are neither
     *  recruited nor asleep. */
    public static List<CompanionEntity> housemates(ServerLevel level, CompanionEntity initiator, int houseBase) {
        // The inflated box is a cube reaching 16 blocks each way, not a sphere. The initiator
        // passes the same filter checked above, so it is always in the list.
        return level.getEntitiesOfClass(CompanionEntity.class,
                initiator.getBoundingBox().inflate(NEIGHBOUR_RANGE),
                c -> !c.isRecruited() && !c.isSleeping()
                        && c.effectiveHomeBaseId() == houseBase);
    }
}
