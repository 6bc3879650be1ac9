/*
 * Builds a fresh five-node conversation tree on each call to build: a map from string keys to
 * nodes, where each choice names the key of the node it leads to, handed to a DialogueTree that
 * starts at "start". The paths branch at the opening and then converge. Start offers real or hurt,
 * both of those offer thing or now, and thing leads only to now, so every route reaches now after
 * two or three choices. No node points back to an earlier one, so the conversation cannot loop.
 */
package com.lanvetix.wanderers.dialogue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dialogue offered when Columbina comes to the player in person.
 */
public final class ColumbinaArrivalDialogue {

    /**
     * No instances; the class exists only to hold the static builder.
     */
    private ColumbinaArrivalDialogue() {}

    public static DialogueTree build() {
        // A new map per call, so trees built by separate calls share no map.
        Map<String, DialogueNode> nodes = new HashMap<>();

        nodes.put("start", new DialogueNode(
                "She touches down without a sound, and for a moment she does not let go of the air — "
                        + "as though making sure the ground will hold her.\n\n"
                        + "Then she looks up, and sees you, and something crosses her face that has never been there before.\n\n"
                        + "\"Oh,\" she says. \"You came all the way out here.\"",
                List.of(
                        DialogueChoice.of("You're really here.", "real"),
                        DialogueChoice.of("Are you hurt?", "hurt")
                )));

        // Reached from start; it offers the same two onward choices as hurt, so either opening
        // answer leads into the same remainder.
        nodes.put("real", new DialogueNode(
                "\"I am. I had forgotten what it was like — being somewhere.\" She turns her hand over, "
                        + "watching the last of the rain end on it. \"Everything here insists on itself so loudly.\"\n\n"
                        + "\"It could not hold me once you stopped carrying it. You did that. I do not think you knew you were doing it.\"",
                List.of(
                        DialogueChoice.of("Then what was that thing?", "thing"),
                        DialogueChoice.of("What happens now?", "now")
                )));

        nodes.put("hurt", new DialogueNode(
                "The question seems to genuinely surprise her.\n\n"
                        + "\"No. No, I—\" She stops. \"Nobody asks me that. It is generally the other way round, and I am generally too late.\"\n\n"
                        + "\"I am not hurt, little light. Thank you for the asking of it.\"",
                List.of(
                        DialogueChoice.of("Then what was that thing?", "thing"),
                        DialogueChoice.of("What happens now?", "now")
                )));

        // Only reachable after real or hurt, and it has a single choice, so it delays now by one
        // step rather than adding a branch.
        nodes.put("thing", new DialogueNode(
                "\"The Miasma.\" She gives the word without ceremony, the way one names a weather. "
                        + "\"It is not a creature and it is not a god. It is what is left when something has finished.\"\n\n"
                        + "\"It has been at the edges of that water a long while. It learned your sleeping, and then it learned the road you were wearing into my dark.\" "
                        + "A pause. \"That is my doing, and I will not pretend otherwise.\"",
                List.of(DialogueChoice.of("What happens now?", "now"))));

        // The only node made with end and given no choice list; all three routes above finish
        // here.
        nodes.put("now", DialogueNode.end(
                "\"Now?\" She considers it as though the question had never occurred to her. "
                        + "\"I do not know. I have held one place shut for a very long time, and it is no longer the place I am standing in.\"\n\n"
                        + "She looks at you — properly, the way she looked at you in the dream before she decided to send you home.\n\n"
                        + "\"You keep arriving where I am. Perhaps I shall try it your way, and arrive where you are.\""));

        // Every choice target above must match one of these five keys, and the tree is entered at
        // start.
        return new DialogueTree("start", nodes);
    }
}
