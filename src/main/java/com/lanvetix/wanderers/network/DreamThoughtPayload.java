/*
 * Sends a line of text and a hold time in ticks to the client, which passes them to
 * DreamThoughtOverlay.show on its main game thread.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.DreamThoughtOverlay;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** S2C: shows a line of thought on the dream overlay for {@code holdTicks}. */
public record DreamThoughtPayload(String text, int holdTicks) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DreamThoughtPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "dream_thought"));

    /**
     * A hand-written codec: text first, then holdTicks as a var-int. The reader relies on Java
     * evaluating constructor arguments left to right, so readUtf runs before readVarInt and
     * matches the write order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DreamThoughtPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> {
                // writeUtf uses the buffer's default maximum string length; longer text fails to
                // encode.
                buf.writeUtf(payload.text());
                buf.writeVarInt(payload.holdTicks());
            }, buf -> new DreamThoughtPayload(buf.readUtf(), buf.readVarInt()));

    @Override
    public CustomPacketPayload.Type<DreamThoughtPayload> type() {
        return TYPE;
    }

    public static void handle(DreamThoughtPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> DreamThoughtOverlay.show(payload.text(), payload.holdTicks()));
    }
}
