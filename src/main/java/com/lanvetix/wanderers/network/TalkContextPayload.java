/*
 * Carries whether the player has completed the nether-entry and end-entry story advancements from
 * server to client. sendTo looks up each advancement by id on the server and sends one payload to
 * that player alone. handle runs as queued work on the client and hands both flags to
 * TalkContext.update.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.TalkContext;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The server ships whether the player has completed the nether and end
 * entry advancements, and the client's `TalkContext` keeps them for dialogue.
 */
public record TalkContextPayload(boolean nether, boolean end) implements CustomPacketPayload {

    public static final Type<TalkContextPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("wanderers", "talk_context"));
    /**
     * Two booleans in the order nether then end, and decoding reads them back in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TalkContextPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.BOOL, TalkContextPayload::nether,
            ByteBufCodecs.BOOL, TalkContextPayload::end,
            TalkContextPayload::new);

    @Override
    public Type<TalkContextPayload> type() {
        return TYPE;
    }

    public static void sendTo(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new TalkContextPayload(
            hasAdvancement(player, "minecraft:story/enter_the_nether"),
            hasAdvancement(player, "minecraft:story/enter_the_end")));
    }

    /**
     * Returns false when the server has no advancement registered under this id, instead of
     * failing. getOrStartProgress creates an empty progress record if the player has none yet,
     * which reports not done.
     */
    private static boolean hasAdvancement(ServerPlayer player, String id) {
        AdvancementHolder advancement = player.server.getAdvancements()
            .get(ResourceLocation.parse(id));
        return advancement != null
            && player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    public static void handle(TalkContextPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> TalkContext.update(payload.nether(), payload.end()));
    }
}
