package com.lanvetix.wanderers.companion.path;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.party.PartyFormation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * The air lane's traffic control.
 *
 * <p>Reservations of leap landings, so two companions do not jump onto the same
 * cell at once. A companion first posts its intent and may leap on a later tick
 * while it still holds it; a better-ranked companion takes a contested intent over,
 * and a landing under a leap in flight stays taken until that flight has had its time.
 */
public final class LeapTraffic {

    /**
     * Static board only; no instances.
     */
    private LeapTraffic() {}

    /** How long, in game ticks, a posted intent to leap stays valid. */
    private static final int INTENT_TTL = 12;

    /** How long, in game ticks, a launched leap keeps its landing from others. */
    private static final int IN_FLIGHT_TICKS = 26;

    /** Age, in game ticks, after which any claim is swept off the board. */
    private static final int CLAIM_LIFETIME = 40;

    /**
     * Width of each march-order band in a rank; the distance term stays below it.
     */
    private static final int RANK_SPREAD = 100;

    /** Live claims by landing cell, swept by age. */
    private static final Map<Cell, Claim> BOARD = new HashMap<>();

    private record Cell(ResourceKey<Level> dimension, long pos) {}

    private record Claim(UUID who, int rank, long postedAt, boolean inFlight) {}

    /**
     * Ask to leap onto {@code landing}. Returns true only while this companion
     * holds a still-valid intent posted earlier; otherwise posts or contests the
     * intent and returns false.
     */
    public static boolean request(CompanionEntity companion, BlockPos landing, long now) {
        sweep(now);
        Cell cellKey = cell(companion, landing);
        Claim held = BOARD.get(cellKey);
        UUID us = companion.getUUID();
        // Another's flight blocks the cell for IN_FLIGHT_TICKS from launch, even from a
        // better-ranked companion.
        if (held != null && held.inFlight && !held.who.equals(us)) {
            if (now - held.postedAt < IN_FLIGHT_TICKS) {
                return false;   // the column is taken by a flight: hold the edge
            }
            held = null;        // the flight has had its time; treat the cell as free
        }
        int ourRank = rank(companion);
        // An intent older than INTENT_TTL is replaced outright, whoever held it.
        if (held == null || now - held.postedAt > INTENT_TTL) {
            BOARD.put(cellKey, new Claim(us, ourRank, now, false));
            return false;                       // intent posted; leap on a later tick
        }
        if (held.who.equals(us)) {
            return true;                        // our own intent: carry on to leap
        }
        // A better-ranked companion takes the intent over, keeping its post time.
        if (ourRank < held.rank) {
            // Keeping the old post time means a takeover cannot extend the intent's life; equal
            // ranks keep the first holder.
            BOARD.put(cellKey, new Claim(us, ourRank, held.postedAt, false));
        }
        return false;
    }

    /** The take-off happened: mark {@code landing} as taken by a leap in flight. */
    public static void launched(CompanionEntity companion, BlockPos landing, long now) {
        // Overwrites any claim on the cell, including another companion's intent.
        BOARD.put(cell(companion, landing), new Claim(companion.getUUID(), rank(companion), now, true));
    }

    /** Give up {@code landing}'s reservation, if we hold it. */
    public static void release(CompanionEntity companion, BlockPos landing) {
        Cell cell = cell(companion, landing);
        Claim held = BOARD.get(cell);
        // Only the holder may release, so a stale release after a takeover leaves the new claim
        // alone.
        if (held != null && held.who.equals(companion.getUUID())) {
            BOARD.remove(cell);
        }
    }

    private static Cell cell(CompanionEntity companion, BlockPos landing) {
        return new Cell(companion.level().dimension(), landing.asLong());
    }

    /**
     * Drop claims older than {@link #CLAIM_LIFETIME} or posted later than now, so a
     * leap that never releases cannot pin a landing forever.
     */
    private static void sweep(long now) {
        if (BOARD.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<Cell, Claim>> sweepIt = BOARD.entrySet().iterator();
        while (sweepIt.hasNext()) {
            Claim claim = sweepIt.next().getValue();
            // A post time in the future, such as after game time is reset, is dropped as well.
            if (now - claim.postedAt > CLAIM_LIFETIME || now < claim.postedAt) {
                sweepIt.remove();
            }
        }
    }

    /**
     * One number, lower is higher priority: march order first, then distance
     * to the owner in whole blocks, capped at 99 (99 without an owner).
     */
    private static int rank(CompanionEntity companion) {
        int slot = PartyFormation.marchOrder(companion);
        LivingEntity leader = companion.getOwner();
        int dist = leader == null ? 99
                : Math.min(99, (int) Math.sqrt(companion.distanceToSqr(leader)));
        // Each march-order band is 100 wide and distance is capped at 99, so order always wins; a
        // duelist 7 blocks away ranks 107, ahead of any healer at 200 or more.
        return slot * RANK_SPREAD + dist;
    }
}
