package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.topic.TalkTopic;
import com.lanvetix.wanderers.companion.topic.TopicRegistry;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A topic's conversation is over - the client reports the outcome (empty
 * `node` = a topic with nothing to pick). The server applies the node's
 * choice by pure lookup, and only when the topic is open.
 */
public record TopicDiscussedPayload(int entityId, String topicId, String node, int choice) implements CustomPacketPayload {

    public static final Type<TopicDiscussedPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("wanderers", "topic_discussed"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TopicDiscussedPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TopicDiscussedPayload::entityId,
            ByteBufCodecs.STRING_UTF8, TopicDiscussedPayload::topicId,
            ByteBufCodecs.STRING_UTF8, TopicDiscussedPayload::node,
            ByteBufCodecs.VAR_INT, TopicDiscussedPayload::choice,
            TopicDiscussedPayload::new);

    @Override
    public Type<TopicDiscussedPayload> type() {
        return TYPE;
    }

    public static void handle(TopicDiscussedPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Entity entity = player.serverLevel().getEntity(payload.entityId());
            // The 8-block reach and answersTo both have to pass, so a client cannot finish a topic
            // from far away or with someone else's companion.
            if (!(entity instanceof CompanionEntity companion)
                || companion.distanceTo(player) > 8.0f
                || !companion.answersTo(player)) return;

            // The profile id must be a valid resource location; parse would throw on a malformed
            // one.
            ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
            CompanionProgress store = CompanionProgress.get(player.serverLevel());

            // The open check comes first, so a topic that is not unlocked yet cannot be marked or
            // rewarded.
            if (!store.isTopicOpen(id, payload.topicId())) return;
            TalkTopic topic = TopicRegistry.topic(id, payload.topicId());
            if (topic == null) return;

            // An empty node only marks the topic discussed and grants no choice effects.
            if (payload.node().isEmpty()) {
                companion.markTopicDiscussed(payload.topicId());
                return;
            }

            // Resolve the choice from the server's own copy: the id and the
            // index are all the wire carries about scripted dialogue.
            TalkTopic.Node node = topic.nodes().get(payload.node());
            // The node id and choice index come from the client and are bounds-checked against the
            // server's script; the effects applied come from the server's copy.
            if (node == null || payload.choice() < 0 || payload.choice() >= node.choices().size()) return;
            TalkTopic.Choice choice = node.choices().get(payload.choice());
            // An answer that ends the topic closes it before its effects, so a repeated report
            // finds it closed and grants nothing again.
            if (choice.next() == null || !topic.nodes().containsKey(choice.next())) {
                companion.markTopicDiscussed(payload.topicId());
            }
            if (choice.unlocks() != null) companion.unlockTopic(choice.unlocks());
            if (choice.affinity() != 0) companion.addAffinity(choice.affinity());
            if (choice.sets() != null) companion.setStoryFlag(choice.sets());
        });
    }
}
