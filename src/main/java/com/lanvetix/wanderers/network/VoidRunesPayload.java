/*
 * Server-to-client message that makes the client show VoidRunesOverlay with the given text for
 * holdTicks. The handler queues the call as work on the client thread.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.VoidRunesOverlay;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells the client to show the void runes overlay with this text for holdTicks.
 */
public record VoidRunesPayload(String text, int holdTicks) implements CustomPacketPayload {

    public static final Type<VoidRunesPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("wanderers", "void_runes"));
    /**
     * Hand-written codec: the text is written as a UTF string, then holdTicks as a VarInt, and the
     * reader must take them in that same order. readUtf with no argument enforces the default
     * limit of 32767 characters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VoidRunesPayload> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> { buf.writeUtf(p.text()); buf.writeVarInt(p.holdTicks()); },
            buf -> new VoidRunesPayload(buf.readUtf(), buf.readVarInt()));

    @Override
    public Type<VoidRunesPayload> type() {
        return TYPE;
    }

    public static void handle(VoidRunesPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> VoidRunesOverlay.show(payload.text(), payload.holdTicks()));
    }
}
