/*
 * Carries the player's accept or decline of the dream from client to server as a single boolean.
 * On the server thread, handle drops the packet unless the sender is a ServerPlayer, then routes
 * it to DreamGate.acceptDream or DreamGate.declineDream.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.world.DreamGate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The player's answer to the dream: accept or decline. {@link DreamGate} handles it on the server.
 */
public record DreamChoicePayload(boolean accept) implements CustomPacketPayload {

    public static final Type<DreamChoicePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "dream_choice"));
    /**
     * A single boolean each way; writeBoolean and readBoolean stay in step, so the whole payload
     * is one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DreamChoicePayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> buf.writeBoolean(payload.accept()),
                    buf -> new DreamChoicePayload(buf.readBoolean()));

    @Override
    public Type<DreamChoicePayload> type() { return TYPE; }

    public static void handle(DreamChoicePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // context.player() is only a ServerPlayer on the server, so anything else is ignored
            // before DreamGate is reached.
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (payload.accept()) {
                DreamGate.acceptDream(player);
            } else {
                DreamGate.declineDream(player);
            }
        });
    }
}
