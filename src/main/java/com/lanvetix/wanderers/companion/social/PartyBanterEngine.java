package com.lanvetix.wanderers.companion.social;

import com.lanvetix.wanderers.companion.CompanionColors;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.Emotion;
import com.lanvetix.wanderers.companion.Moodlet;
import com.lanvetix.wanderers.companion.Temperament;
import com.lanvetix.wanderers.companion.memory.Episode;
import com.lanvetix.wanderers.companion.memory.EpisodeKind;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Party Banter engine — ambient chatter between companions.
 *
 * <p>Two companions of a group (within {@link #RANGE} for a player's party)
 * exchange a short chain of topic lines. The opener is chosen from the
 * speaker's {@link CompanionClassification} traits, their dominant
 * {@link Emotion} and the relation tier between the pair; later beats answer
 * the previous line. Now and then a shared memory opens the exchange instead.</p>
 *
 * <p>An exchange resolves into relation and mood effects on
 * {@link CompanionProgress}. A hostile exchange may be calmed by the party's
 * main peacemaker; otherwise it is handed to {@link ArgumentManager}.</p>
 */
@EventBusSubscriber(modid = "wanderers")
public final class PartyBanterEngine {

    /** How close two companions must stand before they can exchange words. */
    private static final double RANGE = 20.0;
    /** Relation lost when a heated exchange goes unanswered by calm. */
    private static final int ARGUMENT_DROP = -2;
    /** Relation gained when an exchange turns warm. */
    private static final int WARM_BUMP = 1;
    /** Cooldown (ticks) between mediation interventions, per party, so the
     *  peacemaker isn't dragged into every spat. ~20 seconds. */
    private static final int MEDIATE_COOLDOWN = 20 * 20;
    /** How far above the success chance the mediation roll may land and still
     *  count as a partial success (the argument is cut short, but still costs
     *  some relation). */
    private static final float MEDIATE_PARTIAL_BAND = 0.30f;

    /** Gap (in ticks) before a reply line appears — long enough that the reply
     *  reads as a response rather than a simultaneous echo. */
    public static final int RESPONSE_DELAY = 54;

    /** How much two beats may overlap: the next line lands this many ticks before
     *  the previous one finishes reading, so a conversation flows. */
    private static final int BEAT_OVERLAP = 14;
    /** Floor/ceiling on the gap between thread beats, so a short line can't make
     *  the next answer crowd it and a long one can't strand the dialogue. */
    private static final int MIN_BEAT_GAP = 45;
    private static final int MAX_BEAT_GAP = 170;
    /** Hard cap on how many beats a single thread may run. */
    private static final int MAX_BANTER_BEATS = 6;

    /** Chance that a further beat follows, indexed by how many beats have
     *  already been spoken. */
    private static final float[] BEAT_CHANCE = { 0f, 0f, 0.70f, 0.55f, 0.40f, 0.30f };
    /** The chance a warm or casual opener earns any answer at all. */
    private static final float REPLY_CHANCE = 0.85f;

    /** How long (ticks) to wait after a line before the next one lands: the
     *  line's bubble time minus a small overlap, clamped. */
    public static int beatGap(String line) {
        return line == null ? RESPONSE_DELAY
                : Mth.clamp(CompanionEntity.bubbleTicks(line) - BEAT_OVERLAP, MIN_BEAT_GAP, MAX_BEAT_GAP);
    }

    /** Minimum gap (ticks) between two chatter attempts on one clock. */
    public static final int ATTEMPT_INTERVAL = 700; // ~35 seconds per clock
    /** Per-attempt chance that an eligible pair actually speaks — keeps idle
     *  chatter scarce. */
    public static final float CHATTER_CHANCE = 0.22f;
    /** Minimum spacing (ticks) between two conversations on one clock. */
    public static final int CHATTER_GAP = 160;

    /** One beat of a thread: which pair-member speaks (0 or 1) and the topic played. */
    private record Beat(int who, BanterTopic topic) {}

    /** Per-clock next-attempt time, keyed by the clock's UUID. */
    private static final Map<UUID, Long> NEXT_ATTEMPT = com.lanvetix.wanderers.util.WorldClocks.track(new HashMap<>());

    /**
     * Per-clock time the last line was delivered. The {@link #ATTEMPT_INTERVAL}
     * only rolls the dice; this holds conversations at least {@link #CHATTER_GAP} apart.
     */
    private static final Map<UUID, Long> LAST_CHATTER = com.lanvetix.wanderers.util.WorldClocks.track(new HashMap<>());

    /**
     * The shuffle-bag: each (speaker|topic|scene) pool keeps a bag of its
     * authored templates, pre-shuffled (Fisher–Yates) and drained one per use,
     * refilled when it empties, so no line recurs before its siblings have. */
    private static final Map<String, java.util.Deque<String>> LINE_BAGS = new HashMap<>();

    /** Per-owner mediation cooldown. */
    private static final Map<UUID, Long> NEXT_MEDIATE = com.lanvetix.wanderers.util.WorldClocks.track(new HashMap<>());

    /** Scheduled lines awaiting their fire tick. Each carries an {@link Audience}
     *  so it is delivered through that clock's listeners. */
    private record PendingLine(Audience audience, ResourceLocation speakerId, ResourceLocation partnerId,
                               String raw, net.minecraft.network.chat.Component message, long fireAt) {}
    private static final Deque<PendingLine> PENDING = new ArrayDeque<>();

    /** Chance an exchange reaches back to a shared memory instead of a generic opener. */
    private static final float MEMORY_RECALL_CHANCE = 0.35f;

    /** Mediation outcomes. */
    static final int MEDIATE_NONE = 0;
    static final int MEDIATE_SUCCESS = 1;
    static final int MEDIATE_PARTIAL = 2;
    static final int MEDIATE_FAIL = 3;

    /** Prefix of the chat insertion that marks a speaker's name in a styled line. */
    public static final String CHAT_HEAD_MARKER = "waw:chathead:";

    public static boolean claimChatterAttempt(Player owner, long now) {
        return claimChatterAttempt(owner.getUUID(), now, ATTEMPT_INTERVAL);
    }

    /** Clock-scoped attempt claim (UUID-keyed): any group gates its chatter
     *  per clock exactly as the player's party does. */
    public static boolean claimChatterAttempt(java.util.UUID clock, long now, int interval) {
        Long next = NEXT_ATTEMPT.get(clock);
        if (next != null && now < next) return false;
        NEXT_ATTEMPT.put(clock, now + interval);
        return true;
    }

    /**
     * Whether a fresh conversation may begin — {@link #CHATTER_GAP} past
     * the last one.
     */
    public static boolean chatterReady(Player owner, long now) {
        return chatterReady(owner.getUUID(), now);
    }

    /** Clock-scoped chatter gate — see {@link #chatterReady(Player, long)}. */
    public static boolean chatterReady(java.util.UUID clock, long now) {
        Long last = LAST_CHATTER.get(clock);
        return last == null || now - last >= CHATTER_GAP;
    }

    /** Stamp the time a line was delivered on the owner's clock. */
    public static void markChatter(Player owner, long now) {
        markChatter(owner.getUUID(), now);
    }

    /** Clock-scoped {@link #markChatter(Player, long)}. */
    public static void markChatter(java.util.UUID clock, long now) {
        LAST_CHATTER.put(clock, now);
    }

    /** Push the clock's next attempt out to at least [until]. */
    public static void reserveUntil(java.util.UUID clock, long until) {
        Long next = NEXT_ATTEMPT.get(clock);
        if (next == null || next < until) NEXT_ATTEMPT.put(clock, until);
    }

    /** Park a ready-made message to land once game time reaches [fireAt]. */
    public static void speakLater(Player owner, net.minecraft.network.chat.Component message, long fireAt) {
        // A ready-made message has no speaker, partner or raw text, so no bubble is shown, since
        // bubble returns early on a null speaker; it is only delivered to chat.
        PENDING.add(new PendingLine(Audience.party(owner), null, null, null, message, fireAt));
    }

    /** Park a raw line to land once game time reaches [fireAt]
     *  (see {@link #scheduleLine}). */
    public static void speakLater(Audience audience, ResourceLocation speakerId, String raw, long fireAt) {
        scheduleLine(audience, speakerId, raw, fireAt);
    }

    /** Dyadic twin of {@link #speakLater(Audience, ResourceLocation, String, long)}
     *  — the speaker glances at the partner when the line lands, matching what
     *  {@link #sayNow} does for lines spoken at once. */
    public static void speakLater(Audience audience, ResourceLocation speakerId, ResourceLocation partnerId,
                                  String raw, long fireAt) {
        scheduleLine(audience, speakerId, partnerId, raw, fireAt);
    }

    private PartyBanterEngine() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) return;
        long now = event.getServer().overworld().getGameTime();
        // Lines fire in queue order once their tick is reached; a line is removed after delivery
        // whether or not any listener received it. Game time is read from the overworld whatever
        // level the audience is in.
        PENDING.removeIf(p -> {
            if (now < p.fireAt()) return false;
            bubble(p.audience(), p.speakerId(), p.partnerId(), p.raw());
            // Only a delivered line refreshes the chatter clock, so a line nobody hears does not
            // hold off the next conversation.
            if (p.audience().deliver(p.message(), now)) markChatter(p.audience().clock(), now);
            return true;
        });
    }

    /**
     * Try to start an exchange within {@code initiator}'s party.
     *
     * @return {@code true} if an exchange (and any consequent effects) played
     */
    public static boolean tryBanter(ServerLevel server, CompanionEntity initiator) {
        return banter(server, initiator, /*force*/ false);
    }

    /**
     * Like {@link #tryBanter}, but skips the chatter cooldown and the
     * line-of-sight check.
     *
     * @return {@code true} if a pair could converse
     */
    public static boolean forceBanter(ServerLevel server, CompanionEntity initiator) {
        return banter(server, initiator, /*force*/ true);
    }

    private static boolean banter(ServerLevel server, CompanionEntity initiator,
                                  boolean force) {
        if (!(initiator.getOwner() instanceof Player owner)) return false;
        List<CompanionEntity> party = server.getEntitiesOfClass(CompanionEntity.class,
                initiator.getBoundingBox().inflate(RANGE),
                c -> c.isRecruited() && owner.equals(c.getOwner()));
        return converse(server, Audience.party(owner), initiator, party, force);
    }

    /**
     * Conversation core: the same thread/pair logic as {@link #banter}, but over
     * any companion group and through the {@link Audience}'s delivery.
     * {@code group} arrives pre-gathered; 2+ members are required.
     */
    public static boolean converse(ServerLevel server, Audience audience,
                                   CompanionEntity initiator, List<CompanionEntity> group,
                                   boolean force) {
        long now = server.getGameTime();
        // A conversation holds the clock for a while — never a stream.
        if (!force && !chatterReady(audience.clock(), now)) return false;
        // A conversation needs 2+ members and someone listening.
        if (group.size() < 2 || !audience.hasListeners()) return false;

        // A multi-companion thread gets first refusal of this clock.
        if (ThreadEngine.tryThread(server, audience, group, now, force)) return true;

        RandomSource rnd = initiator.getRandom();

        // The speaker is a random member of the group; the target is a random OTHER member.
        CompanionEntity a = group.get(rnd.nextInt(group.size()));
        // The redraw loop ends only because converse rejects groups smaller than two; it also
        // relies on the list holding distinct entities, since duplicates of one entity would make
        // it spin.
        CompanionEntity b = group.get(rnd.nextInt(group.size()));
        while (b == a) b = group.get(rnd.nextInt(group.size()));

        // Line of sight — companions won't talk across a wall.
        // Forced exchanges skip the check.
        if (!force && !a.hasLineOfSight(b)) return false;

        ResourceLocation aId = pid(a);
        ResourceLocation bId = pid(b);

        CompanionProgress store = CompanionProgress.get(server);
        RelationTier tier = RelationTier.forValue(store.relation(aId, bId));
        // Minecraft days are 24000 ticks; for example day time 50000 gives day 2.
        int today = (int) (server.getDayTime() / 24000L);

        // A shared past opens a conversation instead of a generic one, as a
        // two-line recall and answer.
        Episode shared = rnd.nextFloat() < MEMORY_RECALL_CHANCE
                ? sharedMemory(store, aId, bId, today) : null;
        if (shared != null) {
            String opener = memorySubstitute(
                    freshLine(aId, BanterTopic.RECALL_MEMORY, audience.scene(), rnd, name(aId), name(bId)), shared, today);
            sayNow(audience, aId, bId, opener, now);   // A reaches back, and glances at B
            // B answers on the next beat.
            scheduleLine(audience, bId, aId,
                    freshLine(bId, BanterTopic.RESPOND_MEMORY, audience.scene(), rnd, name(bId), name(aId)),
                    now + beatGap(opener));
            // The warm bump and moodlets are applied even if either line came back null and
            // nothing was said.
            store.addRelation(aId, bId, WARM_BUMP);
            // Shared memories lift both of them.
            a.addMoodlet(Moodlet.ofSeconds(shared.kind().mood, 3, 40, "Shared memories"));
            b.addMoodlet(Moodlet.ofSeconds(shared.kind().mood, 3, 40, "Shared memories"));
            rememberConversation(a, b, aId, bId, FollowupCategory.WARM, now);
            return true;
        }

        // ---- Chains: opener → answer → rejoinder → … ---
        //
        // Each later beat is chosen against the actual previous line;
        // {@link #applyEffects} decides the outcome once the chain is known.
        CompanionClassification aC = a.classification();
        Emotion mood = a.getDominantEmotion();
        BanterTopic opener = chooseOpener(aC, tier, mood, rnd);

        // Speaker 0 is A, speaker 1 is B; turns alternate until the chain closes.
        CompanionEntity[] speakers = { a, b };
        List<Beat> beats = new ArrayList<>();
        beats.add(new Beat(0, opener));
        BanterTopic last = opener;
        BanterTopic reply = null;            // the answer line, for effect bookkeeping
        boolean diffused = false;            // someone answered with RESPOND_CALM
        int turn = 1;
        // What each speaker has already said in this chain — a voice can't make the
        // same point twice.
        Set<BanterTopic>[] spoken = new Set[] { EnumSet.of(opener), EnumSet.noneOf(BanterTopic.class) };
        while (beats.size() < MAX_BANTER_BEATS) {
            CompanionEntity speaker = speakers[turn % 2];
            BanterTopic next;
            if (beats.size() == 1) {
                next = chooseResponse(speaker.classification(), last, rnd);
                reply = next;
            } else {
                // Each further beat grows less likely; a calm answer always gets a reply.
                if (last != BanterTopic.RESPOND_CALM
                        && rnd.nextFloat() >= BEAT_CHANCE[beats.size()]) break;
                next = chooseRejoinder(speaker.classification(), last, speaker.getDominantEmotion(), rnd, spoken[turn % 2]);
            }
            if (next == null) break;                        // chosen to leave it short here
            // A content, non-hostile topic from the third beat on ends the chain before it is
            // added, so the closing line itself is never spoken; the first reply is exempt.
            if (beats.size() >= 2 && next.isContent() && !next.isHostile()) break; // a content, non-hostile turn closes it
            if (next == BanterTopic.RESPOND_CALM) diffused = true;   // an answer that soothes
            spoken[turn % 2].add(next);
            beats.add(new Beat(turn % 2, next));
            last = next;
            turn++;
        }

        // Render: the opener is spoken now, each later beat is scheduled after
        // the previous one has had time to be read.
        long at = now;
        for (int i = 0; i < beats.size(); i++) {
            Beat bt = beats.get(i);
            CompanionEntity s = speakers[bt.who()];
            CompanionEntity other = speakers[1 - bt.who()];      // who the line glances at
            ResourceLocation sId = pid(s);
            ResourceLocation oId = pid(other);
            String raw = freshLine(sId, bt.topic(), audience.scene(), rnd, name(sId), name(oId));
            if (i == 0) {
                sayNow(audience, sId, oId, raw, now);
            } else {
                scheduleLine(audience, sId, oId, raw, at);   // each beat lands further into the thread
            }
            // The gap is taken from the rendered line, so a longer line pushes later beats further
            // out; a null line falls back to RESPONSE_DELAY.
            at += beatGap(raw);
        }
        long postThread = at;
        // The clock is held until the last scheduled beat plus CHATTER_GAP, so no new attempt
        // starts while this thread is still landing.
        reserveUntil(audience.clock(), postThread + CHATTER_GAP);   // the thread owns the clock until it ends

        // When anyone in the chain answered calmly, effects treat the whole exchange as calmed,
        // even if the first reply was proud or meek.
        applyEffects(server, audience, a, b, opener, diffused ? BanterTopic.RESPOND_CALM : reply, postThread);
        // Remember what the pair discussed.
        rememberConversation(a, b, aId, bId, FollowupCategory.of(opener), now);
        return true;
    }

    private static void rememberConversation(CompanionEntity a, CompanionEntity b,
                                             ResourceLocation aId, ResourceLocation bId,
                                             FollowupCategory category, long now) {
        if (BanterRegistry.hasAuthoredTopic(aId, category.normal))
            a.rememberConversation(bId, category, now);
        if (BanterRegistry.hasAuthoredTopic(bId, category.normal))
            b.rememberConversation(aId, category, now);
    }

    /**
     * A memory both companions record the same way: same kind, same game day —
     * the same event. ALLY_FELL memories and memories from today are excluded.
     * Chosen at random among the matches, else null.
     */
    private static Episode sharedMemory(CompanionProgress store, ResourceLocation a, ResourceLocation b, int today) {
        List<Episode> ma = store.memories(a), mb = store.memories(b);
        if (ma.isEmpty() || mb.isEmpty()) return null;
        List<Episode> shared = new ArrayList<>();
        for (Episode x : ma) {
            // Memories from today are skipped; today - gameDay must be at least 1, so an event on
            // day 5 can first be recalled on day 6.
            if (x.kind() == EpisodeKind.ALLY_FELL || today - x.gameDay() < 1) continue;
            // Each of a's memories is added at most once, whatever number of b's memories match
            // it; a match needs the same kind and day, not the same subject or biome.
            for (Episode y : mb) if (y.kind() == x.kind() && y.gameDay() == x.gameDay()) { shared.add(x); break; }
        }
        if (shared.isEmpty()) return null;
        // This uses Math.random rather than the entity's RandomSource, so the choice is not tied
        // to that source's seed.
        return shared.get((int) (Math.random() * shared.size()));
    }

    private static String memorySubstitute(String line, Episode ep, int today) {
        if (line == null) return null;
        // Days is floored at 1; sharedMemory already excludes today, so this floor is only reached
        // by other callers.
        int days = Math.max(1, today - ep.gameDay());
        // Placeholders absent from the template are left alone; null subject or biome render as an
        // empty string.
        return line.replace("{event}", eventPhrase(ep)).replace("{days}", String.valueOf(days))
                .replace("{mob}", pretty(ep.subject())).replace("{biome}", pretty(ep.biome()));
    }

    private static String eventPhrase(Episode ep) {
        return switch (ep.kind()) {
            case CREEPER_SCARE -> "that creeper";
            case BOSS_SLAIN -> "when we felled the " + pretty(ep.subject());
            case NEAR_DEATH -> "that close call";
            case BIG_FALL -> "that awful drop";
            case FIRST_NETHER -> "our first trip to the Nether";
            case FIRST_END -> "the day we walked the End";
            default -> "our travels";
        };
    }

    private static String pretty(String token) {
        return token == null ? "" : token.replace('_', ' ');
    }

    /**
     * Pick the opening topic. A negative relation (or, between acquaintances, a
     * hostile mood half the time) opens with a TAUNT or BARB_RIVAL; friends, or
     * acquaintances in a warm mood, open with a greeting or praise; anyone else
     * makes small talk.
     */
    private static BanterTopic chooseOpener(CompanionClassification c, RelationTier tier, Emotion mood,
                                            RandomSource rnd) {
        boolean hostileMood = mood == Emotion.ANGRY || mood == Emotion.TENSE;
        boolean happyMood = mood == Emotion.HAPPY || mood == Emotion.PLAYFUL
                || mood == Emotion.ENCHANTED || mood == Emotion.CONFIDENT;

        boolean neutral = tier == RelationTier.ACQUAINTANCES;
        // Negative tiers are always hostile; only acquaintances roll on mood, with a 50% chance
        // when angry or tense.
        boolean hostile = tier.isNegative()
                || (hostileMood && neutral && rnd.nextFloat() < 0.5f);
        if (hostile) {
            return (has(c, SocialTrait.TROUBLEMAKER)
                    || has(c, SocialTrait.INSTIGATOR)
                    || has(c, SocialTrait.MISCHIEVOUS))
                    ? BanterTopic.TAUNT : BanterTopic.BARB_RIVAL;
        }

        // This compares tier floors, so FRIENDS and any tier whose minimum is at least as high
        // open warmly.
        if (tier.min >= RelationTier.FRIENDS.min || (happyMood && neutral)) {
            return rnd.nextBoolean() ? BanterTopic.GREET_FRIEND : BanterTopic.PRAISE_ALLY;
        }
        return BanterTopic.CHAT_CASUAL;
    }

    /** The reply to an opener — calm, proud or meek toward a hostile one by the
     *  hearer's traits; warm toward a warm opener and casual toward small talk,
     *  each answered only with {@link #REPLY_CHANCE}, else {@code null}. */
    private static BanterTopic chooseResponse(CompanionClassification c, BanterTopic opener, RandomSource rnd) {
        if (opener == BanterTopic.TAUNT || opener == BanterTopic.BARB_RIVAL) {
            if (has(c, SocialTrait.PEACEMAKER)) return BanterTopic.RESPOND_CALM;
            if (has(c, SocialTrait.PRIDEFUL) || has(c, SocialTrait.ARROGANT)
                    || has(c, SocialTrait.BLUNT) || has(c, SocialTrait.NOBLE)) return BanterTopic.RESPOND_PROUD;
            if (has(c, SocialTrait.KIND) || has(c, SocialTrait.GENTLE)
                    || has(c, SocialTrait.INSECURE) || has(c, SocialTrait.HUMBLE)) return BanterTopic.RESPOND_MEEK;
            // A hearer with none of the listed traits still answers a hostile opener proudly;
            // hostile openers never go unanswered.
            return BanterTopic.RESPOND_PROUD;
        } else if (opener == BanterTopic.GREET_FRIEND || opener == BanterTopic.PRAISE_ALLY) {
            // With REPLY_CHANCE 0.85, about 15% of warm and casual openers stay single-beat
            // exchanges.
            return rnd.nextFloat() < REPLY_CHANCE ? BanterTopic.RESPOND_WARM : null;
        }
        return rnd.nextFloat() < REPLY_CHANCE ? BanterTopic.RESPOND_CASUAL : null;
    }

    /** A thread's next beat, answering the previous one: a hostile line is met
     *  by calm, meekness or more hostility depending on the speaker's traits;
     *  calm is met by a yielding line; warmth by DEFLECT; the rest by AGREE.
     *  A topic the speaker has already used in this thread ends it ({@code null}). */
    private static BanterTopic chooseRejoinder(CompanionClassification c, BanterTopic prev,
                                               Emotion mood, RandomSource rnd,
                                               Set<BanterTopic> spokenBySpeaker) {
        BanterTopic next = switch (prev) {
            // Trait checks run in priority order; a peacemaker always calms, and the other
            // branches may return null, ending the chain.
            case TAUNT, BARB_RIVAL, RESPOND_PROUD -> has(c, SocialTrait.PEACEMAKER) ? BanterTopic.RESPOND_CALM   // bury the hatchet
                    : (has(c, SocialTrait.KIND) || has(c, SocialTrait.GENTLE)
                    || has(c, SocialTrait.INSECURE) || has(c, SocialTrait.HUMBLE))
                    ? (rnd.nextBoolean() ? BanterTopic.RESPOND_MEEK : null)
                    : (has(c, SocialTrait.TROUBLEMAKER) || has(c, SocialTrait.INSTIGATOR)
                    || has(c, SocialTrait.MISCHIEVOUS)) ? (rnd.nextFloat() < 0.7f ? BanterTopic.TAUNT : null)
                    : (has(c, SocialTrait.PRIDEFUL) || has(c, SocialTrait.ARROGANT)
                    || has(c, SocialTrait.BLUNT) || has(c, SocialTrait.NOBLE)) ? (rnd.nextFloat() < 0.6f ? BanterTopic.BARB_RIVAL : null)
                    : (rnd.nextFloat() < 0.4f ? BanterTopic.RESPOND_PROUD : null);
            case RESPOND_CALM -> yieldTopic(c, rnd);        // calm is answered by yielding
            case GREET_FRIEND, PRAISE_ALLY, RESPOND_WARM -> BanterTopic.DEFLECT;    // warmth answered back
            case DEFLECT -> BanterTopic.AGREE;              // closes the warm pair
            case CHAT_CASUAL, RESPOND_CASUAL, RESPOND_MEMORY, RESPOND_MEEK -> BanterTopic.AGREE;  // heard you — you're right
            default -> null;
        };
                if (next == null) return null;
        return spokenBySpeaker.contains(next) ? null : next;
    }

    /** The topic a yielding voice uses to end a quarrel. */
    private static BanterTopic yieldTopic(CompanionClassification c, RandomSource rnd) {
        return (has(c, SocialTrait.KIND) || has(c, SocialTrait.GENTLE)
                || has(c, SocialTrait.INSECURE) || has(c, SocialTrait.HUMBLE))
                ? BanterTopic.MAKE_PEACE
                : (has(c, SocialTrait.PRIDEFUL) || has(c, SocialTrait.ARROGANT)
                || has(c, SocialTrait.BLUNT) || has(c, SocialTrait.NOBLE)) ? BanterTopic.CONCEDE
                : (rnd.nextBoolean() ? BanterTopic.MAKE_PEACE : BanterTopic.CONCEDE);
    }

    // ------------------------------------------------------------------
    //  Game-state effects
    // ------------------------------------------------------------------

    /**
     * Schedule a closing line from one of the two (picked at random) that yields
     * to the other — CONCEDE when {@code forceConcede}, else by traits.
     */
    static void scheduleYieldCloser(Audience audience, CompanionEntity a, CompanionEntity b,
                                    boolean forceConcede, RandomSource rnd, long fireAt) {
        // The yielder is picked at random from the two, not from who started the quarrel.
        CompanionEntity yielder = rnd.nextBoolean() ? a : b;
        CompanionEntity foe = (yielder == a) ? b : a;
        ResourceLocation yId = pid(yielder);
        ResourceLocation fId = pid(foe);
        BanterTopic topic = forceConcede ? BanterTopic.CONCEDE : yieldTopic(yielder.classification(), rnd);
        scheduleLine(audience, yId, rotatedLine(yId, topic, audience.scene(), rnd, name(yId), name(fId)), fireAt);
    }

    /**
     * Raise the pair's relation by {@code amount}. If that lifts a negative
     * relation to zero or above, the pair makes a truce: an extra relation bump,
     * an offer and an acceptance line from {@code truceAt}, and a happy moodlet
     * for both.
     *
     * @return {@code true} if a truce was made
     */
    static boolean applyPeaceBumpAndMaybeTruce(ServerLevel server, Audience audience, CompanionEntity a,
                                               CompanionEntity b, int amount, long truceAt) {
        CompanionProgress store = CompanionProgress.get(server);
        ResourceLocation aId = pid(a);
        ResourceLocation bId = pid(b);
        int before = store.relation(aId, bId);
        store.addRelation(aId, bId, amount);
        // A truce triggers only when this bump crosses from below zero to zero or above; for
        // example -1 plus 1 becomes 0 and then 2 after the extra bonus.
        if (before < 0 && store.relation(aId, bId) >= 0) {
            store.addRelation(aId, bId, 2);
            RandomSource rnd = a.getRandom();
            scheduleLine(audience, aId,
                    rotatedLine(aId, BanterTopic.TRUCE_OFFER, audience.scene(), rnd, name(aId), name(bId)), truceAt);
            scheduleLine(audience, bId,
                    rotatedLine(bId, BanterTopic.TRUCE_ACCEPT, audience.scene(), rnd, name(bId), name(aId)),
                    truceAt + RESPONSE_DELAY);
            a.addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 3, 6, "A truce"));
            b.addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 3, 6, "A truce"));
            return true;
        }
        return false;
    }

    private static void applyEffects(ServerLevel server, Audience audience,
                                     CompanionEntity a, CompanionEntity b, BanterTopic opener, BanterTopic reply,
                                     long postThreadTime) {
        CompanionProgress store = CompanionProgress.get(server);
        ResourceLocation aId = pid(a);
        ResourceLocation bId = pid(b);

        // Effects key off the opener's tone, not the reply's.
        boolean hostile = opener == BanterTopic.TAUNT || opener == BanterTopic.BARB_RIVAL;
        if (hostile) {
            if (reply == BanterTopic.RESPOND_CALM) {
                // Calm answered the barb: a brush, not a grudge.
                store.addRelation(aId, bId, WARM_BUMP);
            } else {
                // The party's peacemaker may step in first; without one the
                // exchange costs relation and mood. Anything short of a full
                // mediation success becomes an argument.
                int outcome = tryMediate(server, audience, a, b, store, aId, bId, postThreadTime);
                if (outcome == MEDIATE_NONE) {
                    store.addRelation(aId, bId, ARGUMENT_DROP);
                    a.addMoodlet(Moodlet.ofMinutes(Emotion.ANGRY, 4, 5, "A heated exchange"));
                    b.addMoodlet(Moodlet.ofMinutes(Emotion.TENSE, 4, 5, "A heated exchange"));
                }
                // Partial and failed mediation apply their own relation and mood loss inside
                // tryMediate, so only MEDIATE_NONE takes the full drop here; any non-success still
                // registers an argument.
                if (outcome != MEDIATE_SUCCESS) ArgumentManager.register(server, a, b);
            }
        } else if (opener == BanterTopic.GREET_FRIEND || opener == BanterTopic.PRAISE_ALLY) {
            // A warm opener builds friendship whether or not it was answered.
            store.addRelation(aId, bId, WARM_BUMP);
            a.addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 3, 6, "Good company"));
            b.addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 3, 6, "Kind words"));
        }
    }

    /**
     * Let the owner's main peacemaker, if it is a third party in range and off
     * cooldown, step into a hostile exchange between {@code a} and {@code b}.
     * A roll below {@link #mediationChance} succeeds (peace bump, maybe a truce,
     * else a yielding closer); within {@link #MEDIATE_PARTIAL_BAND} above it is
     * a partial success (a smaller relation loss and a forced concession);
     * otherwise it fails (the full relation loss and a saddened mediator).
     *
     * @return one of {@link #MEDIATE_NONE}, {@link #MEDIATE_SUCCESS},
     *         {@link #MEDIATE_PARTIAL}, {@link #MEDIATE_FAIL}
     */
    private static int tryMediate(ServerLevel server, Audience audience, CompanionEntity a, CompanionEntity b,
                                  CompanionProgress store, ResourceLocation aId, ResourceLocation bId,
                                  long baseTime) {
        Player owner = audience.owner();
        // Only audiences with an owner can be mediated; ownerless groups always take the
        // unmediated path.
        if (owner == null) return MEDIATE_NONE;
        ResourceLocation mainId = store.getMainPeacemaker(owner.getUUID());
        // The peacemaker must not be one of the two quarrelling.
        if (mainId == null || mainId.equals(aId) || mainId.equals(bId)) return MEDIATE_NONE;
        CompanionEntity mediator = null;
        for (CompanionEntity c : server.getEntitiesOfClass(CompanionEntity.class,
                a.getBoundingBox().inflate(RANGE), e -> e.isRecruited() && owner.equals(e.getOwner()))) {
            if (pid(c).equals(mainId)) {
                mediator = c;
                break;
            }
        }
        if (mediator == null) return MEDIATE_NONE;
        long now = server.getGameTime();
        Long next = NEXT_MEDIATE.get(owner.getUUID());
        if (next != null && now < next) return MEDIATE_NONE;
        // The cooldown starts on the attempt, so a failed or partial mediation still blocks the
        // next one for MEDIATE_COOLDOWN ticks.
        NEXT_MEDIATE.put(owner.getUUID(), now + MEDIATE_COOLDOWN);
        long lineAt = baseTime;
        float roll = mediator.getRandom().nextFloat();
        double chance = mediationChance(store, mediator, aId, bId);
        if (roll < chance) {
            scheduleLine(audience, mainId,
                    subMediate(PeacemakerRegistry.line(mainId, "intervene", mediator.getRandom()), mainId, aId, bId,
                            owner), lineAt);
            long closerAt = lineAt + RESPONSE_DELAY;
            if (!applyPeaceBumpAndMaybeTruce(server, audience, a, b, WARM_BUMP, closerAt)) {
                scheduleYieldCloser(audience, a, b, false, mediator.getRandom(), closerAt);
            }
            return MEDIATE_SUCCESS;
        }
        // With chance 0.45 a roll in [0.45, 0.75) is partial; with chance 0.95 the band reaches
        // past 1, so every miss is partial.
        if (roll < chance + MEDIATE_PARTIAL_BAND) {
            scheduleLine(audience, mainId,
                    subMediate(PeacemakerRegistry.line(mainId, "intervene", mediator.getRandom()), mainId, aId, bId,
                            owner), lineAt);
            store.addRelation(aId, bId, -1);
            a.addMoodlet(Moodlet.ofMinutes(Emotion.ANGRY, 3, 5, "A heated exchange"));
            b.addMoodlet(Moodlet.ofMinutes(Emotion.TENSE, 3, 5, "A heated exchange"));
            scheduleYieldCloser(audience, a, b, true, mediator.getRandom(), lineAt + RESPONSE_DELAY);
            return MEDIATE_PARTIAL;
        }
        scheduleLine(audience, mainId,
                subMediate(PeacemakerRegistry.line(mainId, "intervene_fail", mediator.getRandom()), mainId, aId, bId,
                        owner), lineAt);
        store.addRelation(aId, bId, ARGUMENT_DROP);
        a.addMoodlet(Moodlet.ofMinutes(Emotion.ANGRY, 4, 5, "A heated exchange"));
        b.addMoodlet(Moodlet.ofMinutes(Emotion.TENSE, 4, 5, "A heated exchange"));
        mediator.addMoodlet(Moodlet.ofMinutes(Emotion.SAD, 3, 8, "Failed to keep the peace"));
        return MEDIATE_FAIL;
    }

    /**
     * The mediator's chance of success:
     *
     * <pre>clamp(0.45 + TempFactor + RelFactor + MoodFactor − GrudgeFactor, 0.05, 0.95)</pre>
     * <ul>
     *   <li>TempFactor: +0.15 SERENE/RADIANT; +0.08 STEADFAST; else 0.</li>
     *   <li>RelFactor = (RELATION(m, a) + RELATION(m, b)) / 2 / 250.</li>
     *   <li>MoodFactor: +0.15 if HAPPY/CONFIDENT/ENCHANTED; −0.25 if SAD/TENSE/ANGRY; else 0.</li>
     *   <li>GrudgeFactor: 0.15 if the pair's relation tier is negative.</li>
     * </ul>
     */
    static double mediationChance(CompanionProgress store, CompanionEntity mediator, ResourceLocation a,
                                  ResourceLocation b) {
        ResourceLocation mid = pid(mediator);
        double chance = 0.45;
        chance += switch (Temperament.of(mid)) {
            case SERENE, RADIANT -> 0.15;
            case STEADFAST -> 0.08;
            default -> 0.0;
        };
        // Relations average to a bonus; for example relations 100 and 50 give 75 / 250 = +0.3.
        chance += (store.relation(mid, a) + store.relation(mid, b)) / 2.0 / 250.0;
        Emotion mood = mediator.getDominantEmotion();
        if (mood == Emotion.HAPPY || mood == Emotion.CONFIDENT || mood == Emotion.ENCHANTED) {
            chance += 0.15;
        } else if (mood == Emotion.SAD || mood == Emotion.TENSE || mood == Emotion.ANGRY) {
            chance -= 0.25;
        }
        if (RelationTier.forValue(store.relation(a, b)).isNegative()) {
            chance -= 0.15;
        }
        // For example a serene, happy mediator at relation 0 in a negative pair: 0.45 + 0.15 + 0 +
        // 0.15 - 0.15 = 0.60.
        return Math.max(0.05, Math.min(0.95, chance));
    }

    /**
     * Fill a mediation line's placeholders: {@code {self}} the mediator,
     * {@code {one}} and {@code {two}} the quarrelling pair, {@code {player}}
     * the owner.
     */
    static String subMediate(String raw, ResourceLocation self, ResourceLocation a, ResourceLocation b, Player player) {
        if (raw == null) return null;
        return raw.replace("{self}", name(self))
                .replace("{one}", name(a))
                .replace("{two}", name(b))
                .replace("{player}", player.getName().getString());
    }

    /** Public access to {@link #freshLine}. */
    public static String rotatedLine(ResourceLocation speakerId, BanterTopic topic, BanterScene scene,
                                     RandomSource rnd, String self, String other) {
        return freshLine(speakerId, topic, scene, rnd, self, other);
    }

    /**
     * A fresh, non-repeating line, drawn shuffle-bag style — no line recurs
     * before its siblings have. Pools come from {@link BanterRegistry}; a
     * speaker with no authored entry for a topic falls silent ({@code null}).
     */
    private static String freshLine(ResourceLocation speakerId, BanterTopic topic,
                                    BanterScene scene, RandomSource rnd, String selfName, String otherName) {
        List<String> pool = BanterRegistry.pool(speakerId, topic, scene);
        if (pool.isEmpty()) return null; // companion has nothing authored for this topic — silent
        String raw;
        // A single-line pool skips the bag, so it neither creates nor drains one.
        if (pool.size() == 1) {
            raw = pool.get(0);
        } else {
            String key = speakerId + "#" + topic + "#" + scene;
            java.util.Deque<String> bag = LINE_BAGS.computeIfAbsent(key, k -> new ArrayDeque<>());
            // A bag refills from the current pool only once empty, so a pool that changes takes
            // effect after the bag drains.
            if (bag.isEmpty()) {
                List<String> fresh = new ArrayList<>(pool);
                // Fisher–Yates driven by the RandomSource
                for (int i = fresh.size() - 1; i > 0; i--) {
                    // j is drawn from 0..i inclusive, the form of Fisher–Yates that makes each
                    // ordering equally likely.
                    int j = rnd.nextInt(i + 1);
                    String t = fresh.get(i);
                    fresh.set(i, fresh.get(j));
                    fresh.set(j, t);
                }
                bag.addAll(fresh);
            }
            raw = bag.pollFirst();
        }
        // {self} is replaced after {other}, so a name containing "{self}" would be rewritten as
        // well.
        return raw.replace("{other}", otherName).replace("{self}", selfName);
    }

    /** Deliver a line immediately to the audience. */
    public static void sayNow(Audience audience, ResourceLocation speakerId, String raw, long now) {
        sayNow(audience, speakerId, null, raw, now);
    }

    /** Deliver a line immediately and, when the speaker is talking to a known
     *  partner, have the two glance at each other. */
    public static void sayNow(Audience audience, ResourceLocation speakerId, ResourceLocation partnerId,
                              String raw, long now) {
        if (raw == null) return;
        bubble(audience, speakerId, partnerId, raw);   // the speech bubble, whether or not the line is delivered
        // The bubble shows even when no listener receives the chat line.
        if (audience.deliver(styledLine(speakerId, raw), now)) markChatter(audience.clock(), now);
    }

    /** Schedule a companion line to land later. */
    private static void scheduleLine(Audience audience, ResourceLocation speakerId, String raw, long fireAt) {
        scheduleLine(audience, speakerId, null, raw, fireAt);
    }

    /**
     * Queue a delayed line, optionally carrying the partner it faces. A null
     * line is dropped.
     */
    private static void scheduleLine(Audience audience, ResourceLocation speakerId, ResourceLocation partnerId,
                                     String raw, long fireAt) {
        if (raw == null) return;
        PENDING.add(new PendingLine(audience, speakerId, partnerId, raw, styledLine(speakerId, raw), fireAt));
    }

    /** Show a line over the speaker's head if the speaker is found near the
     *  audience (the owner, else the audience's position). When the partner is
     *  found too, the two glance at each other. */
    private static void bubble(Audience audience, ResourceLocation speakerId,
                               ResourceLocation partnerId, String raw) {
        ServerLevel level = audience.level();
        if (level == null || speakerId == null || raw == null) return;
        Player owner = audience.owner();
        // The search box is 40 blocks wide around the anchor, 20 each way, matching RANGE.
        Vec3 anchor = owner != null ? owner.position() : Vec3.atCenterOf(audience.where());
        AABB area = AABB.ofSize(anchor, 40, 40, 40);
        String speakerKey = speakerId.toString();
        String partnerKey = partnerId != null ? partnerId.toString() : null;
        CompanionEntity speaker = null, partner = null;
        for (CompanionEntity c : level.getEntitiesOfClass(CompanionEntity.class, area, e -> true)) {
            String id = c.getProfileId();
            // The speaker is taken first, so a companion whose id matches both speaker and partner
            // is only used as speaker.
            if (speaker == null && id.equals(speakerKey)) speaker = c;
            else if (partner == null && partnerKey != null && id.equals(partnerKey)) partner = c;
        }
        if (speaker == null) return;
        speaker.speak(raw);
        if (partner != null) {
            speaker.glanceAt(partner);
            partner.glanceAt(speaker);   // and the partner turns back to listen
        }
    }

    /** Render "Name: text", the name tinted in the speaker's colour and carrying
     *  a {@link #CHAT_HEAD_MARKER} insertion with the speaker's id. */
    public static net.minecraft.network.chat.Component styledLine(ResourceLocation speakerId, String raw) {
        return net.minecraft.network.chat.Component.empty()
                .append(net.minecraft.network.chat.Component.literal(name(speakerId))
                        .withStyle(net.minecraft.network.chat.Style.EMPTY
                                .withColor(net.minecraft.network.chat.TextColor.fromRgb(CompanionColors.of(speakerId)))
                                .withInsertion(CHAT_HEAD_MARKER + speakerId)))
                .append(net.minecraft.network.chat.Component.literal(": " + raw)
                        .withStyle(net.minecraft.network.chat.Style.EMPTY
                                .withColor(net.minecraft.network.chat.TextColor.fromRgb(0xE9E0D2))));
    }

    private static boolean has(CompanionClassification c, SocialTrait t) { return c.has(t); }

    private static String name(ResourceLocation id) {
        return CompanionNames.familiar(id);
    }

    private static ResourceLocation pid(CompanionEntity c) {
        // This parse throws if the profile id is not a valid resource location.
        return ResourceLocation.parse(c.getProfileId());
    }
}
