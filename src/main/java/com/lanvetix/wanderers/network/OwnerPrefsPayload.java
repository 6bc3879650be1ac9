/*
 * Receives the player's party preferences from the client. On the server thread it stores them in
 * OwnerPrefs under the sender's UUID, then logs the result.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.OwnerPrefs;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client to server: the player's party prefs. {@code retreatWithLeader} decides whether companions
 * fall back when the leader sprints; {@code catchUpDistance} is the catch-up distance in blocks.
 *
 * <p>Stored in {@link OwnerPrefs}.
 */
public record OwnerPrefsPayload(boolean retreatWithLeader, int catchUpDistance) implements CustomPacketPayload {

    public static final Type<OwnerPrefsPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "owner_prefs"));

    /**
     * The flag is written as one byte, then the distance as a VarInt. The decoder reads them in
     * that order and builds the record through its constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OwnerPrefsPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.BOOL, OwnerPrefsPayload::retreatWithLeader,
        ByteBufCodecs.VAR_INT, OwnerPrefsPayload::catchUpDistance,
        OwnerPrefsPayload::new
    );

    @Override
    public Type<OwnerPrefsPayload> type() {
        return TYPE;
    }

    public static void handle(OwnerPrefsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Anything other than a server-side player is ignored, so on this path prefs are only
            // ever keyed by a connected player's UUID.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            OwnerPrefs.set(player.getUUID(), payload.retreatWithLeader(), payload.catchUpDistance());
            // The logged distance is read back from OwnerPrefs rather than taken from the payload,
            // so the log reports the value as stored, not as sent.
            Wanderers.LOGGER.info("[prefs] {}: fall back when sprinting = {}, catch-up = {} blocks",
                player.getGameProfile().getName(), payload.retreatWithLeader(),
                OwnerPrefs.of(player.getUUID()).catchUpDistance());
        });
    }
}
