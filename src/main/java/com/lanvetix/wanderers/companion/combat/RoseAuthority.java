package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Rose Authority — converted mobs ("listeners") that fight beside a companion's party
 * until their binding lapses. A listener never targets its own party and its party
 * never targets it; it seeks out nearby foes on its own. Struck {@link #BREAK_HITS}
 * times by its own party, it stops listening and is released.
 */
@EventBusSubscriber(modid = "wanderers")
public final class RoseAuthority {

    private RoseAuthority() {}

    /** Hits from its own party a listener takes before it is released. */
    public static final int BREAK_HITS = 3;

    /**
     * One binding: who converted it, which owner's party it serves, when it lapses and how worn it
     * is.
     */
    private static final class Listener {
        final UUID companion;  // the companion that converted it
        final UUID owner;      // the party owner it listens to (for friendly-fire checks)
        long until;            // game-time the binding lapses
        int struck;            // hits taken from its own party so far

        Listener(UUID companion, UUID owner, long until) {
            this.companion = companion;
            this.owner = owner;
            this.until = until;
        }
    }

    /** Every converted listener, keyed by its entity UUID. */
    private static final Map<UUID, Listener> LISTENING = new HashMap<>();

    /** Binds a mob to a party owner until {@code until}. */
    public static void convert(Mob mob, CompanionEntity companion, UUID partyOwner, long until) {
        // Converting a mob that already listens replaces its record, resetting its hit count and
        // lapse time.
        LISTENING.put(mob.getUUID(), new Listener(companion.getUUID(), partyOwner, until));
        // Its old target and attacker are wiped so it does not keep fighting the party.
        mob.setTarget(null);
        mob.setLastHurtByMob(null);
        // A word lands inside it: a few warm motes to mark the conversion.
        if (mob.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.HEART, mob.getX(), mob.getEyeY(), mob.getZ(),
                6, 0.3, 0.3, 0.3, 0.02);
        }
    }

    /** Whether this entity is currently a listener. */
    public static boolean isListening(Entity entity) {
        // Null is never listening.
        return entity != null && LISTENING.containsKey(entity.getUUID());
    }

    /** The party owner a listener is bound to, or {@code null} if it isn't bound. */
    public static UUID partyOf(Entity entity) {
        Listener l = entity == null ? null : LISTENING.get(entity.getUUID());
        return l == null ? null : l.owner;
    }

    /** How many listeners {@code companion} currently holds. */
    public static int heldBy(com.lanvetix.wanderers.companion.CompanionEntity companion) {
        int n = 0;
        for (Listener l : LISTENING.values()) {
            // A linear scan over every listener.
            if (l.companion.equals(companion.getUUID())) n++;
        }
        return n;
    }

    /** Releases every listener this companion held. */
    public static void releaseAll(
            com.lanvetix.wanderers.companion.CompanionEntity companion, ServerLevel server) {
        // release only touches the entity, not the map, so removing entries inside removeIf is
        // sound.
        LISTENING.entrySet().removeIf(e -> {
            if (!e.getValue().companion.equals(companion.getUUID())) return false;
            release(server, e.getKey());
            return true;
        });
    }

    /** Drops a listener back to the wild, clearing its target and last attacker. */
    private static void release(ServerLevel server, UUID id) {
        // Only acts when the mob is loaded in this level; otherwise the entry is still dropped by
        // the caller.
        if (server.getEntity(id) instanceof Mob mob) {
            mob.setTarget(null);
            mob.setLastHurtByMob(null);
            server.sendParticles(ParticleTypes.SMOKE, mob.getX(), mob.getEyeY(), mob.getZ(),
                4, 0.2, 0.2, 0.2, 0.01);
        }
    }

    /* ---------------- who may harm whom ---------------- */

    /** Keeps a listener and its own party from targeting each other, in both directions. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // The new target may be null; onItsSide returns false for null, so clearing a target is
        // never blocked.
        LivingEntity target = event.getNewAboutToBeSetTarget();
        LivingEntity seeker = event.getEntity();
        // A listener may not take up arms against its own party...
        if (isListening(seeker) && onItsSide(seeker, target)) {
            event.setCanceled(true);
            return;
        }
        // ...and its own party may not target it.
        if (isListening(target) && onItsSide(target, seeker)) {
            event.setCanceled(true);
        }
    }

    /**
     * Whether {@code who} stands on {@code listener}'s side — its party owner, a
     * companion of that owner, or a fellow listener of the same owner.
     */
    private static boolean onItsSide(Entity listener, Entity who) {
        UUID party = partyOf(listener);
        if (party == null || who == null) return false;
        // Of all players, only the party owner counts.
        if (who instanceof Player player) return party.equals(player.getUUID());
        if (who instanceof com.lanvetix.wanderers.companion.CompanionEntity companion) {
            return companion.getOwner() != null && party.equals(companion.getOwner().getUUID());
        }
        // Other listeners count only when bound to the same owner.
        return isListening(who) && party.equals(partyOf(who));
    }

    /**
     * Hits from the listener's own party wear its binding down; after
     * {@link #BREAK_HITS} of them it stops listening and is released.
     */
    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        Listener listener = LISTENING.get(event.getEntity().getUUID());
        if (listener == null) return;
        Entity from = event.getSource().getEntity();
        // Damage with no causing entity, such as falls or fire, never wears the binding down.
        if (from == null) return;
        // Only hits from its own party count.
        if (!onItsSide(event.getEntity(), from)) return;
        // The third own-party hit releases it; damage is not cancelled, so the hit still lands.
        if (++listener.struck >= BREAK_HITS
                && event.getEntity().level() instanceof ServerLevel server) {
            // The entry is removed before release so the mob is no longer shielded by
            // onChangeTarget.
            LISTENING.remove(event.getEntity().getUUID());
            release(server, event.getEntity().getUUID());
            if (from instanceof Player player) {
                player.displayClientMessage(
                    Component.literal("It stops listening.").withStyle(ChatFormatting.GRAY), true);
            }
        }
    }

    /* ---------------- conversion AI ---------------- */

    /** Every 20 ticks: drops lapsed bindings and sets each listener on nearby foes. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs once per second (every 20 server ticks), and not at all when nobody is listening.
        if (LISTENING.isEmpty() || event.getServer().getTickCount() % 20 != 0) return;
        // Overworld game time is the clock for every dimension, so the until value passed to
        // convert must use it too.
        long now = event.getServer().overworld().getGameTime();
        // Reap lapsed bindings, and any set more than a day ahead, returning each to the wild.
        LISTENING.entrySet().removeIf(e -> {
            Listener l = e.getValue();
            // A binding survives only while it has not lapsed and ends no more than 24000 ticks
            // (one day) ahead.
            if (now < l.until && l.until - now <= 24000L) return false;
            // The mob may be in any dimension; the first level holding it releases it.
            for (ServerLevel level : event.getServer().getAllLevels()) {
                if (level.getEntity(e.getKey()) != null) {
                    release(level, e.getKey());
                    break;
                }
            }
            return true;
        });
        // Each listener guards the party: strike out at whatever's hostile near it.
        for (Map.Entry<UUID, Listener> e : LISTENING.entrySet()) {
            for (ServerLevel level : event.getServer().getAllLevels()) {
                // Listeners that are not loaded are skipped but keep their entry until it lapses.
                if (level.getEntity(e.getKey()) instanceof Mob mob) {
                    guardTheParty(level, mob, e.getValue());
                    break;
                }
            }
        }
    }

    /** Points a listener at the nearest foe within 12 blocks unless it is already fighting one. */
    private static void guardTheParty(ServerLevel level, Mob mob, Listener listener) {
        // Already fighting something real — leave it be.
        if (mob.getTarget() != null && mob.getTarget().isAlive()
                && !isListening(mob.getTarget())) return;
        LivingEntity foe = null;
        double nearest = Double.MAX_VALUE;
        // The box is a 12-block cube; the nearest foe by squared distance wins.
        for (Mob other : level.getEntitiesOfClass(Mob.class,
                mob.getBoundingBox().inflate(12.0),
                m -> m != mob && m.isAlive() && !isListening(m) && Threat.isFoe(m))) {
            double d = mob.distanceToSqr(other);
            if (d < nearest) {
                nearest = d;
                foe = other;
            }
        }
        // With no foe in reach, any current target is kept.
        if (foe != null) mob.setTarget(foe);
        // A faint drip above it now and then marks it as a listener.
        if (level.getRandom().nextFloat() < 0.35f) {
            level.sendParticles(ParticleTypes.FALLING_DRIPSTONE_WATER,
                mob.getX(), mob.getEyeY() + 0.3, mob.getZ(), 1, 0.25, 0.1, 0.25, 0);
        }
    }

    /** Forget every binding when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        LISTENING.clear();
    }
}
