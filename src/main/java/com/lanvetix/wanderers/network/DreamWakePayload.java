/*
 * The client's request to wake: an empty client-to-server packet whose handler, on the server
 * thread, hands the sending player to DreamSequence.requestWake.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.world.DreamSequence;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: the dreamer asks to wake.
 */
public record DreamWakePayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DreamWakePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "dream_wake"));

    /**
     * unit writes no bytes; every decoded packet is the same empty instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DreamWakePayload> STREAM_CODEC = StreamCodec.unit(new DreamWakePayload());

    @Override
    public CustomPacketPayload.Type<DreamWakePayload> type() {
        return TYPE;
    }

    public static void handle(DreamWakePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // The pattern check skips the call when the context holds no ServerPlayer, including
            // when player() returns null, since instanceof is false for null.
            if (player instanceof ServerPlayer serverPlayer) {
                DreamSequence.requestWake(serverPlayer);
            }
        });
    }
}
