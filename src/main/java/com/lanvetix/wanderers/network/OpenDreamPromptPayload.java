/*
 * An empty server-to-client packet whose arrival makes the client call DreamPrompt.open on its
 * main game thread; it exists only as a signal.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.DreamPrompt;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C: open the dream prompt screen.
 */
public record OpenDreamPromptPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenDreamPromptPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "open_dream_prompt"));

    /**
     * unit writes no bytes and decodes to this shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenDreamPromptPayload> STREAM_CODEC =
            StreamCodec.unit(new OpenDreamPromptPayload());

    @Override
    public CustomPacketPayload.Type<OpenDreamPromptPayload> type() {
        return TYPE;
    }

    public static void handle(OpenDreamPromptPayload payload, IPayloadContext context) {
        // A method reference suffices because open takes no arguments and the payload carries no
        // data.
        context.enqueueWork(DreamPrompt::open);
    }
}
