/*
 * Receives a reaction mask and an icon flag from the client. On the server thread it stores both
 * against the sending player through ReactionFx, then logs the mask in binary.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.combat.ReactionFx;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client→server: the player's HQ reaction mask and whether reaction icons are shown. */
public record ReactionHqPayload(long mask, boolean icons) implements CustomPacketPayload {

    public static final Type<ReactionHqPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "reaction_hq"));

    /**
     * The mask is a VAR_LONG, so a mask with only low bits set costs a byte or two. Any mask with
     * the top bit set takes the full ten bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ReactionHqPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_LONG, ReactionHqPayload::mask,
        ByteBufCodecs.BOOL, ReactionHqPayload::icons,
        ReactionHqPayload::new
    );

    @Override
    public Type<ReactionHqPayload> type() {
        return TYPE;
    }

    public static void handle(ReactionHqPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Payloads that did not come from a server-side player are dropped before either
            // setting is stored.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            ReactionFx.setMask(player, payload.mask());
            ReactionFx.setIcons(player, payload.icons());
            // Long.toBinaryString drops leading zeros, so a mask of 5 logs as 101 and a mask of 0
            // logs as 0.
            Wanderers.LOGGER.info("[reactions] {} draws HQ reactions: mask {}",
                player.getGameProfile().getName(), Long.toBinaryString(payload.mask()));
        });
    }
}
