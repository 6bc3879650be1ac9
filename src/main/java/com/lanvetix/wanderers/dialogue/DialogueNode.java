package com.lanvetix.wanderers.dialogue;

import java.util.List;

/** A spoken line plus the choices offered after.  An empty choice list = end. */
public record DialogueNode(String text, List<DialogueChoice> choices) {

    public static DialogueNode end(String text) {
        // An immutable empty list, so the node counts as an end and its choices cannot be added to
        // later.
        return new DialogueNode(text, List.of());
    }

    public boolean isEnd() {
        return choices.isEmpty();
    }
}
