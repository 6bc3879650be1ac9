/*
 * Syncs two values, an int stage and a string, from server to client and passes both unchanged to
 * DreamQuestClient.set on the client's main game thread.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.DreamQuestClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C: syncs the dream quest tracker's stage and told text to the client.
 */
public record DreamQuestPayload(int stage, String told) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DreamQuestPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "dream_quest"));

    /**
     * Fields are encoded in the order listed: the stage as a var-int, then the string as
     * length-prefixed UTF-8; the decoder reads them back in the same order, so reordering one side
     * alone breaks the packet.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DreamQuestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DreamQuestPayload::stage,
            ByteBufCodecs.STRING_UTF8, DreamQuestPayload::told,
            DreamQuestPayload::new);

    @Override
    public CustomPacketPayload.Type<DreamQuestPayload> type() {
        return TYPE;
    }

    public static void handle(DreamQuestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> DreamQuestClient.set(payload.stage(), payload.told()));
    }
}
