/*
 * Carries a whole dialogue tree from server to client, tagged with the entity it belongs to. write
 * and read walk the same field order: the start node, then each node's text and choices, and for
 * each choice its text, next node, action ordinal, target entity id and required item id. handle
 * hands the decoded tree to MercClient.open on the client's main thread. register adds the payload
 * as play-phase, server-to-client only.
 */
package com.lanvetix.wanderers.companion.mercenary;

import com.lanvetix.wanderers.client.MercClient;
import com.lanvetix.wanderers.companion.RecruitReq;
import com.lanvetix.wanderers.dialogue.DialogueAction;
import com.lanvetix.wanderers.dialogue.DialogueChoice;
import com.lanvetix.wanderers.dialogue.DialogueNode;
import com.lanvetix.wanderers.dialogue.DialogueTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: open a dialogue for an entity. The server sends the whole
 * {@link DialogueTree}; each choice's required item travels as its registry id
 * (empty when the choice has none).
 */
@EventBusSubscriber(modid = "wanderers", bus = EventBusSubscriber.Bus.MOD)
public record MercDialoguePayload(int entityId, DialogueTree tree) implements CustomPacketPayload {

    /**
     * Network id wanderers:merc_dialogue; the client and server must both register it.
     */
    public static final CustomPacketPayload.Type<MercDialoguePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("wanderers", "merc_dialogue"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MercDialoguePayload> STREAM_CODEC =
            StreamCodec.of((buf, value) -> write(buf, value), MercDialoguePayload::read);

    @Override
    public CustomPacketPayload.Type<MercDialoguePayload> type() {
        return TYPE;
    }

    /**
     * The order of fields here must match read exactly, because the buffer carries no field names.
     */
    private static void write(RegistryFriendlyByteBuf buf, MercDialoguePayload p) {
        buf.writeVarInt(p.entityId);
        buf.writeUtf(p.tree.startNodeId());
        buf.writeVarInt(p.tree.nodes().size());
        for (Map.Entry<String, DialogueNode> e : p.tree.nodes().entrySet()) {
            buf.writeUtf(e.getKey());
            // Node text is capped at 4096 characters and choice text at 1024; writing longer text
            // fails during encoding.
            buf.writeUtf(e.getValue().text(), 4096);
            buf.writeVarInt(e.getValue().choices().size());
            for (DialogueChoice c : e.getValue().choices()) {
                buf.writeUtf(c.text(), 1024);
                // A null next node is sent as an empty string and read back as null, so an empty
                // id and no id arrive the same way.
                buf.writeUtf(c.nextNodeId() == null ? "" : c.nextNodeId());
                // The action travels as its enum ordinal, so reordering DialogueAction changes
                // what choices do on the other side.
                buf.writeVarInt(c.action().ordinal());
                buf.writeVarInt(c.targetEntityId());
                Item gate = c.required() == null ? null : c.required().item();
                // Only the required item's registry id is sent; the client rebuilds the
                // requirement with RecruitReq.of, so any other requirement data is not carried.
                buf.writeUtf(gate == null ? "" : BuiltInRegistries.ITEM.getKey(gate).toString());
            }
        }
    }

    private static MercDialoguePayload read(RegistryFriendlyByteBuf buf) {
        int entityId = buf.readVarInt();
        String start = buf.readUtf();
        int n = buf.readVarInt();
        Map<String, DialogueNode> nodes = new HashMap<>();
        for (int i = 0; i < n; i++) {
            String id = buf.readUtf();
            String text = buf.readUtf(4096);
            int cn = buf.readVarInt();
            List<DialogueChoice> choices = new ArrayList<>(cn);
            for (int j = 0; j < cn; j++) {
                String ctext = buf.readUtf(1024);
                String next = buf.readUtf();
                DialogueAction action = DialogueAction.byOrdinal(buf.readVarInt());
                int target = buf.readVarInt();
                String gate = buf.readUtf();
                RecruitReq req = null;
                if (!gate.isEmpty()) {
                    // The item registry returns air for unknown ids, so a gate item the client
                    // doesn't know leaves the choice without a requirement.
                    Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(gate));
                    if (item != Items.AIR) req = RecruitReq.of(item);
                }
                choices.add(new DialogueChoice(ctext, next.isEmpty() ? null : next, req, action, target));
            }
            nodes.put(id, new DialogueNode(text, choices));
        }
        return new MercDialoguePayload(entityId, new DialogueTree(start, nodes));
    }

    /**
     * Networking threads must not open screens, so the work is queued onto the client's main
     * thread.
     */
    public static void handle(MercDialoguePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> MercClient.open(payload.entityId(), payload.tree()));
    }

    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        // Registered under protocol version "1" as play-to-client, so the client never sends this
        // payload to the server.
        event.registrar("1").playToClient(TYPE, STREAM_CODEC, MercDialoguePayload::handle);
    }
}
