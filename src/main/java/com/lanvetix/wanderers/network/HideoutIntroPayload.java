/*
 * Sends one intro step and two integer arguments to the client. On the client's main thread, all
 * three values are passed unchanged to HideoutIntroClient.receive.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.HideoutIntroClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client: a step of the hideout intro, handed to {@link HideoutIntroClient} with its two arguments.
 */
public record HideoutIntroPayload(int kind, int a, int b) implements CustomPacketPayload {
    /**
     * These are the known values for kind, which travels as a VarInt; the decoder itself accepts
     * any integer.
     */
    public static final int FADE = 0;
    public static final int INTRO = 1;

    public static final Type<HideoutIntroPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "hideout_intro"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HideoutIntroPayload> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> {
            buf.writeVarInt(p.kind());
            buf.writeVarInt(p.a());
            // b goes out as a fixed four-byte int, while kind and a use VarInts. The reader must
            // take the fields in this same order and with these same widths, or every later field
            // is misread.
            buf.writeInt(p.b());
        },
        buf -> new HideoutIntroPayload(buf.readVarInt(), buf.readVarInt(), buf.readInt())
    );

    @Override
    public Type<HideoutIntroPayload> type() {
        return TYPE;
    }

    public static void handle(HideoutIntroPayload p, IPayloadContext context) {
        context.enqueueWork(() -> HideoutIntroClient.receive(p.kind(), p.a(), p.b()));
    }
}
