/*
 * Builds a four-step dream conversation whose player lines are fixed and whose companion replies
 * are chosen by profile. build parses the companion's profile id, picks a Lines record by its
 * path, and places the record's four texts in the start, water, reveal and answer nodes, in that
 * order. Each node offers a single choice leading to the next, so the route cannot branch. The
 * answer node's only choice carries the DREAM_DISCUSSED action with a null target instead of
 * another node key.
 */
package com.lanvetix.wanderers.dialogue;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * The conversation in which the player tells a companion about the dream. The
 * companion's lines depend on who they are; the closing choice marks the dream
 * as discussed.
 */
public final class DreamTalkDialogue {

    private DreamTalkDialogue() {}

    public static DialogueTree build(CompanionEntity companion) {
        // Only the path of the id picks the lines and the namespace is ignored, so
        // wanderers:furina and furina both give the furina lines. ResourceLocation.parse treats an
        // id with no colon as the minecraft namespace, and it throws on characters a resource
        // location does not allow.
        Lines l = linesFor(ResourceLocation.parse(companion.getProfileId()).getPath());
        // A new map for each companion; it holds exactly the four keys below.
        Map<String, DialogueNode> nodes = new HashMap<>();

        // Each node's text comes from the matching record component, while the player's line on
        // the choice is the same for every companion.
        nodes.put("start", new DialogueNode(l.open(),
                List.of(DialogueChoice.of(
                        "I dreamt of a place beneath sleep — black water I could walk upon.",
                        "water"))));

        nodes.put("water", new DialogueNode(l.water(),
                List.of(DialogueChoice.of(
                        "There was a woman. She sang, put a finger to her lips, and sent me back.",
                        "reveal"))));

        nodes.put("reveal", new DialogueNode(l.reveal(),
                List.of(DialogueChoice.of("Have you ever dreamt of her?", "answer"))));

        // Unlike the other three choices, this one is made with act, not of.
        nodes.put("answer", new DialogueNode(l.answer(),
                List.of(DialogueChoice.act("I see. Thank you.", null, DialogueAction.DREAM_DISCUSSED))));

        // Entered at start; because each node has a single choice, answer is always reached after
        // three choices.
        return new DialogueTree("start", nodes);
    }

    /**
     * Four replies, one per node, in the order the conversation reaches them.
     */
    private record Lines(String open, String water, String reveal, String answer) {}

    /**
     * Maps a profile path to its replies. Matching is exact and case-sensitive, as with any String
     * switch, so an unlisted or differently cased path gets the default lines.
     */
    private static Lines linesFor(String id) {
        return switch (id) {
            case "furina" -> new Lines(
                    "\"Oh? A dream?\" She perks up at once, delighted for the distraction. \"Do tell — leave nothing out. I am an excellent judge of these things.\"",
                    "\"Walking upon black water! How wonderfully theatrical.\" She waves a hand through the air. "
                            + "\"The stage of your very own sleep. Go on, go on — who was your leading lady?\"",
                    "\"A veiled songstress who will not give her name...\" For just a moment the performance falters, the smile slipping. "
                            + "\"...No. No, I have never dreamt of her. Naturally not.\"",
                    "\"Had I dreamt of your moon-singer? Certainly not!\" A touch too quickly. She recovers, chin high, one finger raised. "
                            + "\"But should this myst\u00e8re desire an encore with you \u2014 you shall not go alone. I forbid it. "
                            + "...Purely for the drama, of course.\"");
            // Each case returns a new Lines record built from literals.
            case "kokomi" -> new Lines(
                    "\"You seem troubled.\" She sets aside whatever she was reading and gives you her full, gentle attention. \"Please — tell me everything. I'll listen.\"",
                    "\"Water you could walk upon...\" Something in her softens, drawn to it despite herself. "
                            + "\"The sea keeps its own logic in dreams. I've read of still, black water like that — never stood upon it. What else was there?\"",
                    "\"A singer who veiled her name, out on the water...\" She turns it over carefully, a small crease of worry. "
                            + "\"No. I've dreamt of the tides, of Watatsumi's depths — but never of her.\"",
                    "\"Had I dreamt of your singer? No — never. And I sleep more than most, so I would surely remember.\" "
                            + "A gentle, steadying smile that doesn't quite hide her concern. "
                            + "\"But I don't care for a stranger who knows your face and keeps her own hidden. If she comes to you again, "
                            + "come to me first — we'll think on it together, calmly. That's what I'm here for.\"");
            case "ram" -> new Lines(
                    "\"A dream.\" Flatly, unimpressed. \"You interrupted me for a dream. ...Fine. Say it, and be quick.\"",
                    "\"Water you could stand upon.\" Her eyes narrow a fraction. \"Continue.\"",
                    "\"A woman. Singing. A finger to her lips, and then she sent you back.\" A long, cool silence. "
                            + "\"No. I have seen no such thing — and believe me, I would have.\"",
                    "\"I did not dream your singer, and I do not dream idly.\" She holds your gaze, unblinking. "
                            + "\"But mark me: a thing that reaches a waking mind through sleep, and hides its name while it does — that is no dream. "
                            + "Do not go looking for it. It has already found you.\"");
            // Covers every path not named above, so linesFor never returns null.
            default -> new Lines(
                    "\"You've the look of someone who slept badly.\" A considering glance. \"What did you see?\"",
                    "\"Black water, and you walked upon it.\" A thoughtful pause. \"Dreams take strange liberties. Was there more to it than that?\"",
                    "\"A woman who sang, and would not speak her name...\" The words seem to sit uneasily. \"No. I have dreamt of no such singer.\"",
                    "\"The same dream? No — never. My sleep is dark and empty, and I am glad of it.\" A beat. "
                            + "\"But a stranger who knows your face and hides her own name... I do not like it. If she comes to you again, don't follow her far.\"");
        };
    }
}
