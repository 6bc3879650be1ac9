/*
 * Carries one figure id from the server to the client and starts the Euthymia intro with it. The
 * handler does not run the intro on the network thread; it queues the start onto the client's main
 * thread.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.EuthymiaIntro;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EuthymiaIntroPayload(int figureId) implements CustomPacketPayload {
    public static final Type<EuthymiaIntroPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "euthymia_intro"));

    /**
     * The id is written as a VarInt, so small non-negative ids take one or two bytes. A negative
     * id still round-trips but takes five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EuthymiaIntroPayload> STREAM_CODEC = StreamCodec.of(
        (buf, payload) -> buf.writeVarInt(payload.figureId()),
        buf -> new EuthymiaIntroPayload(buf.readVarInt())
    );

    @Override
    public Type<EuthymiaIntroPayload> type() {
        return TYPE;
    }

    public static void handle(EuthymiaIntroPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> EuthymiaIntro.start(payload.figureId()));
    }
}
