/*
 * Builds a fresh four-node conversation, keyed by string, where each choice names its next node
 * and the tree is entered at "start". Start offers waiting or what. Those two each link to the
 * other and to offer, so the player may go back and forth between them before choosing offer, the
 * only node made with end and the only way out.
 */
package com.lanvetix.wanderers.dialogue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dialogue held with Columbina when she meets the player as a stranger.
 * It ends with the player offering to take her along.
 */
public final class ColumbinaStrangerDialogue {

    /**
     * No instances; build is static.
     */
    private ColumbinaStrangerDialogue() {}

    public static DialogueTree build() {
        // One map per call; the choice targets below must match these four keys.
        Map<String, DialogueNode> nodes = new HashMap<>();

        nodes.put("start", new DialogueNode(
                "She has been standing very still, watching the treeline in the direction the fighting went.\n\n"
                        + "When she turns, the smile arrives a moment after the look does.\n\n"
                        + "\"You are not who I was waiting for,\" she says, pleasantly. "
                        + "\"No matter. Waiting is a habit, and I should break it.\"",
                List.of(
                        DialogueChoice.of("Who were you waiting for?", "waiting"),
                        DialogueChoice.of("What are you?", "what")
                )));

        // Offers what as well as offer, so waiting and what can be visited in either order or
        // repeatedly.
        nodes.put("waiting", new DialogueNode(
                "\"Someone who spent a great deal of trouble on me,\" she says, \"and then did not come.\"\n\n"
                        + "She says it with no weight at all, which is somehow worse than if she had.\n\n"
                        + "\"People are busy. I have been the thing at the bottom of a great many lists. "
                        + "It is quite all right.\"",
                List.of(
                        DialogueChoice.of("What are you?", "what"),
                        DialogueChoice.of("Come with me, then.", "offer")
                )));

        nodes.put("what", new DialogueNode(
                "\"A friend of the moon,\" she says \u2014 the same words she has given before, and you "
                        + "would never know they were the same words. \"A singer of small, sad songs. "
                        + "I have been shut in a dark place a long time and I am newly out of it.\"\n\n"
                        + "\"You may make of that what you like. Most do.\"",
                List.of(
                        DialogueChoice.of("Who were you waiting for?", "waiting"),
                        DialogueChoice.of("Come with me, then.", "offer")
                )));

        // Reachable only from waiting or what, so at least two choices are made before the
        // conversation closes.
        nodes.put("offer", DialogueNode.end(
                "That does stop her.\n\n"
                        + "\"With you,\" she repeats, turning it over. \"You have known me for the length of "
                        + "this conversation, and you are offering me a direction.\"\n\n"
                        + "A pause; the treeline again; and then she lets it go.\n\n"
                        + "\"Very well. One direction is much like another, when you have not had one.\""));

        // Entered at start, which lists waiting and what but not offer.
        return new DialogueTree("start", nodes);
    }
}
