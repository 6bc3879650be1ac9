package com.lanvetix.wanderers.companion.social;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Who overhears a given piece of party talk: the owning player, or, with no owner,
 * every player in earshot of a place in the settlement.
 */
public record Audience(Player owner, ServerLevel level, BlockPos where, UUID clock) {

    /** Earshot in blocks for settlement talk. */
    public static final double EARSHOT = 24.0;

    /** High bits shared by every settlement-side clock. */
    private static final long HOME_CLOCK_HI = 6291332163207954433L;

    /** The player and their party: the everyday case. */
    public static Audience party(Player owner) {
        // Level is null on the client side; settlement methods that read it would then fail.
        ServerLevel level = owner.level() instanceof ServerLevel sl ? sl : null;
        return new Audience(owner, level, owner.blockPosition(), owner.getUUID());
    }

    /** Settlement talk heard around a place, clocked by the base id rather than a player. */
    public static Audience household(ServerLevel level, BlockPos where, int baseId) {
        // Settlement clocks share their high bits, and the base id fills the low bits, so each
        // base gets its own clock and none can match a player's.
        return new Audience(null, level, where, new UUID(HOME_CLOCK_HI, baseId));
    }

    /** Travel talk when there is an owner, home talk otherwise. */
    public BanterScene scene() {
        // Decided only by whether an owner is set, not by where the talk happens.
        return owner != null ? BanterScene.TRAVEL : BanterScene.HOME;
    }

    public boolean hasListeners() {
        if (owner != null) {
            // An owner who is dead or removed counts as no listener, even with other players
            // nearby.
            return owner.isAlive() && !owner.isRemoved();
        }
        for (ServerPlayer player : level.players()) {
            // The distance test is strict: a player exactly 24 blocks away does not hear.
            if (player.blockPosition().closerThan(where, EARSHOT)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Said aloud: to the owner, or, for settlement talk, to every player in earshot, each
     * of whom is marked as having heard chatter. Returns whether anyone heard.
     */
    public boolean deliver(Component message, long now) {
        if (owner != null) {
            if (owner.isAlive() && !owner.isRemoved()) {
                owner.displayClientMessage(message, false);
                return true;
            }
            return false;
        }
        boolean heard = false;
        for (ServerPlayer player : level.players()) {
            if (player.blockPosition().closerThan(where, EARSHOT)) {
                player.displayClientMessage(message, false);
                // Only settlement listeners are marked as having heard chatter; owner delivery is
                // not marked.
                PartyBanterEngine.markChatter(player.getUUID(), now);
                heard = true;
            }
        }
        return heard;
    }
}
