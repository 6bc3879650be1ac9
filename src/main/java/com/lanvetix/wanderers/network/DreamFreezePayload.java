/*
 * Sets, from the server, whether the client's dream thought overlay text is frozen. The single
 * boolean is sent as one byte, and handle hands it to DreamThoughtOverlay.setFrozen on the
 * client's main thread.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.DreamThoughtOverlay;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Freezes or unfreezes the dream thought overlay's text on the client. */
public record DreamFreezePayload(boolean frozen) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DreamFreezePayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("wanderers", "dream_freeze"));

    /**
     * One byte each way; writer and reader must both use a boolean to stay aligned.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DreamFreezePayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> buf.writeBoolean(payload.frozen()),
                    buf -> new DreamFreezePayload(buf.readBoolean()));

    @Override
    public Type<DreamFreezePayload> type() {
        return TYPE;
    }

    public static void handle(DreamFreezePayload payload, IPayloadContext context) {
        // Runs on the client's main thread, not the network thread.
        context.enqueueWork(() -> DreamThoughtOverlay.setFrozen(payload.frozen()));
    }
}
