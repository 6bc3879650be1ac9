/*
 * Keeps party small-talk lines grouped by topic, with each line tagged with the scene it suits,
 * and hands one out at random. A caller asks pick for a topic and scene; pick calls raw to filter
 * that topic's pool through BanterScene.fitsIn and then draws one line uniformly from the result.
 * DEFAULT is built once, in the static initializer, in two steps. First, plain text lists per
 * topic are wrapped as ANY lines. Then scene-tagged lines are appended to some of those pools
 * through scene(). Placeholders stay in the returned text for the caller to fill.
 */
package com.lanvetix.wanderers.companion.social;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;

/**
 * What to say, for a given {@link BanterTopic}.
 *
 * <p>Lines are picked at random from the matching pool, so there are several lines per topic.
 * Placeholders such as {@code {other}}, {@code {player}} and {@code {mob}} are left in the text.
 *
 * <p><b>A line belongs to at most one scene.</b> Most lines are {@link BanterScene#ANY}; the ones
 * that only make sense while travelling or at home are tagged with that scene.
 */
public final class BanterLines {

    /** One line, and where it makes sense to say it. */
    public record Line(String text, BanterScene scene) {}

    /**
     * Pool of lines per topic, in insertion order. A topic may be missing from the map entirely;
     * has and raw both treat that the same as having no lines.
     */
    private final Map<BanterTopic, List<Line>> byTopic;

    /**
     * Stores the given map reference as is, so later changes to that map show through this
     * instance. DEFAULT passes a map that nothing else holds once construction is done.
     */
    public BanterLines(Map<BanterTopic, List<Line>> byTopic) {
        this.byTopic = byTopic;
    }

    /** A line for {@code topic} fitting {@code scene}, or {@code null} if nothing fits. */
    public String pick(BanterTopic topic, BanterScene scene, RandomSource random) {
        // The filtered list is rebuilt on every call, so the cost grows with the pool size. If
        // fitsIn lets ANY lines through for TRAVEL, then CHAT_CASUAL in TRAVEL yields the 7
        // general lines plus the 5 travel lines, and nextInt(12) picks an index from 0 to 11.
        List<String> pool = raw(topic, scene);
        // Returns null before nextInt is reached, so it is never called with a bound of zero. This
        // covers both a missing topic and a topic where no line fits the scene.
        if (pool.isEmpty()) return null;
        return pool.get(random.nextInt(pool.size()));
    }

    /**
     * Ignores scene entirely. It can return true for a topic whose lines all belong to some other
     * scene, and pick may still return null for that topic afterwards.
     */
    public boolean has(BanterTopic topic) {
        List<Line> pool = byTopic.get(topic);
        return pool != null && !pool.isEmpty();
    }

    /** Every line for {@code topic} that makes sense in {@code scene}, undecorated. */
    public List<String> raw(BanterTopic topic, BanterScene scene) {
        // A missing topic yields the immutable List.of(), while a present topic always yields a
        // fresh ArrayList, even when no line fits. Callers that modify the result see different
        // behaviour in the two cases.
        List<Line> pool = byTopic.get(topic);
        if (pool == null) return List.of();
        List<String> out = new ArrayList<>(pool.size());
        // Keeps pool order. For DEFAULT this means the ANY lines come before the scene lines
        // appended after them.
        for (Line line : pool) {
            if (line.scene().fitsIn(scene)) out.add(line.text());
        }
        return out;
    }

    /**
     * Wraps each text as an ANY line. It builds a new ArrayList so that scene() can append to the
     * pool later without copying it.
     */
    private static List<Line> any(List<String> texts) {
        List<Line> out = new ArrayList<>(texts.size());
        for (String text : texts) out.add(new Line(text, BanterScene.ANY));
        return out;
    }

    /**
     * Appends texts under one scene to a topic's pool, creating the pool when the topic is absent.
     * It is used only during static setup of DEFAULT.
     */
    private static void scene(Map<BanterTopic, List<Line>> into, BanterTopic topic,
                              BanterScene scene, String... texts) {
        List<Line> pool = into.computeIfAbsent(topic, t -> new ArrayList<>());
        // An existing pool that is not an ArrayList, for example an immutable list put in by other
        // setup code, is copied into an ArrayList and put back before adding. Otherwise add could
        // fail on it. Pools made by any() or by computeIfAbsent are already ArrayLists and skip
        // this branch.
        if (!(pool instanceof ArrayList)) {
            pool = new ArrayList<>(pool);
            into.put(topic, pool);
        }
        for (String text : texts) pool.add(new Line(text, scene));
    }

    /**
     * Assigned exactly once, at the end of the static block below. It is the shared line set with
     * general and scene-specific lines merged.
     */
    public static final BanterLines DEFAULT;
    static {
        // Holds plain texts only; the scene tags are attached later. Because it is an EnumMap,
        // iteration follows BanterTopic declaration order, not the order of the put calls below.
        Map<BanterTopic, List<String>> m = new EnumMap<>(BanterTopic.class);
        // Each put replaces any earlier list for the same topic, so every topic here must appear
        // only once or its first lines are lost.
        m.put(BanterTopic.FORMATION_ORDER, List.of(
            "I'll keep to this side, {other}. Shout if you want me closer.",
            "Mind your place in the line, {other} — it's how we all get home.",
            "You lead, {other}. I'll cover behind you.",
            "We walk better in some kind of order, {other}. Even a rough one."));
        m.put(BanterTopic.FORMATION_ANSWER, List.of(
            "Right behind you, {other}.",
            "As you say, {other}.",
            "Fine by me, {other}. Just don't wander off.",
            "Suits me, {other}."));
        m.put(BanterTopic.FORMATION_BLAME, List.of(
            "One got through to me, {other}. Hold the line.",
            "Something reached the back, {other}. I'd rather it hadn't.",
            "{other} — next time, keep them off me."));
        m.put(BanterTopic.FORMATION_ASSURE, List.of(
            "My fault, {other}. It won't get past again.",
            "Noted, {other}. Stay behind me.",
            "I'll hold it properly next time, {other}."));
        m.put(BanterTopic.GREET_FRIEND, List.of(
            "Good to have you along, {other}.",
            "Glad you're here, {other}.",
            "Stay close, {other}.",
            "Wouldn't want to walk this road without you, {other}.",
            "Feels safer with you at my side, {other}.",
            "There you are, {other}. Good."));
        m.put(BanterTopic.PRAISE_ALLY, List.of(
            "Nicely done, {other}.",
            "I knew I could count on you, {other}.",
            "We make a good team, {other}.",
            "Couldn't have managed that without you, {other}.",
            "You've a real knack for this, {other}.",
            "That was well handled, {other}. Truly."));
        m.put(BanterTopic.CHAT_CASUAL, List.of(
            "Long road ahead, {other}.",
            "Quiet for now, isn't it, {other}?",
            "Keep your eyes open, {other}.",
            "Strange weather lately, don't you think, {other}?",
            "I could do with a rest soon, {other}.",
            "Wonder what's over that next ridge, {other}.",
            "My feet ache. Yours too, {other}?"));
        m.put(BanterTopic.BARB_RIVAL, List.of(
            "Try not to slow me down, {other}.",
            "Just stay out of my way, {other}.",
            "Hmph. Still here, {other}?",
            "Do try to keep up, {other}.",
            "I'd manage faster on my own, {other}.",
            "Must you always be underfoot, {other}?"));
        m.put(BanterTopic.TAUNT, List.of(
            "Is that really the best you can do, {other}?",
            "You call that effort, {other}?",
            "Careful, {other}, someone might mistake you for useful.",
            "Were you always this clumsy, {other}, or is today special?",
            "I've seen scarecrows with more spine, {other}.",
            "Do go on, {other} — it's almost impressive how little you help."));
        m.put(BanterTopic.RESPOND_CALM, List.of(
            "Now, now — let's not do this here.",
            "Peace. We're on the same side.",
            "Enough, both of you. Save it for the enemy.",
            "Come now, we're better than this. Let it go.",
            "Breathe. Neither of you means it.",
            "That's quite enough — we've a road to walk together."));
        m.put(BanterTopic.RESPOND_PROUD, List.of(
            "You dare, {other}?",
            "Watch your tongue, {other}.",
            "As if you're any better, {other}.",
            "Bold words from you of all people, {other}.",
            "Say that again, {other}, I dare you.",
            "You'll regret that tone, {other}."));
        m.put(BanterTopic.RESPOND_MEEK, List.of(
            "I- I didn't mean anything by it, {other}...",
            "Please, let's not fight, {other}.",
            "Oh... um, sorry, {other}.",
            "There's no need to be cruel, {other}...",
            "Can't we just get along, {other}?",
            "I'd rather we didn't quarrel, {other}."));
        m.put(BanterTopic.RESPOND_WARM, List.of(
            "Likewise, {other}.",
            "Heh. You too, {other}.",
            "The feeling's mutual, {other}.",
            "That means a lot, coming from you, {other}.",
            "Aw. You're too kind, {other}.",
            "Right back at you, {other}."));
        m.put(BanterTopic.RESPOND_CASUAL, List.of(
            "Mm. So it seems.",
            "I suppose you're right about that.",
            "Hah — I hadn't thought of it that way.",
            "If you say so, {other}.",
            "That's one way of looking at it.",
            "Perhaps. Perhaps not."));
        m.put(BanterTopic.DEFLECT, List.of(
            "Don't make it strange, {other}.",
            "...Let's not dwell on it.",
            "Oh — it was nothing, really.",
            "Hmph. Don't read too much into it.",
            "You needn't say more, {other}.",
            "Ahem. Anyway."));
        m.put(BanterTopic.AGREE, List.of(
            "...As you like, {other}.",
            "Indeed.",
            "Then we understand each other.",
            "Mm. Enough said.",
            "Quite so.",
            "Very well, {other}."));
        m.put(BanterTopic.MAKE_PEACE, List.of(
            "...You're right, {other}. I'm sorry — I let it get the better of me.",
            "Forgive me. This wasn't worth falling out over.",
            "You're right, of course. I'm sorry, {other}. Let's leave it.",
            "...I shouldn't have said that. My apologies, {other}.",
            "Peace, then. Truly — I'm sorry.",
            "You've a point. Enough of this; I'm sorry, {other}."));
        m.put(BanterTopic.CONCEDE, List.of(
            "...Fine. As you say, {other}.",
            "Tch. Have it your way, then.",
            "...Hmph. Not worth my breath anyway.",
            "Very well. I'll let it lie — this once.",
            "...As you wish. Doesn't mean I'm wrong.",
            "Enough said, then. Don't push it, {other}."));
        m.put(BanterTopic.TRUCE_OFFER, List.of(
            "...You know what, {other}? Maybe we got off on the wrong foot. Truce?",
            "Perhaps I misjudged you, {other}. Shall we call it even?",
            "I'm tired of this quarrel, {other}. Let's start over — truce?",
            "Maybe you're not so bad after all, {other}. Peace between us?"));
        m.put(BanterTopic.TRUCE_ACCEPT, List.of(
            "...Truce. I'd like that, {other}.",
            "Heh. Alright, {other}. A fresh start.",
            "...Agreed. Let's leave the past behind us, {other}.",
            "I'd not say no to that, {other}. Truce it is."));
        // These lines carry {event} and {days} in addition to {other}. Whoever fills them must
        // supply all three, or the braces show up in chat.
        m.put(BanterTopic.RECALL_MEMORY, List.of(
            "Hey, {other} — remember {event}, {days} days back? We really lived through that one.",
            "{other}, do you still think about {event}? {days} days ago now. I do.",
            "{event}, {days} days back... that was something, wasn't it, {other}? Just the two of us."));
        m.put(BanterTopic.RESPOND_MEMORY, List.of(
            "How could I forget, {other}?",
            "I remember it too. We got through it together, {other}.",
            "Heh... those were the days, {other}."));
        m.put(BanterTopic.THANKS, List.of(
            "Thank you, {other}!",
            "Saved me there, {other}.",
            "I owe you one, {other}."));
        // Combat and sense lines address the player through {player} and the enemy through {mob},
        // rather than a companion through {other}.
        m.put(BanterTopic.COMBAT_ENGAGE, List.of(
            "Enemies!",
            "Stay sharp, {player}.",
            "They've seen us. Ready yourself.",
            "Here they come!",
            "On your guard!"));
        m.put(BanterTopic.COMBAT_KILL, List.of(
            "That's one {mob} down.",
            "Down it goes.",
            "The {mob} won't rise again.",
            "One less to worry about.",
            "Handled."));
        m.put(BanterTopic.COMBAT_HURT, List.of(
            "Agh — that one hurt!",
            "I felt that.",
            "Careful, they hit hard!",
            "I'm still standing."));
        m.put(BanterTopic.OWNER_STRUCK, List.of(
            "Careful — that was me!",
            "{player}? Mind your swing.",
            "...That one was mine, not theirs.",
            "Watch where you're aiming, please."));
        m.put(BanterTopic.COMBAT_LOW_HEALTH, List.of(
            "I can't take much more of this!",
            "{player}, I'm hurt — badly.",
            "I'm running out of strength...",
            "Help me, {player}!"));
        m.put(BanterTopic.COMBAT_OWNER_DANGER, List.of(
            "{player}! Fall back, now!",
            "You're bleeding badly — get behind me!",
            "Don't you dare die on me, {player}!",
            "{player}, you can't take another hit!"));
        m.put(BanterTopic.COMBAT_ULTIMATE, List.of(
            "Enough of this!",
            "Stand back — all of you!",
            "This ends now.",
            "Witness it!"));
        m.put(BanterTopic.SENSE_SPOTTED, List.of(
            "A {mob}, up ahead.",
            "There — a {mob}.",
            "I see a {mob}. Shall we?",
            "{player}, a {mob}. Over there."));
        m.put(BanterTopic.SENSE_BEHIND, List.of(
            "{player}, behind you!",
            "Behind us — a {mob}!",
            "Watch your back, {player}.",
            "Something's coming up behind us."));
        m.put(BanterTopic.SENSE_HEARD, List.of(
            "Did you hear that?",
            "...Someone's there.",
            "Hm? What was that?",
            "Quiet. I heard something."));
        // Parenthesised lines read as hushed.
        m.put(BanterTopic.SENSE_WHISPER, List.of(
            "(psst... a {mob}, there.)",
            "(shh... a {mob}. It hasn't seen us.)",
            "(easy... a {mob} ahead.)",
            "({player}. A {mob}. Quietly.)"));
        m.put(BanterTopic.SENSE_CREEPER, List.of(
            "Creeper — get back!",
            "That hiss — move!",
            "It's going to blow!"));
        m.put(BanterTopic.COMBAT_VICTORY, List.of(
            "It's over. Everyone still standing?",
            "That's the last of them.",
            "We're clear.",
            "Quiet again. Good.",
            "Is anyone hurt?"));
        // Each FOLLOWUP topic comes in two forms. The _AFTER form is worded for when the player
        // has already heard from {other}; the plain form assumes the speaker talks to the player
        // first.
        m.put(BanterTopic.FOLLOWUP_RIVAL, List.of(
            "Don't mind {other}, {player}. She and I rarely see eye to eye.",
            "You heard {other} just now? Pay her no mind, {player}.",
            "{other} gets under my skin, {player}, I won't pretend otherwise."));
        m.put(BanterTopic.FOLLOWUP_RIVAL_AFTER, List.of(
            "Let me guess — {other} already gave you her version, {player}? Of course she did.",
            "Whatever {other} told you, {player}, take it with a grain of salt.",
            "So you went to {other} first. Figures. Hear my side too, {player}."));
        m.put(BanterTopic.FOLLOWUP_WARM, List.of(
            "{other} and I were just talking, {player}. Good to have her along.",
            "You caught us chatting, {player}. {other}'s better company than she lets on.",
            "It's a comfort, having {other} here, {player}."));
        m.put(BanterTopic.FOLLOWUP_WARM_AFTER, List.of(
            "So {other} spoke to you first? Ha. She's a good one, {player}.",
            "I'm sure {other} said much the same, {player} — we're of one mind lately.",
            "You've been making the rounds, {player}. {other} and I are getting on well."));
        m.put(BanterTopic.FOLLOWUP_NEUTRAL, List.of(
            "Just passing the time with {other}, {player}. Nothing to report.",
            "{other} and I were only chatting, {player}."));
        m.put(BanterTopic.FOLLOWUP_NEUTRAL_AFTER, List.of(
            "{other} beat me to it, I take it? Nothing much to add, {player}.",
            "Whatever {other} said, {player}, it was probably right."));
        // Everything above fits any scene; scene-specific lines are added on top.
        Map<BanterTopic, List<Line>> wrapped = new EnumMap<>(BanterTopic.class);
        // Converts every plain list into an ArrayList of ANY lines, so all topics above fit any
        // scene before the scene-specific additions.
        m.forEach((topic, texts) -> wrapped.put(topic, any(texts)));

        // After the three scene calls for this topic, CHAT_CASUAL holds 18 lines: 7 ANY, 5 TRAVEL
        // and 6 HOME. Some TRAVEL lines repeat general ones with different wording.
        scene(wrapped, BanterTopic.CHAT_CASUAL, BanterScene.TRAVEL,
            "Do you ever wonder what's over the next ridge, {other}?",
            "My feet ache. Don't tell anyone I said so, {other}.",
            "Keep your eyes open, {other}. This road doesn't feel done with us.",
            "We're a long way from anywhere, {other}. I rather like it.",
            "Do you sleep well out here, {other}? I never quite do.");
        // Lines that mention "he" assume an absent third person at home. Only scene filtering
        // keeps them out of travel talk.
        scene(wrapped, BanterTopic.CHAT_CASUAL, BanterScene.HOME,
            "It's strange, {other} — having a roof again.",
            "There's bread, if you want it, {other}. I made too much.",
            "It's quiet. I keep waiting for something to go wrong, {other}.",
            "I'd forgotten what it was like to simply sit down, {other}.",
            "Do you think he'll come by today, {other}?",
            "The place feels emptier when he's away, doesn't it, {other}?");
        // GREET_FRIEND ends with 6 ANY, 2 TRAVEL and 3 HOME lines, 11 in total.
        scene(wrapped, BanterTopic.GREET_FRIEND, BanterScene.TRAVEL,
            "Stay close, {other}. I don't like the look of this.",
            "Walk beside me a while, {other}.");
        scene(wrapped, BanterTopic.GREET_FRIEND, BanterScene.HOME,
            "You're up early, {other}.",
            "Morning, {other}. Nobody has tried to kill us yet — a good start.",
            "Make yourself at home, {other}. Well. More at home.");

        // Built from the merged map. Nothing else keeps a reference to wrapped once the static
        // block ends.
        DEFAULT = new BanterLines(wrapped);
    }
}
