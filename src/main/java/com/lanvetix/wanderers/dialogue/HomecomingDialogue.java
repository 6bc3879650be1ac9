package com.lanvetix.wanderers.dialogue;

import com.lanvetix.wanderers.client.DreamQuestClient;
import com.lanvetix.wanderers.client.HomeBaseCache;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.Emotion;
import com.lanvetix.wanderers.companion.conversation.ConversationRegistry;
import com.lanvetix.wanderers.companion.conversation.ConverseCategory;
import com.lanvetix.wanderers.companion.social.CompanionClassification;
import com.lanvetix.wanderers.companion.social.Proficiency;
import com.lanvetix.wanderers.companion.topic.TalkTopic;
import com.lanvetix.wanderers.companion.topic.TopicRegistry;
import com.lanvetix.wanderers.network.HomeBaseListPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * The "homecoming" conversation with a companion met again. It offers talk about
 * the companion's home and work, general conversation and topics, an offer to
 * travel together again, and a way to walk away.
 *
 * <p>Conversations and topics come from the shared {@link ConversationRegistry}
 * and {@link TopicRegistry}.
 */
public final class HomecomingDialogue {

    /** Upper bound on homes listed as choices in the home branch. */
    private static final int MAX_HOMES_OFFERED = 6;

    private HomecomingDialogue() {}

    public static DialogueTree build(CompanionEntity companion, String playerName) {
        ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
        Map<String, DialogueNode> nodes = new HashMap<>();

        // ---- start: home, work, talk, the recruit and the farewell ----
        List<DialogueChoice> root = new ArrayList<>();
        root.add(DialogueChoice.of("About your home.", "home"));
        root.add(DialogueChoice.of("About your work.", "work"));
        root.add(DialogueChoice.of("Let's talk.", "talk"));
        root.add(DialogueChoice.act("Travel with me again.", "rejoined", DialogueAction.RECRUIT));
        root.add(DialogueChoice.of("I'll leave you to it.", "farewell"));
        nodes.put("start", new DialogueNode(
                "Oh — it's you. It's good to see you again, " + playerName
                        + ". I've kept myself well enough. Was there something you needed?", root));

        // ---- home: pick one of the player's cached homes for this companion, or none at all;
        //      "nowhere" leaves them waiting wherever they are left. ----
        int homeId = companion.getHomeBaseId();
        // Read from a client-side cache, so the choices reflect what this client last got and may
        // lag behind the server.
        List<HomeBaseListPayload.Row> homes = HomeBaseCache.owned();
        // homeId 0 means the companion has no home; 0 is also what the "settle nowhere" choice
        // sends as its target.
        String homeLine = (homeId == 0)
                ? "Nowhere in particular, if I'm honest. I stay wherever you last left me. Would you have me settle somewhere?"
                : "I've been keeping " + HomeBaseCache.nameOf(homeId)
                        + ". It suits me well enough. Would you have me live elsewhere?";
        List<DialogueChoice> homeChoices = new ArrayList<>();
        for (HomeBaseListPayload.Row h : homes) {
            // The current home is skipped before the cap is checked, so up to six other homes are
            // offered even when the current one is early in the list.
            if (h.id() == homeId) continue;                 // already home — no need to re-pick it
            // The cap only counts home choices, and it is checked before the "nowhere" and "Never
            // mind." entries are added, so the menu holds at most eight entries.
            if (homeChoices.size() == MAX_HOMES_OFFERED) break;
            homeChoices.add(DialogueChoice.actTarget("Live at " + h.name() + ".", "home_set",
                    DialogueAction.SET_HOME, h.id()));
        }
        if (homeId != 0) {
            homeChoices.add(DialogueChoice.actTarget("Settle nowhere — just wait where I leave you.",
                    "home_cleared", DialogueAction.SET_HOME, 0));
        }
        // Runs after the loop and overrides homeLine when the cache holds no homes. A companion
        // whose homeId is still set then keeps its "nowhere" choice but has no homes to pick from.
        if (homes.isEmpty()) {
            homeLine = (homeId == 0)
                    ? "Nowhere at all — you've founded no homes yet. Raise one, and I'll gladly keep it for you."
                    : "I've been keeping " + HomeBaseCache.nameOf(homeId) + ", though you've razed the rest.";
        }
        homeChoices.add(DialogueChoice.of("Never mind.", "start"));
        nodes.put("home", new DialogueNode(homeLine, homeChoices));
        nodes.put("home_set", new DialogueNode(
                "Then that's where you'll find me. I'll keep the place ready for your return.",
                List.of(DialogueChoice.of("Good.", "start"))));
        nodes.put("home_cleared", new DialogueNode(
                "As you wish. I'll simply wait wherever you leave me, then.",
                List.of(DialogueChoice.of("Understood.", "start"))));

        // ---- work: a line about the companion's specialty, read from their classification ----
        nodes.put("work", new DialogueNode(workLine(id),
                List.of(DialogueChoice.of("Good to know.", "start"))));

        // ---- talk: conversations, open topics and the general talk actions ----
        List<DialogueChoice> talkChoices = new ArrayList<>();
        // Only categories the registry has a conversation for, given this companion's bond,
        // mood and the dream quest state, are listed.
        int affinity = companion.getAffinity();
        Emotion feeling = companion.getDominantEmotion();
        List<DialogueChoice> converseChoices = new ArrayList<>();
        for (ConverseCategory cat : ConverseCategory.values()) {
            // All gating is left to the registry. A category shows up only if has() accepts this
            // companion's affinity, dominant emotion, dream stage and flags, taken once when the
            // tree is built.
            if (ConversationRegistry.has(id, cat, affinity, feeling, DreamQuestClient.stage(),
                    DreamQuestClient.wasDreamToldWith(companion.getProfileId()),
                    DreamQuestClient.seenConversations(), companion::hasStoryFlag)) {
                converseChoices.add(DialogueChoice.of(cat.label(), "converse:" + cat.id()));
            }
        }
        // The "converse" node and its entry choice are only added when at least one category
        // passed. This keeps the player from opening an empty menu with only "never mind" in it.
        if (!converseChoices.isEmpty()) {
            talkChoices.add(DialogueChoice.of("Let's talk about something.", "converse"));
            converseChoices.add(DialogueChoice.of("Actually, never mind.", "talk"));
            nodes.put("converse", new DialogueNode("Of course. What would you like to talk about?",
                    converseChoices));
        }
        // Topic ids the registry cannot resolve for this companion are dropped without a word, so
        // a stale open topic never makes a broken choice.
        for (String topicId : companion.getOpenTopics()) {
            TalkTopic t = TopicRegistry.topic(id, topicId);
            if (t != null) {
                // The targets "topic:<id>" and "converse:<id>" have no node in this map. They have
                // to be resolved by whatever walks the tree.
                talkChoices.add(DialogueChoice.of("✦ " + t.title(), "topic:" + topicId));
            }
        }
        talkChoices.add(DialogueChoice.act("You've done well for yourself.", "talked", DialogueAction.PRAISE));
        talkChoices.add(DialogueChoice.act("Let me tell you something.", "talked", DialogueAction.STORY));
        talkChoices.add(DialogueChoice.act("Here's one for you...", "talked", DialogueAction.JOKE));
        talkChoices.add(DialogueChoice.of("Actually, never mind.", "start"));
        nodes.put("talk", new DialogueNode("Of course. What's on your mind?", talkChoices));
        nodes.put("talked", new DialogueNode(
                "...Thank you. It's been quiet without you around.",
                List.of(DialogueChoice.of("Let's talk more.", "talk"),
                        DialogueChoice.of("I should go.", "farewell"))));

        // Reached from the RECRUIT choice. The action carries the effect, and this node only
        // closes the talk.
        nodes.put("rejoined", DialogueNode.end(
                "Then I'm at your side again. Wherever you're bound — I'm ready."));
        nodes.put("farewell", DialogueNode.end(
                "Go safely, " + playerName + ". I'll be here when you need me."));
        return new DialogueTree("start", nodes);
    }

    /** One line on what they do, by specialty. Falls back to a neutral line for a
     *  companion with no specialty. */
    private static String workLine(ResourceLocation id) {
        // Companions with no specialty get a stock line. toLowerCase uses Locale.ROOT so the
        // display name does not change with the player's locale, as it would with a Turkish dotted
        // or dotless i.
        CompanionClassification cls = CompanionClassification.of(id);
        Proficiency s = cls.specialty();
        if (s == null) {
            return "Work? I've no great craft to boast of. I'd sooner keep you company than keep a ledger.";
        }
        return "I've a fair hand at " + s.displayName.toLowerCase(Locale.ROOT)
                + ", if I say so myself. Give me a home worth keeping and I'll put it to use — once you've work to give me.";
    }
}
