/*
 * Builds a fixed dialogue tree for a companion who names ownerName as the one they travel with.
 * The tree has a start node with three replies, a proposal node with three skill-tagged offers
 * plus a way back, and three end nodes. Nodes are stored in a map under string keys, and each
 * choice points at a key, so every target used here is also put into the map. The tree begins at
 * "start".
 */
package com.lanvetix.wanderers.dialogue;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The recruitment dialogue for a companion who already travels with someone else. The
 * proposal can be made through Persuasion, Deception or Intimidation, or the companion
 * can be sent home.
 */
public final class PersuasionDialogue {

    private PersuasionDialogue() {}

    public static DialogueTree build(CompanionEntity companion, String ownerName) {
        Map<String, DialogueNode> nodes = new HashMap<>();

        List<DialogueChoice> root = new ArrayList<>();
        root.add(DialogueChoice.of("I'd propose something to you.", "propose"));
        root.add(DialogueChoice.act("Go on home. They'll be waiting for you.", "sent", DialogueAction.SEND_TO_OWNER));
        root.add(DialogueChoice.of("Nothing at all. Good day to you.", "farewell"));
        nodes.put("start", new DialogueNode(
                "I don't believe we've met. I travel with " + ownerName + " — or I did, and I'll be here when they return. Was there something you needed?",
                root));

        List<DialogueChoice> proposal = new ArrayList<>();
        proposal.add(DialogueChoice.act("[Persuasion] Come with me instead. You'd be treated well.", "answered", DialogueAction.PERSUADE_APPEAL));
        // ownerName is spliced into the line itself, so the Deception offer names whoever the
        // companion says it travels with.
        proposal.add(DialogueChoice.act("[Deception] " + ownerName + " isn't coming back. You were left here.", "answered", DialogueAction.PERSUADE_DECEIVE));
        proposal.add(DialogueChoice.act("[Intimidation] Come with me. I won't ask a second time.", "answered", DialogueAction.PERSUADE_INTIMIDATE));
        // Returns to "start" rather than ending, so the player can back out and pick again.
        proposal.add(DialogueChoice.of("Forget I said anything.", "start"));
        nodes.put("propose", new DialogueNode("...Go on, then. Though I should tell you plainly: I know where I belong.", proposal));

        // All three proposal choices land on this same node, so the text shown never reveals which
        // approach was used. Only the DialogueAction on the chosen line differs.
        nodes.put("answered", DialogueNode.end("She is quiet for a moment, weighing you."));
        nodes.put("sent", DialogueNode.end("She inclines her head, and gathers herself to leave."));
        nodes.put("farewell", DialogueNode.end("Safe travels, then."));

        return new DialogueTree("start", nodes);
    }
}
