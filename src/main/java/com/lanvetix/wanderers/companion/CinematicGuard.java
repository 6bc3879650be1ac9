package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.Wanderers;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Keeps the player safe during a cinematic. A caller can protect the player
 * for a bounded number of ticks, after which damage resumes. Only applies on
 * a single-player world that is not open to LAN, so a player in multiplayer
 * never gains invulnerability this way.
 */
@EventBusSubscriber(modid = "wanderers")
public final class CinematicGuard {

    /** Hard cap on protection length in ticks. */
    public static final int MAX_TICKS = 120;

    private CinematicGuard() {}

    /**
     * Weak keys let a player object that is no longer referenced drop out without a release call.
     */
    private static final Map<ServerPlayer, Long> UNTIL = new WeakHashMap<>();

    /**
     * True when this server is allowed to grant cinematic invulnerability —
     * i.e. a single-player (LAN-closed) world. An open-to-LAN game counts as
     * multiplayer (other clients can join), so it does NOT qualify.
     */
    public static boolean allowedHere(ServerPlayer player) {
        MinecraftServer s = player.getServer();
        // All four must hold: a server exists, it is single-player, it is not open to LAN, and at
        // most one player is on.
        return s != null && s.isSingleplayer() && !s.isPublished() && s.getPlayerCount() <= 1;
    }

    /** Protects the player for {@code ticks} (clamped to {@link #MAX_TICKS}). */
    public static void protect(ServerPlayer player, int ticks) {
        // Only the upper bound is clamped. A zero or negative length stores a time already
        // reached, which the next check clears. Example: 200 ticks at game time 1000 stores 1120.
        UNTIL.put(player, player.serverLevel().getGameTime() + Math.min(ticks, MAX_TICKS));
        Wanderers.LOGGER.debug("[cinema] shield granted to {} for {} ticks",
                player.getGameProfile().getName(), Math.min(ticks, MAX_TICKS));
    }

    /** Ends protection early. */
    public static void release(ServerPlayer player) {
        UNTIL.remove(player);
    }

    /**
     * Whether the player is currently shielded from incoming damage. Clears
     * the entry once it has expired or the world is no longer single-player.
     */
    public static boolean isProtected(ServerPlayer player) {
        Long until = UNTIL.get(player);
        if (until == null) return false;
        // Strictly less, so protection covers game times up to one before the stored value.
        if (player.serverLevel().getGameTime() < until && allowedHere(player)) return true;
        UNTIL.remove(player); // expired, or we are no longer single-player
        return false;
    }

    /**
     * High priority cancels the damage before normal-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Damage that bypasses invulnerability always goes through.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        if (isProtected(player)) event.setCanceled(true);
    }
}
