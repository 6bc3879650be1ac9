/*
 * Carries one float from server to client and, on arrival, hands it to DreamMusic.setForcedTarget
 * on the client's main game thread; the record is the whole packet.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.DreamMusic;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C: sets the forced dream music target on the client (see {@link DreamMusic}).
 */
public record DreamMusicPayload(float target) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DreamMusicPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "dream_music"));

    /**
     * The float is written as four raw bytes, so any value, including negatives or NaN, arrives
     * bit for bit unchanged.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DreamMusicPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, DreamMusicPayload::target,
            DreamMusicPayload::new);

    @Override
    public CustomPacketPayload.Type<DreamMusicPayload> type() {
        return TYPE;
    }

    public static void handle(DreamMusicPayload payload, IPayloadContext context) {
        // enqueueWork queues the call to run on the receiving side's main game thread rather than
        // in the handler itself.
        context.enqueueWork(() -> DreamMusic.setForcedTarget(payload.target()));
    }
}
