package com.lanvetix.wanderers.dialogue;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.Emotion;
import com.lanvetix.wanderers.companion.conversation.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Builds a {@link DialogueTree} for one conversation, tuned to the emotion the
 * companion is feeling at the moment you start talking.
 *
 * <p>The conversation's {@code {self}} / {@code {player}} placeholders are
 * filled at build time, so the shared {@link Conversation} template itself
 * stays companion-agnostic.</p>
 */
public final class ConversationDialogue {
    private ConversationDialogue() {
    }

    /**
     * Build the dialogue tree for {@code conv}, reading each node's text
     * variant for the companion's {@code feeling}.
     */
    public static DialogueTree build(Conversation conv, CompanionEntity companion, String playerName, Emotion feeling) {
        // ResourceLocation.parse throws if the stored profile id is not a valid namespace:path
        // string. A malformed id therefore stops the build before any node is created.
        ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
        String self = CompanionNames.familiar(id);
        Map<String, DialogueNode> nodes = new HashMap<>();
        // The node keys and the start key are copied unchanged, so choice targets in the template
        // still resolve. Iteration order of the source map does not matter, because nodes are
        // looked up by key.
        for (Map.Entry<String, Conversation.Node> e : conv.nodes().entrySet()) {
            Conversation.Node node = e.getValue();
            List<DialogueChoice> choices = new ArrayList<>();
            for (Conversation.Choice choice : node.choices()) {
                // Template choices become plain DialogueChoice.of entries, so conversations can
                // only navigate between nodes. They never carry deliveries or actions such as
                // RECRUIT.
                choices.add(DialogueChoice.of(sub(choice.text(), self, playerName), choice.next()));
            }
            nodes.put(e.getKey(), new DialogueNode(sub(node.textFor(feeling), self, playerName), choices));
        }
        return new DialogueTree(conv.start(), nodes);
    }

    private static String sub(String text, String self, String player) {
        // The replacement is literal, not a regex, and swaps every occurrence. "{self}" is
        // replaced first. If the companion's familiar name itself contained "{player}", that text
        // would then be replaced by the player name.
        return text.replace("{self}", self).replace("{player}", player);
    }
}
