/*
 * Tells the player's client which dream fade to run, sent as a single var-int mode. On the client
 * thread, handle passes the mode to DreamFade.trigger.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.DreamFade;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells the player's client to run a dream fade in one of the modes below.
 */
public record DreamFadePayload(int mode) implements CustomPacketPayload {

    /**
     * The mode values this record names; the codec carries whatever int it is given, and
     * DreamFade.trigger receives it unchanged.
     */
    public static final int SOFT = 0;
    public static final int SNAP = 1;
    public static final int CLEAR = 2;
    public static final int CLEAR_SLOW = 3;

    public static final CustomPacketPayload.Type<DreamFadePayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("wanderers", "dream_fade"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DreamFadePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, DreamFadePayload::mode,
                    DreamFadePayload::new);

    @Override
    public Type<DreamFadePayload> type() { return TYPE; }

    public static void handle(DreamFadePayload payload, IPayloadContext context) {
        // The fade starts on the client's main thread rather than the network thread.
        context.enqueueWork(() -> DreamFade.trigger(payload.mode()));
    }
}
