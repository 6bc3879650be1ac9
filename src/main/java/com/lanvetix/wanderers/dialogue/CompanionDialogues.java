/*
 * Holds every scripted conversation as a static DialogueTree constant and offers two lookups keyed
 * on the path of a profile ResourceLocation. Each tree is built from an unmodifiable Map.of or
 * Map.ofEntries map from node id to DialogueNode, and every tree roots at "start". treeFor picks a
 * tree by path and RecruitStage, while reunionTree picks a separate scene by path alone. Item
 * requirements travel inside the choices themselves, as an Item passed to deliver or an ItemTags
 * tag passed to deliverTag, so the two lookup methods only select a tree and never inspect a
 * player or an inventory. All constants are built once, when the class initializes, and the same
 * instances go back to every caller.
 */
package com.lanvetix.wanderers.dialogue;

import com.lanvetix.wanderers.companion.RecruitStage;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Built-in (personality) dialogue trees, keyed by profile and progression stage.
 *
 * <p>Each hero's trio — {@link RecruitStage#STRANGER}, {@link RecruitStage#TASKED} and
 * {@link RecruitStage#READY} — forms the recruitment arc: meet, give a single small task, then
 * return to settle it. {@link RecruitStage#RECRUITED} has no tree.
 *
 * <p>Delivery choices hand over the tree's required item (a single item or any item of a tag);
 * {@link DialogueAction#RECRUIT} choices recruit the companion.
 */
public final class CompanionDialogues {

    /**
     * Private and empty, so no instance can be created and the class acts only as a holder of
     * static trees and lookups. Because the trees are static finals built with Map.of, a malformed
     * tree surfaces as a failure during class initialization rather than at the moment a
     * conversation starts.
     */
    private CompanionDialogues() {}

    // --- Kokomi: strategist who trusts ink and paper; her task is a book and quill. ---

    private static final DialogueTree KOKOMI_FIRST = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "Oh — a visitor. Forgive me, I was lost in thought. "
                + "It's rare for the tide to bring someone from... above the water.",
            List.of(DialogueChoice.of("Who are you?", "who"),
                    DialogueChoice.of("You look troubled.", "troubled"))),
        "who", new DialogueNode(
            "Sangonomiya Kokomi — Divine Priestess of Watatsumi Island. Though here, so far from home, "
                + "the title feels like a borrowed coat.",
            List.of(DialogueChoice.accept("What brought you here?", "ask"))),
        "troubled", new DialogueNode(
            "Troubled? Perhaps. A strategist without her notes is just a person with too many thoughts "
                + "and nowhere to put them.",
            List.of(DialogueChoice.accept("Your notes?", "ask"))),
        "ask", new DialogueNode(
            "I think best with ink in hand — every plan, every contingency, written and weighed. "
                + "But my journal was lost to the current. Bring me a book and quill, and I would be in "
                + "your debt.",
            List.of(
                DialogueChoice.deliver("Here — a book and quill. Take it.", "joined", Items.WRITABLE_BOOK),
                DialogueChoice.of("I'll find one for you.", "later"))),
        "joined", DialogueNode.end(
            "...You actually brought one. Thank you — truly. A blank page and a steady hand; that is all "
                + "I ever need to begin. Let me gather my thoughts."),
        "later", DialogueNode.end(
            "Of course. The sea taught me patience, if nothing else. Seek me out when you've found one.")));

    /**
     * Returned by treeFor for path "kokomi" at TASKED. It skips the introduction of KOKOMI_FIRST
     * and opens straight on the delivery, repeating the Items.WRITABLE_BOOK requirement from that
     * tree's "ask" node; if the task item changes, both deliver calls must change together or the
     * two stages will ask for different things. Map.of throws IllegalArgumentException on a
     * repeated key and NullPointerException on a null key or value, so each node id within one
     * tree must be unique and every node must be non-null.
     */
    private static final DialogueTree KOKOMI_FOLLOWUP = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "You return. Tell me — has the tide been kinder to you than to me? Do you carry a book and quill?",
            List.of(
                DialogueChoice.deliver("Yes — here it is.", "joined", Items.WRITABLE_BOOK),
                DialogueChoice.of("Not yet — still looking.", "notyet"))),
        "joined", DialogueNode.end(
            "...You found one. Thank you. With a fresh page, my thoughts finally have somewhere to rest. "
                + "Give me a little time — and then, perhaps, my path can join yours."),
        "notyet", DialogueNode.end(
            "No matter. The sea is patient, and so am I. Return when you've found one.")));

    /**
     * Returned at READY, after the book has been handed over in one of the two earlier trees. This
     * stage carries no item requirement: its "start" node pairs a DialogueAction.RECRUIT choice
     * leading to "joined" with a DialogueChoice.of choice leading to "later", and both targets are
     * end nodes. For example, treeFor("kokomi", READY) returns this tree, and picking "Yes — join
     * me." follows the RECRUIT choice to "joined".
     */
    private static final DialogueTree KOKOMI_READY = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "My plans are taking shape, thanks to you. Were you still hoping I would walk these worlds "
                + "at your side?",
            List.of(
                DialogueChoice.act("Yes — join me.", "joined", DialogueAction.RECRUIT),
                DialogueChoice.of("Not yet. Rest a while longer.", "later"))),
        "joined", DialogueNode.end(
            "...Then it is decided. Where you walk, I will walk. Let us see what these worlds hold — "
                + "I'll keep us a step ahead."),
        "later", DialogueNode.end(
            "Of course. I'll be here, thinking, until you're ready.")));

    // --- Emilia: gentle half-elf; her task is a gift — any flower. ---

    private static final DialogueTree EMILIA_FIRST = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "Oh! Forgive me — I didn't hear you approach. It's... rare, for someone to come close "
                + "without having already decided what they think of me.",
            List.of(DialogueChoice.of("Why would they decide anything?", "why"),
                    DialogueChoice.of("You look lonely.", "lonely"))),
        "why", new DialogueNode(
            "I'm half-elf. Silver hair — like a certain witch from the stories they use to frighten "
                + "children. People take one look and are certain. ...You didn't.",
            List.of(DialogueChoice.accept("I'd rather know the real you.", "ask"))),
        "lonely", new DialogueNode(
            "...Is it so plain to see? The spirits keep me company, but they're not much for talking. "
                + "It's kind of you to notice — most people don't stay long enough to.",
            List.of(DialogueChoice.accept("Then let me stay a while.", "ask"))),
        "ask", new DialogueNode(
            "If you truly mean it... there's one small thing. Bring me a flower — any flower at all. "
                + "It's silly, I know. But a gift, freely given, by someone who isn't afraid of me... "
                + "that would mean more than I can say.",
            List.of(
                DialogueChoice.deliverTag("Here — this is for you.", "joined", ItemTags.FLOWERS),
                DialogueChoice.of("I'll find you the prettiest one.", "later"))),
        "joined", DialogueNode.end(
            "...For me? It's lovely. Thank you — truly. I'd almost forgotten what this feels like. Give "
                + "me a little while to gather myself; I think I'd like to walk with you, if you'll have me."),
        "later", DialogueNode.end(
            "That's alright. A kindness meant is already half a kindness given. I'll be here.")));

    /**
     * TASKED tree for "emilia". Like EMILIA_FIRST it uses deliverTag with ItemTags.FLOWERS instead
     * of a single Item, so the requirement is membership in a tag. Tag contents are defined by
     * data, not by this class, so the set of accepted items can change without any edit here. The
     * choice text never names a particular flower, which keeps it correct whatever the tag holds.
     */
    private static final DialogueTree EMILIA_FOLLOWUP = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "You came back. Did you... find a flower? Any at all — truly, it doesn't matter which.",
            List.of(
                DialogueChoice.deliverTag("Here it is.", "joined", ItemTags.FLOWERS),
                DialogueChoice.of("Not yet — still looking.", "notyet"))),
        "joined", DialogueNode.end(
            "...It's beautiful. Thank you. Let me press it, so it won't wilt — and give me a moment. "
                + "Then, perhaps, my path can join yours."),
        "notyet", DialogueNode.end(
            "That's alright. Take your time. I'm not going anywhere.")));

    /**
     * READY tree for "emilia", with the same shape as KOKOMI_READY: one RECRUIT choice ending at
     * "joined" and one plain choice ending at "later". Its text refers back to the flower, so it
     * reads correctly only after one of the two delivery trees has been completed.
     */
    private static final DialogueTree EMILIA_READY = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "The flower you gave me — I pressed it, so it will last. I've been thinking... the road is a "
                + "little less cold with someone beside you. Were you still hoping I'd come with you?",
            List.of(
                DialogueChoice.act("Yes. Walk with me.", "joined", DialogueAction.RECRUIT),
                DialogueChoice.of("Whenever you're ready.", "later"))),
        "joined", DialogueNode.end(
            "Then I'll trust you — and I don't say that lightly. Wherever we're going, let's see it "
                + "together. ...Puck would like you, I think. Wherever he is."),
        "later", DialogueNode.end(
            "Of course. I'll be here, with my spirits and my flower. Come back soon.")));

    // --- Rem: a watchful maid, slow to trust. Her task is small and practical — bring the iron
    //     she needs to look after you. ---

    private static final DialogueTree REM_FIRST = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "Oh — a guest. Welcome, traveler; the road doesn't often bring someone to my door. "
                + "Forgive me if I look at you a moment too long — I do like to know who I'm speaking "
                + "with. One can never be too careful. Now — how might I serve you?",
            List.of(DialogueChoice.of("You're a maid?", "maid"),
                    DialogueChoice.of("You seem wary of me.", "wary"))),
        "maid", new DialogueNode(
            "I am. Rem, at your service. A maid's very first duty is her household's safety, you "
                + "understand — so I do hope you'll forgive me a few small questions before I decide "
                + "quite how warmly to welcome you. It's nothing personal. I promise.",
            List.of(DialogueChoice.accept("I've nothing to hide.", "nothing"))),
        "wary", new DialogueNode(
            "Wary? Oh, not at all — merely attentive. It's a maid's little gift, noticing things: the "
                + "way a person carries themselves, what they might be keeping beneath a friendly smile. "
                + "Small details. You truly needn't mind me.",
            List.of(DialogueChoice.accept("I've nothing to hide.", "nothing"))),
        "nothing", new DialogueNode(
            "No... no, I don't believe you do. Forgive me — old habits are difficult to set down. If "
                + "you would have me serve you, might I ask one small thing first? A maid keeps her "
                + "household safe, and for that I'll need the proper means. Bring me a little iron, and "
                + "it would be my honor to look after you.",
            List.of(
                DialogueChoice.deliver("Here — some iron.", "joined", Items.IRON_INGOT),
                DialogueChoice.of("I'll bring it.", "later"))),
        "joined", DialogueNode.end(
            "...You brought it. Thank you, truly. Allow me to see to a few preparations — and do let "
                + "me say, with the warmest smile I have: whatever might wish you harm from now on will "
                + "have to get past me first. Please, give me just a moment."),
        "later", DialogueNode.end(
            "Of course. Take all the time you need; I'll be right here, keeping things in order. And "
                + "watching the road. Do be careful.")));

    /**
     * TASKED tree for "rem". It asks for Items.IRON_INGOT, the same item required in REM_FIRST,
     * where the delivery sits in the "nothing" node rather than "ask"; the node ids differ between
     * profiles, but within a tree each choice target names a key of that same map. Trace:
     * treeFor("rem", TASKED) returns this tree, "start" offers the deliver choice, and that choice
     * targets the "joined" end node.
     */
    private static final DialogueTree REM_FOLLOWUP = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "Welcome back, traveler. Have you brought the iron? Everything else is quite ready.",
            List.of(
                DialogueChoice.deliver("Here you are.", "joined", Items.IRON_INGOT),
                DialogueChoice.of("Not yet.", "notyet"))),
        "joined", DialogueNode.end(
            "...You kept your word. Thank you. Give me but a moment — and then I am yours to depend "
                + "upon."),
        "notyet", DialogueNode.end(
            "No matter at all — a good maid is patient above all things. I'll be here. Do take care "
                + "of yourself out there.")));

    /**
     * READY tree for "rem": a single decision node whose RECRUIT choice leads to "joined", with
     * "Not yet." leading to the "later" end node. Like the other READY trees it contains no
     * deliver choice, so nothing is handed over at this stage.
     */
    private static final DialogueTree REM_READY = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "Everything is prepared, thanks to you. I've made my decision: if you'll allow it, I would "
                + "like to stay at your side. Not from duty alone — you've shown me you're someone worth "
                + "protecting, and I protect what's mine, completely. Will you have me?",
            List.of(
                DialogueChoice.act("I'd be honored, Rem.", "joined", DialogueAction.RECRUIT),
                DialogueChoice.of("Not yet.", "later"))),
        "joined", DialogueNode.end(
            "Then it's settled. From this day I am yours — your comfort, your keeping, and your shield. "
                + "Anyone who would lay a hand on you will meet me first... and I'm afraid I'm nowhere "
                + "near as gentle as I look. But you needn't dwell on such things. Just stay close, and "
                + "leave the rest to me."),
        "later", DialogueNode.end(
            "Of course. Whenever you're ready. I'll be here — and watching over you from afar, if you'll "
                + "permit it.")));

    // --- Furina: dramatic, charismatic God of Justice — wants an audience and a partner.
    //     Her task plays to her: bring cake. ---

    private static final DialogueTree FURINA_FIRST = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "Ahem! You there — yes, you. You have the extraordinary fortune of standing before Furina "
                + "de Fontaine: God of Justice, and the finest performer these worlds have ever seen! "
                + "...Well? Applause is customary.",
            List.of(DialogueChoice.of("Very impressive.", "impressive"),
                    DialogueChoice.of("You seem tired.", "tired"))),
        "impressive", new DialogueNode(
            "Naturally! Everything I do is impressive — it is rather the point. Though I confess, even "
                + "the grandest stage is a lonely place without an audience worth performing for. You'll "
                + "do nicely.",
            List.of(DialogueChoice.accept("Then let me be your audience.", "ask"))),
        "tired", new DialogueNode(
            "Tired? Hah! A star never tires — she merely rests dramatically between acts. ...But you're "
                + "not entirely wrong. It is exhausting, being watched by everyone and truly seen by no "
                + "one.",
            List.of(DialogueChoice.accept("I'll see you, then.", "ask"))),
        "ask", new DialogueNode(
            "Very well! If you insist on joining my grand tour, the occasion simply demands a "
                + "celebration. Bring me a cake — a proper one! — and we shall call it the premiere of "
                + "our partnership. A God does not travel on an empty stomach, you understand.",
            List.of(
                DialogueChoice.deliver("A cake, as requested.", "joined", Items.CAKE),
                DialogueChoice.of("I'll go and get one.", "later"))),
        "joined", DialogueNode.end(
            "Magnifique! Oh, it's perfect. Give me but a moment to compose myself — one must make an "
                + "entrance — and then the stage is ours."),
        "later", DialogueNode.end(
            "Off you go, then! A star can wait for her cue... but not forever. Do hurry.")));

    /**
     * TASKED tree for "furina", requiring Items.CAKE, the same item as the "ask" node of
     * FURINA_FIRST. The deliver choice targets "joined" and the decline targets "notyet", the same
     * two-leaf layout the other follow-up trees use.
     */
    private static final DialogueTree FURINA_FOLLOWUP = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "Back so soon? Tell me you've brought it — the cake, the very centrepiece of our premiere!",
            List.of(
                DialogueChoice.deliver("Right here.", "joined", Items.CAKE),
                DialogueChoice.of("Not yet.", "notyet"))),
        "joined", DialogueNode.end(
            "Magnifique! A moment to compose myself, and our grand tour begins."),
        "notyet", DialogueNode.end(
            "No cake? The show cannot possibly go on without it! Away with you — and return triumphant.")));

    /**
     * READY tree for "furina". Its decision node mirrors the other READY trees: the RECRUIT action
     * sits only on the choice that targets "joined", and "later" is an end node.
     */
    private static final DialogueTree FURINA_READY = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "The cake was divine, by the way — I may have had... most of it. Now then! You came for a "
                + "companion, and I have decided, most graciously, to accept the role. Shall we begin the "
                + "performance of a lifetime?",
            List.of(
                DialogueChoice.act("The stage is yours, Furina.", "joined", DialogueAction.RECRUIT),
                DialogueChoice.of("Not just yet.", "later"))),
        "joined", DialogueNode.end(
            "Then let the curtain rise! Justice, spectacle, and no small amount of flair — that is what "
                + "I bring. Do keep up; a leading lady waits for no one."),
        "later", DialogueNode.end(
            "Hmph — teasing the audience is MY role, not the reverse. Very well. I shall be here, "
                + "rehearsing.")));

    // --- Puck: a mischievous Great Spirit looking for his missing family — Emilia. He can be
    //     recruited straight away as a stranger; the reunion scene has its own tree. ---

    private static final DialogueTree PUCK_FIRST = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "Oh-ho? A traveller. Careful now — I'm not quite the housecat I appear to be.",
            List.of(DialogueChoice.of("Who are you?", "who"), DialogueChoice.of("You can talk?", "talk"))),
        "who", new DialogueNode(
            "The name's Puck. A Great Spirit, if we're being formal — though I'd settle for 'good "
                + "company'. And I'm looking for someone. My daughter. Emilia.",
            List.of(DialogueChoice.of("Your daughter?", "daughter"))),
        "talk", new DialogueNode(
            "Talk, float, freeze a room solid — the usual repertoire. But charm aside, I've lost track "
                + "of someone dear to me. Emilia. My daughter.",
            List.of(DialogueChoice.of("Your daughter?", "daughter"))),
        "daughter", new DialogueNode(
            "We were separated when the worlds tangled together. I'd comb every one of them myself, but a "
                + "spirit spread too thin simply... fades. So. Travel with me — help me find her — and "
                + "you'll have a Great Spirit at your side. Fair trade, no?",
            List.of(
                DialogueChoice.act("I'll help you find her.", "joined", DialogueAction.RECRUIT),
                DialogueChoice.of("Maybe another time.", "later"))),
        "joined", DialogueNode.end(
            "Then it's settled, contractor. Keep me close, keep your promises — and we'll find her "
                + "together. ...And do try not to die. It's such a bother to start over."),
        "later", DialogueNode.end(
            "Hmph. Don't take too long — she's out there somewhere, and I'm not getting any warmer.")));

    /** The Puck–Emilia reunion scene, returned by {@link #reunionTree}. */
    private static final DialogueTree PUCK_REUNION = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "...That silver hair. That voice. I'd know it across a thousand worlds. — Lia? ...LIA! You're "
                + "here. You're really here!",
            List.of(DialogueChoice.of("[ Watch ]", "embrace"))),
        "embrace", new DialogueNode(
            "Emilia's eyes brim over. \"Puck...! It's you — it's really you! I looked everywhere, I—\" She "
                + "can't finish. She just holds the little spirit close, and for a moment neither says a word.",
            List.of(DialogueChoice.of("[ Give them a moment ]", "toplayer"))),
        "toplayer", new DialogueNode(
            "...Ahem. Forgive the display. You — you're the one who kept her safe all this time, aren't "
                + "you? I felt it the instant I saw her. She trusts you, and Lia's trust is not lightly "
                + "given.",
            List.of(
                DialogueChoice.of("She does. She's dear to me.", "offer"),
                DialogueChoice.of("We just look out for each other.", "offer"))),
        "offer", new DialogueNode(
            "Then let me make this simple, contractor. Where she goes, I go — I'll watch over her as I "
                + "always have, and lend you my power besides. Will you have an old spirit tag along?",
            List.of(
                DialogueChoice.act("Welcome to the family, Puck.", "joined", DialogueAction.RECRUIT),
                DialogueChoice.of("Give them a little longer first.", "later"))),
        "joined", DialogueNode.end(
            "Heh. 'Family.' I do like the sound of that. Then it's sealed — I'm hers, and yours, and "
                + "we're all each other's now. ...Try to keep up, you two."),
        "later", DialogueNode.end(
            "Take your time. I've waited this long — I can wait a little longer, now that I can see her.")));

    // --- Ram: imperious and unimpressed. The only way to her side is to be of use to her — and
    //     "use" means sugar. ---

    private static final DialogueTree RAM_FIRST = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "Hah. And what are you meant to be? You've the look of someone about to ask me for "
                + "something. Do be quick about it — I've a great deal of important lounging to attend "
                + "to.",
            List.of(DialogueChoice.of("Who are you?", "who"),
                    DialogueChoice.of("You're... resting?", "resting"))),
        "who", new DialogueNode(
            "Ram. That is quite enough for the likes of you to remember. I'll not trouble myself "
                + "learning your name until you've proven worth the effort — and most, I'm afraid, never "
                + "do.",
            List.of(DialogueChoice.accept("How do I prove it?", "prove"))),
        "resting", new DialogueNode(
            "Resting? I am supervising. There is a difference, though I'd not expect you to grasp it. "
                + "Someone must keep an eye on things while lesser people scurry about doing the actual "
                + "work. Naturally, that someone is me.",
            List.of(DialogueChoice.accept("I could make myself useful.", "prove"))),
        "prove", new DialogueNode(
            "Useful. We shall see. If you truly wish to earn a place at my side — and it would be a "
                + "place of considerable privilege, mind — then make yourself useful and fetch me some "
                + "sugar. My sister usually sees to such trifles, but she is... elsewhere, at present. "
                + "Do try not to disappoint.",
            List.of(
                DialogueChoice.deliver("Here. Sugar.", "joined", Items.SUGAR),
                DialogueChoice.of("Fine, fine.", "later"))),
        "joined", DialogueNode.end(
            "...Hmph. You actually did it — and without complaint. How refreshingly obedient. Perhaps "
                + "you are not entirely useless after all. Give me a moment; I'll consider whether "
                + "you're worth the keeping."),
        "later", DialogueNode.end(
            "Off you go, then. And do not dawdle — my patience is a rare and precious thing, unlike "
                + "your evident free time.")));

    /**
     * TASKED tree for "ram". It asks for Items.SUGAR, matching the delivery in RAM_FIRST, where
     * that choice lives in the "prove" node instead of an "ask" node. The deliver choice targets
     * "joined" and the other choice targets "notyet", both end nodes.
     */
    private static final DialogueTree RAM_FOLLOWUP = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "Back already? Either you've the sugar, or you simply enjoy testing what little patience I "
                + "possess. Which is it?",
            List.of(
                DialogueChoice.deliver("Here it is.", "joined", Items.SUGAR),
                DialogueChoice.of("Not yet.", "notyet"))),
        "joined", DialogueNode.end(
            "...Adequate. You may yet prove less tiresome than you look. A moment — I'll decide what to "
                + "do with you."),
        "notyet", DialogueNode.end(
            "Then you've wasted both our time — though mine is considerably the more valuable. Return "
                + "when your hands aren't empty.")));

    /**
     * READY tree for "ram". It follows the common READY layout: the RECRUIT action on the "joined"
     * choice and a plain choice leading to "later".
     */
    private static final DialogueTree RAM_READY = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "You've been... adequate. More than most manage, I'll grudgingly grant. Very well: I have "
                + "decided to permit you the honour of my company. Do try to appreciate how rare an "
                + "offer this is. Shall we?",
            List.of(
                DialogueChoice.act("The honour's mine, Ram.", "joined", DialogueAction.RECRUIT),
                DialogueChoice.of("Not yet.", "later"))),
        "joined", DialogueNode.end(
            "Naturally it is. Then I shall accompany you — to keep you from making a fool of yourself, if "
                + "nothing else. Stay close, do as I say, and perhaps you'll live long enough to be worth "
                + "my while. ...And should harm come to you, I shall simply have to deal with it. Consider "
                + "yourself fortunate."),
        "later", DialogueNode.end(
            "Suit yourself. I'll be here, being effortlessly superior, for whenever you come to your "
                + "senses.")));

    /** A companion-specific reunion scene, or {@code null} if the profile has none. */
    @Nullable
    public static DialogueTree reunionTree(ResourceLocation profileId) {
        // Only getPath() is compared, so the namespace is ignored: any ResourceLocation whose path
        // is "puck" gets the reunion scene, whatever namespace it carries. A null profileId throws
        // NullPointerException on this call.
        return switch (profileId.getPath()) {
            // PUCK_REUNION walks "start" to "embrace" to "toplayer" to "offer". Both choices in
            // "toplayer" target "offer", so they change only the wording and not the route. The
            // RECRUIT action appears only on the "offer" choice that leads to "joined".
            case "puck" -> PUCK_REUNION;
            // Every other path, including "emilia", yields null. Callers must check for null
            // before using the result, as the @Nullable annotation on the method signals.
            default -> null;
        };
    }

    // --- Rose Quartz: garden-warm, quietly sad — has a past she won't put into words. She has no
    //     task; the conversation itself ends in her asking to come along. ---

    private static final DialogueTree ROSE_FIRST = new DialogueTree("start", Map.ofEntries(
        Map.entry("start", new DialogueNode(
            "You came all the way in. Most people stop where the trees stop — they see water, decide "
                + "it's a pretty place, and let it stay one. ...There's room on the stone, if you want "
                + "it. It's warm on this side.",
            List.of(DialogueChoice.of("What is this place?", "place"),
                    DialogueChoice.of("Are you out here alone?", "alone"),
                    DialogueChoice.of("...", "quiet")))),
        Map.entry("place", new DialogueNode(
            "Older than me. Older than the trees standing over it — somebody cut that brick and "
                + "somebody laid it, and I've never found out who. I only keep it. I pull the weeds "
                + "that would crack it and I leave the ones that wouldn't. Nobody asked me to. It "
                + "matters anyway.",
            List.of(DialogueChoice.of("That sounds like enough.", "middle")))),
        Map.entry("alone", new DialogueNode(
            "I am. It wasn't done to me — I chose it, which I think is the part people find strange. "
                + "...It's easier, being kind to a place. A place doesn't ask you anything back. ...That "
                + "sounded sadder than I meant it to. It really is very pretty here.",
            List.of(DialogueChoice.of("And you'd rather not be asked?", "middle")))),
        Map.entry("quiet", new DialogueNode(
            "...Thank you. For not filling it. Most people can't sit in a quiet without putting "
                + "something into it, and I've never minded quiet — I've had a great deal of it and "
                + "it's been good company.",
            List.of(DialogueChoice.of("I didn't want to interrupt it.", "middle")))),
        Map.entry("middle", new DialogueNode(
            "Can I tell you a thing I don't tell people? I came here to stop. Not to rest — to stop. I "
                + "had been somebody, and I was tired of being her, and this place was far enough away "
                + "and asked nothing of me. ...That was a long time ago, and I am still here, which "
                + "probably tells you everything.",
            List.of(DialogueChoice.of("Who were you?", "press"),
                    DialogueChoice.of("You don't have to tell me.", "spare"),
                    DialogueChoice.of("I've left things behind too.", "share")))),
        Map.entry("press", new DialogueNode(
            "...Ah. I walked into that, didn't I. I said it like a woman who wanted asking. Perhaps I "
                + "did. ...I'm sorry. Not yet. Not because I don't trust you — because I have only said "
                + "it aloud once, and it went badly, and I would like to be braver than I am before I "
                + "try it again.",
            List.of(DialogueChoice.of("Fair enough.", "ask_cool")))),
        Map.entry("spare", new DialogueNode(
            "...No. I don't, do I. ...Do you know how long it has been since someone let a thing go? "
                + "People want the end of a story once they've heard the start of one. You just let me "
                + "keep it. I'll remember that for a long while.",
            List.of(DialogueChoice.of("It's yours to keep.", "ask_warm")))),
        Map.entry("share", new DialogueNode(
            "...Have you. Yes — I can hear that you have; it's in how you said it. Then you already "
                + "understand the part I can't say yet, without my having to say it. That's a mercy, "
                + "and I wasn't expecting one today.",
            List.of(DialogueChoice.of("Take your time with it.", "ask_warm")))),
        Map.entry("ask_warm", new DialogueNode(
            "Which brings me to the thing I've been working up to since you sat down, and I would "
                + "rather say it badly than not at all. This place doesn't need me. It hasn't for years "
                + "— I've known that and stayed anyway, because staying is easy and I am very good at "
                + "easy. And you're going somewhere. ...Would you let me come?",
            List.of(
                DialogueChoice.act("I'd like that. Come with me.", "joined_warm", DialogueAction.RECRUIT),
                DialogueChoice.accept("Think on it. I'll come back.", "later")))),
        Map.entry("ask_cool", new DialogueNode(
            "...I've kept you long enough. You'll want to be going. ...Although. Before you do. This "
                + "place doesn't need me, and hasn't for a long while, and I think I have been using it "
                + "to stand still in. You're going somewhere. ...Would you take me with you? You needn't "
                + "answer kindly. I'd much rather you answered honestly.",
            List.of(
                DialogueChoice.act("Come with me.", "joined_cool", DialogueAction.RECRUIT),
                DialogueChoice.accept("Let me think on it.", "later")))),
        Map.entry("joined_warm", DialogueNode.end(
            "Then I'll go. ...I'll tell you, one day. The thing I didn't say. Not today and not soon — "
                + "but you'll hear it from me, and not from anybody else. Until then I'll keep up, and "
                + "I'll keep you standing. That part I have always been good at.")),
        Map.entry("joined_cool", DialogueNode.end(
            "Then I'll come. ...And I'll be better company than I've been for the last ten minutes, I "
                + "promise you that much. Only — let me come to it in my own time. I've never been any "
                + "good at being hurried into the truth.")),
        Map.entry("later", DialogueNode.end(
            "Of course. Take whatever time you need — I've a great deal of practice at waiting, and the "
                + "water isn't going anywhere. ...Neither am I."))));

    /**
     * Returned for "rose_quartz" at both TASKED and READY. It holds no deliver choice, so this
     * profile never has an item step; the RECRUIT choice in "start" is its only way forward. With
     * three nodes it fits Map.of. ROSE_FIRST has thirteen nodes, more than the ten key-value pairs
     * the largest Map.of overload accepts, which is why that tree is built with Map.ofEntries.
     */
    private static final DialogueTree ROSE_AGAIN = new DialogueTree("start", Map.of(
        "start", new DialogueNode(
            "You came back. ...I asked you something, and then I told you not to answer it quickly, "
                + "which was unfair of me — it let me keep both. Have you thought about it?",
            List.of(
                DialogueChoice.act("Come with me.", "joined", DialogueAction.RECRUIT),
                DialogueChoice.of("Not yet.", "notyet"))),
        "joined", DialogueNode.end(
            "Then I'll go. Let me look at it once more — the water, and the brick, and the flowers "
                + "that know me. ...There. That's enough. Lead on."),
        "notyet", DialogueNode.end(
            "That's alright. I've waited here a good deal longer than you've been alive. A little more "
                + "won't hurt either of us.")));

    /**
     * The conversation tree for {@code profileId} at {@code stage}, or {@code null} if none exists —
     * either the stage has nothing to say, or this profile has no script.
     */
    @Nullable
    public static DialogueTree treeFor(ResourceLocation profileId, RecruitStage stage) {
        // An outer switch expression on the path selects the profile, and for most profiles an
        // inner switch on stage selects the tree. Trace: treeFor("kokomi", TASKED) matches
        // "kokomi", then TASKED, and returns KOKOMI_FOLLOWUP. A null stage throws
        // NullPointerException in any inner enum switch, but for "puck", "columbina" or an
        // unlisted path the stage is never switched on, so a null stage there simply returns null.
        return switch (profileId.getPath()) {
            // This inner switch expression has no default, so the compiler requires every
            // RecruitStage constant to appear; adding a new stage constant forces a decision in
            // each such block instead of silently falling through.
            case "kokomi" -> switch (stage) {
                case STRANGER -> KOKOMI_FIRST;
                case TASKED -> KOKOMI_FOLLOWUP;
                case READY -> KOKOMI_READY;
                // Written as an explicit case rather than a default, which keeps the
                // exhaustiveness check above in force.
                case RECRUITED -> null;
            };
            case "emilia" -> switch (stage) {
                case STRANGER -> EMILIA_FIRST;
                case TASKED -> EMILIA_FOLLOWUP;
                case READY -> EMILIA_READY;
                case RECRUITED -> null;
            };
            case "rem" -> switch (stage) {
                case STRANGER -> REM_FIRST;
                case TASKED -> REM_FOLLOWUP;
                case READY -> REM_READY;
                case RECRUITED -> null;
            };
            case "furina" -> switch (stage) {
                case STRANGER -> FURINA_FIRST;
                case TASKED -> FURINA_FOLLOWUP;
                case READY -> FURINA_READY;
                case RECRUITED -> null;
            };
            case "ram" -> switch (stage) {
                case STRANGER -> RAM_FIRST;
                case TASKED -> RAM_FOLLOWUP;
                case READY -> RAM_READY;
                case RECRUITED -> null;
            };
            // Only STRANGER returns PUCK_FIRST. TASKED, READY and RECRUITED all fail the equality
            // test and return null. PUCK_FIRST recruits directly through the RECRUIT choice in its
            // "daughter" node, with no delivery, so this profile has no follow-up or READY tree.
            case "puck" -> stage == RecruitStage.STRANGER ? PUCK_FIRST : null;
            // Stranger-stage is a real heart-to-heart; once working on joining, she only has the
            // one question left to answer — so she doesn't re-open the whole tree.
            case "rose_quartz" -> switch (stage) {
                // ROSE_FIRST branches at "middle". "press" leads to "ask_cool", while "spare" and
                // "share" both lead to "ask_warm". Each ask node offers its own RECRUIT ending
                // ("joined_cool" or "joined_warm") and shares the "later" end node.
                case STRANGER -> ROSE_FIRST;
                // The comma-separated case labels map both stages to the same ROSE_AGAIN instance.
                case TASKED, READY -> ROSE_AGAIN;
                // Listed explicitly for the same reason as in the blocks above, so that a new
                // stage cannot slip through unhandled.
                case RECRUITED -> null;
            };
            // No tree of her own.
            case "columbina" -> null;
            // Any path not named above returns null at every stage without looking at the stage,
            // which is also what the explicit "columbina" case returns.
            default -> null;
        };
    }
}
