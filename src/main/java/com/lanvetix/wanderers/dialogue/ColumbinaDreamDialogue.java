/*
 * Builds a fresh six-node dream conversation, keyed by string, in which every choice names the key
 * of its next node and the tree is entered at "start". The three opening questions can circle,
 * since where and who each offer the other. Every node past start either offers leave or is leave,
 * and both of leave's choices go to wake, the only node made with end. The shortest route is
 * start, then where, who or asleep, then leave, then wake: three choices.
 */
package com.lanvetix.wanderers.dialogue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dialogue the player holds with Columbina in a dream. She speaks of the place,
 * declines to give her name, and sends the player home.
 */
public final class ColumbinaDreamDialogue {

    /**
     * No instances; only the static build method is used.
     */
    private ColumbinaDreamDialogue() {}

    /**
     * Returns a new tree on each call rather than a shared one.
     */
    public static DialogueTree build() {
        // The keys put here are the targets named by the choices below; putting a key twice would
        // replace the earlier node, as HashMap.put does.
        Map<String, DialogueNode> nodes = new HashMap<>();

        // start
        nodes.put("start", new DialogueNode(
                "She turns. For a moment she only regards you, head tilted, the way one might consider a note that wandered into the wrong song. "
                        + "\"...Oh. A little lost light.\" Her voice is soft, unhurried — nearly a lullaby. \"You should not be able to hear this place. "
                        + "And yet here you stand, listening.\"",
                List.of(
                        DialogueChoice.of("Where am I?", "where"),
                        DialogueChoice.of("Who are you?", "who"),
                        DialogueChoice.of("...I was asleep.", "asleep")
                )));

        // where
        nodes.put("where", new DialogueNode(
                "\"Nowhere with a name. Even I have never found one for it.\" A small, sorrowful smile. "
                        + "\"It is the quiet beneath the dream — where the moon hums low, and the sleeping sometimes drift too far from themselves. "
                        + "You drifted very far indeed, little traveller. Farther than your stars usually allow.\"",
                List.of(
                        DialogueChoice.of("How do I leave?", "leave"),
                        DialogueChoice.of("Who are you?", "who")
                )));

        // who
        nodes.put("who", new DialogueNode(
                "\"A friend of the moon. A singer of small, sad songs.\" She lays a pale finger to her lips, "
                        + "as though sharing a secret with a child. \"A name? No... not here. Names have weight, little light, "
                        + "and I would not have you carry mine back with you. Best you forget you ever thought to ask.\"",
                List.of(
                        DialogueChoice.of("Where am I?", "where"),
                        DialogueChoice.of("How do I leave?", "leave")
                )));

        // asleep
        nodes.put("asleep", new DialogueNode(
                "\"Asleep — yes. That is the only door that opens onto here.\" She looks at you with something that is "
                        + "almost pity. \"But sleepers are meant only to pass by, humming, and drift on. "
                        + "Not to arrive. Not to stand so close. Not to see me.\"",
                List.of(
                        DialogueChoice.of("Who are you?", "who"),
                        DialogueChoice.of("How do I leave?", "leave")
                )));

        // leave
        nodes.put("leave", new DialogueNode(
                "\"The same way you came, little light — you need only be sent.\" She lifts one slender hand, and out in the dark the "
                        + "water goes still, listening. \"Close your eyes for me. I will hum you home, and you will wake as though "
                        + "none of this ever was.\"",
                List.of(
                        DialogueChoice.of("...Wait —", "wake"),
                        DialogueChoice.of("Thank you.", "wake")
                )));

        // wake  → end
        nodes.put("wake", DialogueNode.end(
                "A last, gentle smile — and she begins, very softly, to sing."));

        // Entering at start means the where, who and asleep questions come first, and since where
        // and who link to each other, the player can keep asking until choosing leave.
        return new DialogueTree("start", nodes);
    }
}
