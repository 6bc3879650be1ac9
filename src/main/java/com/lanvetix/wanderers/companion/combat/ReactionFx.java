package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.network.ReactionFxPayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client effects for the elemental system.
 *
 * <p>One {@link ReactionFxPayload} is built per world event and sent to every
 * player in range who either draws that kind themselves (draw mask) or has
 * icon mode on. Players without a mask get the plain server particles.
 */
@EventBusSubscriber(modid = "wanderers")
public final class ReactionFx {

    /** Flag bit marking the Lunar variant of a reaction. */
    public static final int FLAG_LUNAR = 0x01;

    // Per-player draw mask: the kinds a player renders client-side.
    private static final Map<UUID, Long> MASKS = new ConcurrentHashMap<>();
    private ReactionFx() {}

    /** One bit per opcode a client might draw. */
    public enum Kind {
        /**
         * Constant order is the wire opcode and the mask bit. FROZEN through CRYSTALLIZE must stay
         * first and together for isReaction, and new kinds go at the end. bit() can only give 64
         * distinct kinds.
         */
        FROZEN, SHATTER, SWIRL, MELT, VAPORIZE, SUPERCONDUCT,
        OVERLOAD, ELECTROCHARGED, BURNING, BLOOM, QUICKEN, AGGRAVATE, SPREAD,
        CRYSTALLIZE, LUNAR_MARK, AURA,
        FROZEN_STATE, EC_ZAP, BLOOM_CORE, BLOOM_BURST, CRYSTAL_PICKUP,
        /** The aura icon over a mob — icon-mode only (see {@link #ICONS}). */
        AURA_ICON,
        /** Reaction elements shown over mobs, icon-mode only. */
        REACTION_ICONS,
        COL_RIPPLE, COL_INTERFERE, COL_DOMAIN, COL_GRACE, COL_VIGIL, COL_SHIELD, COL_DOMAIN_FLOOR,
        LUNAR_CHARGED, LUNAR_ZAP, LUNAR_BLOOM, LUNAR_CRYSTALLIZE,
        COL_CHARGED_CAST, COL_CHARGED_SELF, COL_CHARGED_STRIKE, COL_CHARGED_MARK,
        CARTE_KIT,
        /**
         * Gag: the sigil over a gagged mob, icon-mode only. {@code data} is the
         * stack count; {@code param} the ticks left.
         */
        GAG_ICON,
        COL_MOONSIGN;

        public long bit() {
            // Example: SWIRL is ordinal 2, so its bit is 0x4. Java keeps only the low six bits of
            // a long shift count, so an ordinal of 64 would share FROZEN's bit.
            return 1L << ordinal();
        }

        /** Swaps a reaction kind for its Lunar counterpart when {@code lunarTax} is set. */
        public Kind lunar(boolean lunarTax) {
            // Kinds with no Lunar counterpart come back unchanged even when lunarTax is set.
            if (!lunarTax) return this;
            return switch (this) {
                case ELECTROCHARGED -> LUNAR_CHARGED;
                case BLOOM -> LUNAR_BLOOM;
                case CRYSTALLIZE -> LUNAR_CRYSTALLIZE;
                case EC_ZAP -> LUNAR_ZAP;
                default -> this;
            };
        }

        /** Whether this opcode is a reaction (vanilla or Lunar) rather than a decoration. */
        public boolean isReaction() {
            // Depends on the constant order. LUNAR_ZAP is left out, so it counts as a decoration.
            return ordinal() <= CRYSTALLIZE.ordinal()
                    || this == LUNAR_CHARGED || this == LUNAR_BLOOM || this == LUNAR_CRYSTALLIZE;
        }

        public static Kind of(ElementSystem.Reaction r) {
            // valueOf throws IllegalArgumentException when no constant has the reaction's exact
            // name.
            return valueOf(r.name());
        }
    }

    /** Players with icon mode on. */
    private static final java.util.Set<UUID> ICONS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Turns icon mode on or off for the player. */
    public static void setIcons(ServerPlayer player, boolean on) {
        if (on) ICONS.add(player.getUUID());
        else ICONS.remove(player.getUUID());
    }

    /** The icon for one reaction: the aura element rides {@code data}, the trigger element {@code param}. */
    static void reactionIcons(ServerLevel s, LivingEntity victim, Element aura, Element trigger) {
        // Skips the player loop while nobody has icon mode on.
        if (ICONS.isEmpty()) return;
        Vec3 at = victim.position();
        ReactionFxPayload base = null;
        for (ServerPlayer p : s.players()) {
            // Squared compare: 64 blocks is 4096.
            if (!ICONS.contains(p.getUUID()) || p.distanceToSqr(at) > RANGE * RANGE) continue;
            // The payload is built once, and only if someone qualifies. The same instance goes to
            // every recipient. The trigger element's ordinal rides the float param.
            if (base == null) base = new ReactionFxPayload((byte) Kind.REACTION_ICONS.ordinal(),
                    victim.getId(), at.x, at.y, at.z, (byte) aura.ordinal(), (byte) 0, (float) trigger.ordinal());
            PacketDistributor.sendToPlayer(p, base);
        }
    }

    /** The gag meter over a mob; {@code stacks <= 0} sends zero ticks. */
    public static void gagIcon(ServerLevel s, LivingEntity victim, int stacks, long ticksLeft) {
        if (ICONS.isEmpty()) return;
        Vec3 at = victim.position();
        ReactionFxPayload base = null;
        for (ServerPlayer p : s.players()) {
            if (!ICONS.contains(p.getUUID()) || p.distanceToSqr(at) > RANGE * RANGE) continue;
            if (base == null) base = new ReactionFxPayload((byte) Kind.GAG_ICON.ordinal(),
                    victim.getId(), at.x, at.y, at.z, (byte) Math.max(0, stacks), (byte) 0,
                    stacks <= 0 ? 0f : Math.max(0, ticksLeft));
            PacketDistributor.sendToPlayer(p, base);
        }
    }

    /**
     * The aura icon over a mob: the {@code aura} element rides {@code data},
     * the ticks remaining ride {@code param}.
     */
    public static void icon(ServerLevel s, LivingEntity victim, Element aura, long ticksLeft) {
        if (ICONS.isEmpty()) return;
        Vec3 at = victim.position();
        ReactionFxPayload base = null;
        for (ServerPlayer p : s.players()) {
            if (!ICONS.contains(p.getUUID()) || p.distanceToSqr(at) > RANGE * RANGE) continue;
            if (base == null) base = new ReactionFxPayload((byte) Kind.AURA_ICON.ordinal(),
                    victim.getId(), at.x, at.y, at.z, (byte) aura.ordinal(), (byte) 0, Math.max(0, ticksLeft));
            PacketDistributor.sendToPlayer(p, base);
        }
    }

    /** Stores the per-player mask (0 clears it). */
    public static void setMask(ServerPlayer player, long mask) {
        // Zero removes the entry instead of storing it, so MASKS stays empty when nobody draws
        // anything. That keeps particles() on its single-broadcast path.
        if (mask == 0) MASKS.remove(player.getUUID());
        else MASKS.put(player.getUUID(), mask);
    }

    public static boolean draws(ServerPlayer player, Kind kind) {
        Long mask = MASKS.get(player.getUUID());
        // A player with no stored mask draws nothing client-side.
        return mask != null && (mask & kind.bit()) != 0;
    }

    /** The op's particles, culled per-player by their mask — or whole when nobody has a mask. */
    public static <T extends ParticleOptions> void particles(ServerLevel s, Kind kind, T particle,
                                                             double x, double y, double z, int count,
                                                             double dx, double dy, double dz, double speed) {
        // With no masks, one broadcast sends to everyone.
        if (MASKS.isEmpty()) {
            s.sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
            return;
        }
        for (ServerPlayer p : s.players()) {
            // Players who draw this kind themselves get no server particles, so they don't see the
            // effect twice.
            if (draws(p, kind)) continue;
            s.sendParticles(p, particle, false, x, y, z, count, dx, dy, dz, speed);
        }
    }

    /** The radius in quarter-blocks packed into bits 1-7 of the flags (clamped, not truncated). */
    public static int radiusFlags(double radius) {
        // Example: radius 2.6 gives 10.4, which rounds to 10 and packs as 20 (0x14). Radius 40
        // clamps to 127, which packs as 0xFE, and a negative radius gives 0. Bit 0 stays free for
        // FLAG_LUNAR.
        int units = (int) Math.round(radius * 4);
        return Math.min(0x7F, Math.max(0, units)) << 1 & 0xFE;
    }

    private static final double RANGE = 64;

    /** Sends one payload to every in-range player whose mask draws {@code kind}. */
    public static void send(ServerLevel s, Kind kind, Vec3 center, LivingEntity victim,
                            Element element, int flags, float param) {
        // No masks means no player can draw the kind, so the loop is skipped.
        if (MASKS.isEmpty()) return;
        ReactionFxPayload head = null;
        for (ServerPlayer p : s.players()) {
            if (!draws(p, kind) || p.distanceToSqr(center) > RANGE * RANGE) continue;
            // A null victim sends entity id -1. element must be non-null.
            if (head == null) head = new ReactionFxPayload((byte) kind.ordinal(),
                    victim != null ? victim.getId() : -1,
                    center.x, center.y, center.z, (byte) element.ordinal(), (byte) flags, param);
            PacketDistributor.sendToPlayer(p, head);
        }
    }

    static void onReaction(ReactionEvents.Context ctx) {
        // Only server levels send effects; otherwise nothing is sent.
        if (!(ctx.victim().level() instanceof ServerLevel s)) return;

        Kind core = Kind.of(ctx.type());
        // Only the Lunar bit is set here. The radius bits stay zero.
        int flags = ctx.lunar() ? FLAG_LUNAR : 0;

        Kind mine = core.lunar(ctx.lunar());
        send(s, mine, ctx.pos(), ctx.victim(), ctx.aura(), flags, ctx.trigger().ordinal());
        // When the Lunar variant replaces the kind, also send the plain aura effect.
        if (mine != core) send(s, Kind.AURA, ctx.pos(), ctx.victim(), ctx.aura(), 0, 0);
        // Shatter, Aggravate and Spread show no aura icon.
        if (ctx.type() != ElementSystem.Reaction.SHATTER && ctx.type() != ElementSystem.Reaction.AGGRAVATE
                && ctx.type() != ElementSystem.Reaction.SPREAD) icon(s, ctx.victim(), ctx.aura(), 0);
        // Unlike the aura icon, this goes out for every reaction type.
        reactionIcons(s, ctx.victim(), ctx.aura(), ctx.trigger());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A stale mask would keep MASKS non-empty and switch particles() to per-player sends.
        MASKS.remove(event.getEntity().getUUID());
        ICONS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so without clearing they would carry over into the next server
        // started in the same JVM.
        MASKS.clear();
        ICONS.clear();
    }
}
