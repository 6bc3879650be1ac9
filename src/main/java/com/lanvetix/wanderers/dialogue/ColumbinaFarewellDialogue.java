/*
 * Builds a fresh seven-node farewell conversation as a keyed map of nodes, where each choice names
 * the key of the node it leads to, entered at "start". The paths only move forward. Start splits
 * into help or lost, both offer place or name, place offers beyond or name, beyond offers insist
 * or name, and insist offers only name. Every node after start can therefore jump straight to
 * name, the only node made with end, and the longest route takes five choices.
 */
package com.lanvetix.wanderers.dialogue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The farewell dialogue with Columbina, in which she finally gives her name.
 */
public final class ColumbinaFarewellDialogue {

    /** The name she finally gives. */
    public static final String TRUE_NAME = "Columbina Hyposelenia";

    /**
     * No instances; TRUE_NAME and build are reached statically.
     */
    private ColumbinaFarewellDialogue() {}

    public static DialogueTree build() {
        // A new map per call; each choice's second argument below must equal one of the keys put
        // into it.
        Map<String, DialogueNode> nodes = new HashMap<>();

        // The opening offers only help or lost, so name is never one step away from the start.
        nodes.put("start", new DialogueNode(
                "The water is still again. She comes to you without hurry, the way one walks toward a thing "
                        + "already decided, and for a while she only looks.\n\n"
                        + "\"You keep arriving,\" she says. \"Sleepers pass by. They hum, and they drift on, and "
                        + "by morning they have forgotten the tune. You do not pass by. You come here — and now "
                        + "the here comes for you.\"",
                List.of(
                        DialogueChoice.of("I wanted to help you.", "help"),
                        DialogueChoice.of("I don't know why I keep ending up here.", "lost")
                )));

        // Reached only from start; it shares its two onward choices with lost, so the opening
        // answer changes one reply, not the route.
        nodes.put("help", new DialogueNode(
                "She tilts her head, and something in the gesture stops being graceful for a moment.\n\n"
                        + "\"Help,\" she repeats, turning the word over as though testing it for weight. "
                        + "\"How strange that sounds. Nobody has said it to me in a very long while — and "
                        + "the last who did spent everything she had on the saying.\"\n\n"
                        + "\"You should not offer it so easily, little light. Things here take what they are offered.\"",
                List.of(
                        DialogueChoice.of("What is this place, really?", "place"),
                        DialogueChoice.of("Will you tell me your name?", "name")
                )));

        // Mirrors help: different reply text, same place and name choices.
        nodes.put("lost", new DialogueNode(
                "\"No,\" she agrees, gently, as though he had said something sweet. \"You do not.\"\n\n"
                        + "\"Nothing drifts this far by accident, and nothing drifts this far three times. "
                        + "Something has been listening to you sleep. It has learned the shape of you.\" "
                        + "A pause. \"I would rather it had not.\"",
                List.of(
                        DialogueChoice.of("What is this place, really?", "place"),
                        DialogueChoice.of("Will you tell me your name?", "name")
                )));

        // From here the player can go deeper through beyond or leave early for name.
        nodes.put("place", new DialogueNode(
                "\"A quiet beneath the dream,\" she says. \"Water that remembers being a sky. I told you once "
                        + "it had no name, and that was true — but it is not empty, and that I did not tell you.\"\n\n"
                        + "She glances past your shoulder, briefly, at nothing at all, and looks back.\n\n"
                        + "\"It is thinner than it was.\"",
                List.of(
                        DialogueChoice.of("Thinner? What's on the other side?", "beyond"),
                        DialogueChoice.of("Will you tell me your name?", "name")
                )));

        // Its first choice leads to insist, the last branch before the forced move to name.
        nodes.put("beyond", new DialogueNode(
                "\"Nothing you would recognise as a thing.\" She says it kindly. \"It does not want, the way "
                        + "you want. It does not hate. It arrives, and afterwards there is less.\"\n\n"
                        + "\"I have held this water shut for longer than your stars have had their names. "
                        + "I am very tired of it.\"",
                List.of(
                        DialogueChoice.of("Then let me help you hold it.", "insist"),
                        DialogueChoice.of("Will you tell me your name?", "name")
                )));

        // A single choice: whichever way the player arrived, insist leads only to name.
        nodes.put("insist", new DialogueNode(
                "For the first time she does not answer straight away.\n\n"
                        + "\"You are a very small light,\" she says at last — and it is not unkind, it is "
                        + "almost wondering. \"And you have said that twice now. Nobody says it twice.\"",
                List.of(
                        DialogueChoice.of("Will you tell me your name?", "name")
                )));

        // The name spoken in this text is a separate literal from TRUE_NAME, so changing the name
        // means editing both.
        nodes.put("name", DialogueNode.end(
                "She is quiet for a long moment. Somewhere below, the water shifts without anything moving it.\n\n"
                        + "\"You asked me that once before,\" she says, \"and I would not give it. I thought "
                        + "you would carry it home and it would weigh on you.\" A small, crooked smile. "
                        + "\"I find I no longer mind.\"\n\n"
                        + "\"Columbina Hyposelenia.\" She says it the way one sets something down carefully. "
                        + "\"Hyposelenia. Beneath the moon. There — now you have it, and it is yours as much as mine.\"\n\n"
                        + "\"Do be careful with it, little light. Names are doors, and not everything\u2014\""));

        // Entered at start, so every conversation begins with the choice between help and lost.
        return new DialogueTree("start", nodes);
    }
}
