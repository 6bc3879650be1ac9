package com.lanvetix.wanderers.world;

import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.ColumbinaQuest;
import com.lanvetix.wanderers.network.DreamFadePayload;
import com.lanvetix.wanderers.network.DreamFreezePayload;
import com.lanvetix.wanderers.network.OpenDreamPromptPayload;
import com.lanvetix.wanderers.registry.ModAttachments;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The doorway between the waking world and a personal dream. Sleeping in a bed
 * can, with {@link #chance()} probability, turn into an offer to enter the dream
 * dimension instead of sleeping; moon-blessed players always get the offer.
 *
 * <p>Every sleeper walks the same dimension but gets one of 64 arenas laid out
 * on a golden-angle spiral, picked from a hash of their UUID.
 */
@EventBusSubscriber(modid = "wanderers")
public final class DreamGate {

    /**
     * Every entry path resolves this key. If no dimension with this id is loaded, enter() does
     * nothing.
     */
    public static final ResourceKey<Level> DREAM = ResourceKey.create(
            Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("wanderers", "dream"));

    /** Spawn Y inside the dream arena. */
    private static final double DREAM_FLOOR_Y = 12.0;
    /** Spacing factor between per-player arenas. */
    private static final double ARENA_SPACING = 512.0;
    /** Number of arena slots players are hashed into. */
    private static final int ARENAS = 64;
    /** How long a sleep prompt stays answerable, in server ticks (~2 minutes). */
    private static final long PROMPT_TTL = 20 * 120;

    /**
     * Arena centre for a player — radius grows with {@code sqrt(slot)} along a
     * golden-angle spiral.
     */
    public static Vec3 dreamArena(java.util.UUID player) {
        // floorMod keeps the slot in 0..63 even when hashCode is negative. With only 64 slots,
        // different players can hash to the same arena.
        int slot = Math.floorMod(player.hashCode(), ARENAS);
        double angle = slot * 2.399963;
        // Example: slot 0 is at the origin, slot 4 at radius 1024, and slot 63 at about 4064
        // blocks out.
        double radius = Math.sqrt(slot) * ARENA_SPACING;
        return new Vec3(0.5 + Math.cos(angle) * radius, DREAM_FLOOR_Y, 0.5 + Math.sin(angle) * radius);
    }

    /**
     * What a dream is for: {@link #ENCOUNTER} is the chance-based sleep dream,
     * {@link #RETURN} is the one offered to moon-blessed players.
     */
    public enum DreamMode { ENCOUNTER, RETURN }

    /** Per-player wake-up point. */
    private static final Map<UUID, ReturnPoint> RETURNS = new ConcurrentHashMap<>();
    /** In-flight dreams and their mode. In memory only; cleared by {@link #sendHome}. */
    private static final Map<UUID, DreamMode> ACTIVE_MODE = new ConcurrentHashMap<>();

    /** A player's current dream mode, or null if they aren't (or about to be) dreaming. */
    public static DreamMode modeOf(UUID id) {
        return ACTIVE_MODE.get(id);
    }

    /** Drop an in-flight mode. */
    public static void clearMode(UUID id) {
        ACTIVE_MODE.remove(id);
    }

    public record ReturnPoint(
            ResourceKey<Level> dim, double x, double y, double z, float yRot) {}

    /** Capture where this player stood, just before entering the dream. */
    public static void rememberReturn(ServerPlayer player) {
        RETURNS.put(player.getUUID(), new ReturnPoint(
                player.level().dimension(), player.getX(), player.getY(), player.getZ(), player.getYRot()));
    }

    public static ReturnPoint returnOf(UUID id) {
        return RETURNS.get(id);
    }

    public static void clearReturn(UUID id) {
        RETURNS.remove(id);
    }

    /** Entity ids of the dream apparitions currently registered as alive. */
    private static final Set<UUID> APPARITIONS = ConcurrentHashMap.newKeySet();

    public static void registerApparition(UUID entityId) { APPARITIONS.add(entityId); }

    public static void unregisterApparition(UUID entityId) {
        if (entityId != null) APPARITIONS.remove(entityId);
    }

    public static boolean isLiveApparition(UUID entityId) {
        return APPARITIONS.contains(entityId);
    }

    /** A live offer: which mode, and game-time stamp so stale prompts expire server-side. */
    private record Pending(DreamMode mode, long offeredAt) {}

    /** Players with an open dream prompt, with the mode being offered. */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private DreamGate() {}

    /** The base chance a sleep delivers the dream offer. Default 0.3. */
    private static float chance = 0.3F;

    /** Set the offer chance, clamped to [0, 1]. */
    public static void setChance(float value) {
        // Example: 1.5 becomes 1 and -0.2 becomes 0. Because nextFloat is below 1, a chance of 1
        // always offers and 0 never does.
        chance = Math.max(0.0F, Math.min(1.0F, value));
    }

    /** Live dream-offer chance. */
    public static float chance() {
        return chance;
    }

    /** Overworld game time, used to stamp and expire offers. */
    private static long now(ServerPlayer player) {
        // Overworld time is used so stamps taken and checked in different dimensions, including
        // the dream, stay comparable.
        return player.server.overworld().getGameTime();
    }

    @SubscribeEvent
    static void onSleep(CanPlayerSleepEvent event) {
        // Honor other interception (other mods, vanilla bed obstruction).
        if (event.getProblem() != null) return;

        // Reaching this line means no other handler has blocked sleep.
        ServerPlayer player = event.getEntity();

        // Moon-blessed players are always offered the return dream.
        if (isMoonBlessed(player)) {
            // A new offer replaces any older pending one and restarts its expiry.
            PENDING.put(player.getUUID(), new Pending(DreamMode.RETURN, now(player)));
            // Setting a problem cancels the sleep, so the player stays awake while the prompt is
            // open.
            event.setProblem(Player.BedSleepingProblem.OTHER_PROBLEM);
            send(player, new OpenDreamPromptPayload());
            return;
        }

        // Once the quest has progressed, beds are just beds.
        if (ColumbinaQuest.get(player) >= 1) return;
        if (player.getRandom().nextFloat() >= chance) return;

        PENDING.put(player.getUUID(), new Pending(DreamMode.ENCOUNTER, now(player)));
        event.setProblem(Player.BedSleepingProblem.OTHER_PROBLEM);
        send(player, new OpenDreamPromptPayload());
    }

    private static boolean isMoonBlessed(ServerPlayer player) {
        long until = player.getData(ModAttachments.MOON_BLESSING_UNTIL.get());
        return until > player.level().getGameTime();
    }

    /** Player chose "enter dream": step in if there's a fresh pending offer. */
    public static void acceptDream(ServerPlayer player) {
        // The offer is removed before any check, so each offer can be used at most once, even if
        // it has expired or the player is already dreaming.
        Pending pending = PENDING.remove(player.getUUID());
        if (pending == null || player.level().dimension().equals(DREAM)) return;
        // Example: offered at 1000. Accepting at 3400 still works (a difference of exactly 2400);
        // at 3401 it is refused.
        if (now(player) - pending.offeredAt() > PROMPT_TTL) return; // expired prompt
        enter(player, pending.mode());
    }

    /** Player chose "stay awake": drop the pending offer so it can't be replayed later. */
    public static void declineDream(ServerPlayer player) {
        PENDING.remove(player.getUUID());
    }

    /** Send the player straight into an encounter dream. */
    public static void enterDream(ServerPlayer player) {
        enter(player, DreamMode.ENCOUNTER);
    }

    /** Send the player straight into a return dream. */
    public static void enterReturn(ServerPlayer player) {
        enter(player, DreamMode.RETURN);
    }

    private static void enter(ServerPlayer player, DreamMode mode) {
        // Re-entering while already dreaming is a no-op, so the stored wake point is never
        // overwritten with a dream-side position.
        if (player.level().dimension().equals(DREAM)) return;
        ServerLevel dest = player.server.getLevel(DREAM);
        if (dest == null) return;

        // This must run before the teleport; afterwards the player's position is inside the dream.
        rememberReturn(player); // capture the current position before we leave

        // The mode is set before teleporting, so modeOf already reports it while the teleport
        // runs.
        ACTIVE_MODE.put(player.getUUID(), mode);

        Vec3 spot = dreamArena(player.getUUID());
        player.teleportTo(dest, spot.x, DREAM_FLOOR_Y, spot.z, player.getYRot(), player.getXRot());
    }

    /**
     * Wake the player: teleport back to their pre-dream position (or, failing
     * that, their bed, or the world spawn), then unfreeze the client and fade it in.
     */
    public static void sendHome(ServerPlayer player) {
        java.util.UUID id = player.getUUID();
        // The wake point is consumed. A second sendHome without a new entry falls back to the bed
        // or spawn.
        ReturnPoint ret = RETURNS.remove(id);
        // A wake point inside the dream is unusable; treat it as absent.
        ServerLevel retLevel = ret != null ? player.server.getLevel(ret.dim()) : null;

        if (ret != null && retLevel != null && !retLevel.dimension().equals(DREAM)) {
            player.teleportTo(retLevel, ret.x(), ret.y(), ret.z(), ret.yRot(), 0);
        } else {
            // No pre-dream position: wake at bed. A missing or dream-side
            // respawn level falls through to spawn.
            BlockPos bed = player.getRespawnPosition();
            // When there is no bed, getRespawnDimension is not consulted.
            ServerLevel bedLevel = bed != null ? player.server.getLevel(player.getRespawnDimension()) : null;
            if (bed != null && bedLevel != null && !bedLevel.dimension().equals(DREAM)) {
                // The player is placed one block above the respawn position, centred on the block.
                player.teleportTo(bedLevel, bed.getX() + 0.5, bed.getY() + 1, bed.getZ() + 0.5, player.getYRot(), 0);
            } else {
                ServerLevel spawnLevel = player.server.overworld();
                BlockPos spawn = spawnLevel.getSharedSpawnPos();
                player.teleportTo(spawnLevel,
                        spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, player.getYRot(), 0);
            }
        }
        // The unfreeze and fade are sent after the teleport. Clients without the channel skip them
        // silently.
        send(player, new DreamFreezePayload(false));
        send(player, new DreamFadePayload(DreamFadePayload.CLEAR));
        ACTIVE_MODE.remove(id);
        PENDING.remove(id); // a wake while an offer was pending drops the stale offer
    }

    /** Send only if the client has the payload's channel registered. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        var conn = player.connection;
        // Payloads go only to clients that registered this payload type, so other clients are
        // never sent an unknown packet.
        if (conn != null && conn.hasChannel(payload.type())) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /** On logout, drop any open offer and stop running dream sequences. */
    @SubscribeEvent
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PENDING.remove(player.getUUID());
            // Logout leaves the wake point and active mode in place. A later login inside the
            // dream uses them through sendHome.
            DreamSequence.abort(player);
            DreamReturnSequence.abort(player);
        }
    }

    /** A player logging in inside the dream is woken and sent home. */
    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && player.level().dimension().equals(DREAM)) {
            // Disarm both sequences first, then wake home.
            DreamSequence.abort(player);
            DreamReturnSequence.abort(player);
            Wanderers.LOGGER.info(
                    "[Wanderers] {} joined inside the dream with no scene running — waking them.",
                    player.getName().getString());
            // The wake point is held in memory only. After a server restart this falls back to the
            // bed or world spawn.
            sendHome(player);
        }
    }
}
