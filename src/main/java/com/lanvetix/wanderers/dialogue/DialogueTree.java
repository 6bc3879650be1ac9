package com.lanvetix.wanderers.dialogue;

import java.util.Map;

/** A branching conversation: a start node plus a lookup of all nodes by id. */
public record DialogueTree(String startNodeId, Map<String, DialogueNode> nodes) {

    public DialogueNode start() {
        // Returns null if the start id has no entry in the map.
        return nodes.get(startNodeId);
    }

    public DialogueNode node(String id) {
        // Null for an unknown id; every nextNodeId a choice uses must be a key here or navigation
        // reaches null.
        return nodes.get(id);
    }
}
