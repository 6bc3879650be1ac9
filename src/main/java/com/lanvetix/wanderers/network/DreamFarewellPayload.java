/*
 * Signals from client to server that the player said farewell in the dream. The payload has no
 * components, so its codec writes nothing. On the server thread, handle forwards the sending
 * player to DreamReturnSequence.farewellSaid.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.world.DreamReturnSequence;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The player said farewell in the dream. The server only passes it on to
 * {@link DreamReturnSequence}, which decides whether there is a farewell to hear.
 */
public record DreamFarewellPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DreamFarewellPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("wanderers", "dream_farewell"));

    /**
     * StreamCodec.unit writes no bytes and decodes to this one shared instance; because the record
     * has no components, every instance equals it and so encodes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DreamFarewellPayload> STREAM_CODEC =
            StreamCodec.unit(new DreamFarewellPayload());

    @Override
    public Type<DreamFarewellPayload> type() { return TYPE; }

    public static void handle(DreamFarewellPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a ServerPlayer sender is passed on; any other context does nothing.
            if (!(context.player() instanceof ServerPlayer player)) return;
            DreamReturnSequence.farewellSaid(player);
        });
    }
}
