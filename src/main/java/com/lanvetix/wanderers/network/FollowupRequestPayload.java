package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.RecruitStage;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * "Tell me more." C2S — the player asks a companion for the next line.
 *
 * <p>The entity id on the wire is a hint, never a target: the server re-resolves the companion and
 * re-checks that it is <em>this</em> player's.
 */
public record FollowupRequestPayload(int entityId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FollowupRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "followup_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FollowupRequestPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, FollowupRequestPayload::entityId,
                    FollowupRequestPayload::new);

    @Override
    public CustomPacketPayload.Type<FollowupRequestPayload> type() {
        return TYPE;
    }

    /**
     * Every check runs on the server thread, so entity lookup and ownership are read against live
     * world state.
     */
    public static void handle(FollowupRequestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            // The id is resolved only in the sender's own level; an id from another dimension
            // finds nothing and is ignored.
            Entity entity = player.serverLevel().getEntity(payload.entityId());
            // A missing entity or an entity of another kind ends the request without a reply.
            if (!(entity instanceof CompanionEntity companion)) return;

            // The companion must be close.
            if (companion.distanceTo(player) > 8.0F) return;

            // A recruited companion answers their owner only; a stranger answers anyone who has
            // travelled with them.
            boolean hers = companion.getStage() == RecruitStage.RECRUITED
                    ? player.equals(companion.getOwner())
                    : companion.hasTravelledWith(player);
            // When the companion is too far away or belongs to someone else, the request is
            // dropped quietly, and the client gets no answer.
            if (!hers) return;

            // Reached only after distance and relationship both pass.
            companion.speakFollowup(player);
        });
    }
}
