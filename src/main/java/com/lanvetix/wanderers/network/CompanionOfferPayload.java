package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The player's answer to a companion's offer: yes, or no. It only counts if the player is close
 * to her and the offer was made to this same player; otherwise it is ignored.
 */
public record CompanionOfferPayload(int entityId, boolean accept) implements CustomPacketPayload {

    /**
     * This is the channel id for the yes or no answer to an offer.
     */
    public static final CustomPacketPayload.Type<CompanionOfferPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "companion_offer"));

    /**
     * The entity id goes as a var-int and the answer as a single boolean.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionOfferPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, CompanionOfferPayload::entityId,
                    ByteBufCodecs.BOOL, CompanionOfferPayload::accept,
                    CompanionOfferPayload::new);

    @Override
    public Type<CompanionOfferPayload> type() { return TYPE; }

    /**
     * Runs on the server thread. Range and offer ownership are both checked before the answer is
     * applied.
     */
    public static void handle(CompanionOfferPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Entity e = player.serverLevel().getEntity(payload.entityId());
            if (!(e instanceof CompanionEntity companion)) return;

            // The player must be within reach of her.
            if (companion.distanceTo(player) > 8.0F) return;
            // Only the player the offer was made to may answer it.
            if (!companion.hasOfferFor(player)) return;

            // Only one of accept or refuse runs, and both are told which player answered.
            if (payload.accept()) {
                companion.acceptOffer(player);
            } else {
                companion.refuseOffer(player);
            }
        });
    }
}
