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
 * Client asks the server to buy one skill node for the companion with this entity id.
 * The server only forwards the request when the sender may command that companion;
 * `purchaseNode` decides whether the purchase goes through.
 */
public record SkillNodePayload(int entityId, String nodeId) implements CustomPacketPayload {

    public static final Type<SkillNodePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("wanderers", "skill_node"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SkillNodePayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SkillNodePayload::entityId,
            ByteBufCodecs.STRING_UTF8, SkillNodePayload::nodeId,
            SkillNodePayload::new);

    @Override
    public Type<SkillNodePayload> type() {
        return TYPE;
    }

    /**
     * Resolves the id on the server and checks command rights before anything changes; an unknown
     * id, a non-companion entity, or a stranger's companion is ignored silently.
     */
    public static void handle(SkillNodePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Entity entity = player.serverLevel().getEntity(payload.entityId());
            if (entity instanceof CompanionEntity companion && companion.canBeCommandedBy(player)) {
                // nodeId is passed through unchecked, so purchaseNode has to cope with unknown ids
                // and with cost and prerequisite checks.
                companion.purchaseNode(payload.nodeId());
            }
        });
    }
}
