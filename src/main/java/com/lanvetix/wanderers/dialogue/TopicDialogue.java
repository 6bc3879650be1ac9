package com.lanvetix.wanderers.dialogue;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.topic.TalkTopic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Builds a companion talk-topic as a {@link DialogueTree}: each topic node and
 * its choices become dialogue nodes and choices, with {@code {self}} and
 * {@code {player}} substituted.
 *
 * <p>All choices carry {@link DialogueAction#NONE} — they only advance the tree.
 */
public final class TopicDialogue {

    private TopicDialogue() {}

    public static DialogueTree build(TalkTopic topic, CompanionEntity companion, String playerName) {
        ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
        String self = CompanionNames.familiar(id);
        Map<String, DialogueNode> nodes = new HashMap<>();
        for (Map.Entry<String, TalkTopic.Node> e : topic.nodes().entrySet()) {
            TalkTopic.Node node = e.getValue();
            List<DialogueChoice> choices = new ArrayList<>();
            for (TalkTopic.Choice choice : node.choices()) {
                // Only the text is substituted; next ids are copied as written and must match keys
                // of topic.nodes().
                choices.add(DialogueChoice.of(sub(choice.text(), self, playerName), choice.next()));
            }
            nodes.put(e.getKey(), new DialogueNode(sub(node.text(), self, playerName), choices));
        }
        // The start id is taken from the topic unchanged; if it names no node, start() returns
        // null.
        return new DialogueTree(topic.start(), nodes);
    }

    /** Replaces {@code {self}} and {@code {player}} in the text. */
    private static String sub(String text, String self, String playerName) {
        // The {self} replacement runs first, so a self name containing "{player}" would itself be
        // replaced.
        return text.replace("{self}", self).replace("{player}", playerName);
    }
}
