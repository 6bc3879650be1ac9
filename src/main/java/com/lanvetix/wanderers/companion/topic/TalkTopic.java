package com.lanvetix.wanderers.companion.topic;

import java.util.List;
import java.util.Map;

/**
 * One talk topic and the whole tree of nodes it can say.
 *
 * <p>{@code minAffinity} and {@code after} gate when the topic opens; a topic
 * with either is a chapter.
 */
public record TalkTopic(
        String id,
        String title,
        String hint,
        boolean repeatable,
        String start,
        Map<String, TalkTopic.Node> nodes,
        /** Affinity needed for this topic to open. */
        int minAffinity,
        /** Another topic this one waits for, or null. */
        String after,
        String nudge,
        /** The prop id, or empty. */
        String prop) {

    public boolean hasProp() {
        // Null is treated like empty so either form reads as no prop.
        return prop != null && !prop.isEmpty();
    }

    /** A chapter is gated by affinity or by another topic. */
    public boolean isChapter() {
        // With the loader's defaults of 0 and null, a topic that sets neither is an ordinary
        // topic.
        return minAffinity > 0 || after != null;
    }

    public record Node(String text, List<Choice> choices) {}

    public record Choice(String text, String next, String unlocks, int affinity, String sets) {}
}
