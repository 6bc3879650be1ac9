package com.lanvetix.wanderers.companion.conversation;

import com.lanvetix.wanderers.companion.Emotion;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A branching conversation a companion can raise, loaded from
 * {@code data/<ns>/companion/conversations/<companion>/<category>.json}.
 * The emotion picks how a node sounds ({@code text_by_feeling}) and which feelings may raise it.
 */
public record Conversation(
        String id,
        String start,
        Map<String, Node> nodes,
        int minAffinity,
        int maxAffinity,
        /** Which feelings may raise this topic; empty = any. */
        Set<Emotion> feelings,
        /** Quest gate that must be met before this conversation can be raised; {@code ""} = any time. */
        String requiresQuest,
        /** Together with a quest gate, makes the conversation an announcement. */
        String title
) {
    public boolean announces() {
        // A title without a quest gate, or a gate without a title, is an ordinary conversation.
        return !title.isEmpty() && !requiresQuest.isEmpty();
    }

    /**
     * Whether the conversation's quest gate is satisfied. {@code columbina_teardrop} needs quest
     * stage 3 or more and the dream told; any other value is tested as a story flag.
     */
    public boolean questMet(int columbinaQuestStage, boolean dreamToldWithThis,
                            Predicate<String> storyFlag) {
        if (requiresQuest.isEmpty()) return true;
        if (requiresQuest.equals("columbina_teardrop")) {
            // Both conditions must hold; stage 3 with the dream untold is still not met.
            return columbinaQuestStage >= 3 && dreamToldWithThis;
        }
        // A null flag predicate fails every gate that is not empty.
        return storyFlag != null && storyFlag.test(requiresQuest);
    }

    /** Whether it can be raised now: quest gate, affinity range and feeling. */
    public boolean eligible(int affinity, Emotion feeling, int columbinaQuestStage,
                            boolean dreamToldWithThis,
                            Predicate<String> storyFlag) {
        // Affinity bounds are inclusive: with the defaults, -100 and 100 both pass.
        return questMet(columbinaQuestStage, dreamToldWithThis, storyFlag)
                && affinity >= minAffinity && affinity <= maxAffinity
                && (feelings.isEmpty() || feelings.contains(feeling));
    }

    /** One beat: what is said (per feeling via {@code textByFeeling}) and the replies offered. */
    public record Node(String text, Map<Emotion, String> textByFeeling,
                       List<Choice> choices) {
        public String textFor(Emotion feeling) {
            // A feeling with no written variant falls back to the plain text.
            return textByFeeling.getOrDefault(feeling, text);
        }
    }

    /**
     * A reply. {@code affinity} is the affinity change when it is chosen; {@code sets} is an
     * optional story flag this reply marks.
     */
    public record Choice(String text, /* null next = the conversation ends here */
                         String next, int affinity, String sets) {
        public Choice(String text, String next, int affinity) {
            // The empty string means the reply sets no story flag.
            this(text, next, affinity, "");
        }
    }
}
