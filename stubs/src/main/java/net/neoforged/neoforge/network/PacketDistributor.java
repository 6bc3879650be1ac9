// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor, written from the mod's calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Sends payloads through PayloadLoopback (the in-process connection). */
public final class PacketDistributor {
    /** Players see entities within this many blocks (10 chunks, the default view distance). */
    private static final double TRACKING_RANGE = 160.0;

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        PayloadLoopback.sendToServer(payload);
        for (CustomPacketPayload p : payloads) PayloadLoopback.sendToServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        PayloadLoopback.sendToPlayer(player, payload);
        for (CustomPacketPayload p : payloads) PayloadLoopback.sendToPlayer(player, p);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer p = PayloadLoopback.localServerPlayer();
        if (p != null) sendToPlayer(p, payload, payloads);
    }

    /** To the players that track the entity (not the entity itself). */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer p = PayloadLoopback.localServerPlayer();
        if (p != null && p != entity && tracks(p, entity)) sendToPlayer(p, payload, payloads);
    }

    /** To the players that track the entity, and to the entity when it is a player. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer p = PayloadLoopback.localServerPlayer();
        if (p != null && (p == entity || tracks(p, entity))) sendToPlayer(p, payload, payloads);
    }

    private static boolean tracks(ServerPlayer p, Entity e) {
        return p.level() == e.level() && p.distanceToSqr(e) <= TRACKING_RANGE * TRACKING_RANGE;
    }
}
