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
 * The player picked one of a conversation's choices. Deliberately STATELESS on the wire: the
 * conversation is fetched again from the registry server-side, the node and choice are looked up
 * again here, and anything malformed simply fails the lookup and does nothing. The server keeps
 * only the step each player may answer next, so a pick counts only where it was offered.
 * A landing node with no choices marks the end of the conversation, which is where the quest
 * bookkeeping lives.
 */
public record ConversationChoicePayload(int entityId, String category, String conversationId, String node, int choice)
        implements CustomPacketPayload {

    /**
     * This is the channel id for a picked conversation choice.
     */
    public static final CustomPacketPayload.Type<ConversationChoicePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "conversation_choice"));

    /**
     * The strings are re-resolved on arrival, so unknown values only make the lookups fail.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConversationChoicePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ConversationChoicePayload::entityId,
                    ByteBufCodecs.STRING_UTF8, ConversationChoicePayload::category,
                    ByteBufCodecs.STRING_UTF8, ConversationChoicePayload::conversationId,
                    ByteBufCodecs.STRING_UTF8, ConversationChoicePayload::node,
                    ByteBufCodecs.VAR_INT, ConversationChoicePayload::choice,
                    ConversationChoicePayload::new);

    @Override
    public Type<ConversationChoicePayload> type() { return TYPE; }

    /** Per player, the companion, category, conversation and node whose answer is awaited next. */
    private static final java.util.Map<java.util.UUID, String> STEPS = new java.util.HashMap<>();

    public static void handle(ConversationChoicePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Entity e = player.serverLevel().getEntity(payload.entityId());
            if (!(e instanceof CompanionEntity companion)) return;
            // The 8-block reach and the answersTo check both happen before any registry lookup.
            if (companion.distanceTo(player) > 8.0F) return;
            if (!companion.answersTo(player)) return;

            var category = com.lanvetix.wanderers.companion.conversation.ConverseCategory.byId(payload.category());
            if (category == null) return;
            // ResourceLocation.parse throws on an id it cannot parse. That would abort this queued
            // task.
            ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
            var conv = com.lanvetix.wanderers.companion.conversation.ConversationRegistry
                    .get(id, category, payload.conversationId());
            if (conv == null) return;
            var node = conv.nodes().get(payload.node());
            // A negative or out-of-range choice index is rejected here, before the list is read.
            if (node == null || payload.choice() < 0 || payload.choice() >= node.choices().size()) return;
            // A pick counts on the node its last answer led to, or on the start of a conversation
            // she could raise with him: its quest gate met and, for a quest conversation, not yet told.
            String at = payload.entityId() + "/" + payload.category() + "/" + conv.id() + "/";
            if (!(at + payload.node()).equals(STEPS.get(player.getUUID()))
                    && !(payload.node().equals(conv.start())
                        && conv.questMet(com.lanvetix.wanderers.companion.ColumbinaQuest.get(player),
                            com.lanvetix.wanderers.companion.ColumbinaQuest.hasTold(player,
                                com.lanvetix.wanderers.companion.ColumbinaQuest.keyFor(companion.getProfileId())),
                            companion::hasStoryFlag)
                        && (conv.requiresQuest().isEmpty() || !com.lanvetix.wanderers.companion.ColumbinaQuest
                            .hasTold(player, "conv:" + conv.id())))) return;
            var picked = node.choices().get(payload.choice());

            // Apply the choice's affinity change and any story flag it sets.
            companion.applyConversationAffinity(picked.affinity());
            if (!picked.sets().isEmpty()) companion.setStoryFlag(picked.sets());

            // No choices on the landing node means the conversation has ended.
            var land = picked.next() == null ? null : conv.nodes().get(picked.next());
            boolean ended = land == null || land.choices().isEmpty();
            if (ended) STEPS.remove(player.getUUID());
            else STEPS.put(player.getUUID(), at + picked.next());
            // Only conversations with a quest requirement record completion. The key is "conv:"
            // plus the id, so it stays apart from the profile keys.
            if (!conv.requiresQuest().isEmpty() && ended) {
                com.lanvetix.wanderers.companion.ColumbinaQuest.markTold(
                        player, "conv:" + conv.id());
            }
        });
    }
}
