/*
 * Picks and plays one scripted banter thread between two companions in a group. tryThread checks
 * every pair for cooldown and line of sight, then filters threads from ThreadRegistry by stored
 * progress, relation, forms and guest. It keeps only those at the top priority and draws one
 * weighted by thread weight. play schedules the lines through PartyBanterEngine, records relation
 * and said-thread state in CompanionProgress, and sets the pair's cooldown in the static
 * NEXT_THREAD map. describe reports the same progress gates as text without playing anything, and
 * force skips the cooldown and sight checks.
 */
package com.lanvetix.wanderers.companion.social;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.util.WorldClocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

public final class ThreadEngine {

    /**
     * 20 * 60 * 10 = 12000 ticks, ten minutes of game time between threads for the same pair.
     */
    private static final int PAIR_COOLDOWN = 20 * 60 * 10;

    /**
     * Static and shared across levels. Maps an order-independent pair key to the game time from
     * which that pair may talk again.
     */
    private static final Map<String, Long> NEXT_THREAD = WorldClocks.track(new HashMap<>());

    private ThreadEngine() {}

    public static boolean tryThread(ServerLevel server, Audience audience, List<CompanionEntity> group,
                             long now, boolean force) {
        // A single companion has no pair to talk with.
        if (group.size() < 2) return false;
        CompanionProgress store = CompanionProgress.get(server);
        RandomSource rnd = group.get(0).getRandom();

        Map<ResourceLocation, CompanionEntity> present = new HashMap<>();
        // When two entities share a profile, the first in the list is the one used as a guest.
        for (CompanionEntity c : group) present.putIfAbsent(pid(c), c);

        // Collect every eligible thread at the highest priority seen across all pairs.
        List<Candidate> best = new ArrayList<>();
        int bestPriority = Integer.MIN_VALUE;
        for (int i = 0; i < group.size(); i++) {
            for (int j = i + 1; j < group.size(); j++) {
                CompanionEntity one = group.get(i);
                CompanionEntity two = group.get(j);
                ResourceLocation a = pid(one);
                ResourceLocation b = pid(two);
                // Two entities with the same profile never form a pair.
                if (a.equals(b)) continue;
                if (!force && !pairReady(a, b, now)) continue;
                if (!force && !one.hasLineOfSight(two)) continue;

                int relation = store.relation(a, b);
                for (BanterThread thread : ThreadRegistry.forPair(a, b)) {
                    if (!eligible(thread, store, relation)) continue;
                    if (!thread.fitsForms(one, two)) continue;
                    if (thread.guest() != null && !guestAvailable(thread, present, one, two, force)) continue;

                    // A higher priority empties the list. For example, priorities 1, 3, 3 leave
                    // two candidates at 3.
                    if (thread.priority() > bestPriority) {
                        bestPriority = thread.priority();
                        best.clear();
                    }
                    if (thread.priority() == bestPriority) {
                        best.add(new Candidate(thread, one, two));
                    }
                }
            }
        }
        if (best.isEmpty()) return false;

        return play(server, audience, store, pick(best, rnd), now, rnd);
    }

    /**
     * Requires a player owner. The party is every recruited companion of that owner inside the
     * initiator's bounding box grown by 20 blocks, and the thread is forced.
     */
    public static boolean forceForParty(ServerLevel server, CompanionEntity initiator) {
        if (!(initiator.getOwner() instanceof Player owner)) return false;
        List<CompanionEntity> party = server.getEntitiesOfClass(CompanionEntity.class,
                initiator.getBoundingBox().inflate(20.0),
                c -> c.isRecruited() && owner.equals(c.getOwner()));
        return tryThread(server, Audience.party(owner), party, server.getGameTime(), true);
    }

    /**
     * Lists each pair that has any threads, with each thread's first blocking reason. Cooldown,
     * line of sight and same-profile pairs are not checked here.
     */
    public static List<String> describe(ServerLevel server, List<CompanionEntity> group) {
        CompanionProgress store = CompanionProgress.get(server);
        Set<ResourceLocation> present = new HashSet<>();
        for (CompanionEntity c : group) present.add(pid(c));

        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.size(); i++) {
            for (int j = i + 1; j < group.size(); j++) {
                ResourceLocation a = pid(group.get(i));
                ResourceLocation b = pid(group.get(j));
                List<BanterThread> threads = ThreadRegistry.forPair(a, b);
                if (threads.isEmpty()) continue;
                int relation = store.relation(a, b);
                out.add(a.getPath() + " + " + b.getPath() + "  (relation " + relation + ")");
                for (BanterThread t : threads) {
                    String state = status(t, store, relation, present);
                    String guest = t.guest() != null ? " {guest " + t.guest().getPath() + "}" : "";
                    out.add("  " + state + " " + t.id() + guest);
                }
            }
        }
        return out;
    }

    /**
     * Checks run in the same order as eligible, so the first failing rule is the one reported.
     */
    private static String status(BanterThread t, CompanionProgress store, int relation,
                                 Set<ResourceLocation> present) {
        if (t.sayOnce() && store.hasSaidThread(t.id())) return "[said]";
        if (!t.fitsRelation(relation)) return "[needs " + t.minRelation() + ".." + t.maxRelation() + "]";
        for (String topic : t.requiresTopic()) {
            if (!store.hasDiscussedTopic(t.a(), topic) && !store.hasDiscussedTopic(t.b(), topic))
                return "[untold: " + topic + "]";
        }
        for (String need : t.requires()) {
            if (!store.hasSaidThread(need)) return "[awaits " + need + "]";
        }
        for (String bar : t.forbids()) {
            if (store.hasSaidThread(bar)) return "[barred by " + bar + "]";
        }
        if (!t.requiresAny().isEmpty()
                && t.requiresAny().stream().noneMatch(store::hasSaidThread)) {
            return "[awaits one of " + t.requiresAny() + "]";
        }
        // With no entities to test, forms are only listed. A thread with forms is shown as
        // conditionally ready before its guest is checked.
        if (!t.forms().isEmpty()) return "[READY if forms " + t.forms().values() + "]";
        if (t.guest() != null && !present.contains(t.guest()))
            return "[needs guest " + t.guest().getPath() + "]";
        return "[READY]";
    }

    private static boolean eligible(BanterThread thread, CompanionProgress store, int relation) {
        if (thread.sayOnce() && store.hasSaidThread(thread.id())) return false;
        if (!thread.fitsRelation(relation)) return false;
        // A required topic counts if either member of the pair has discussed it.
        for (String topic : thread.requiresTopic()) {
            if (!store.hasDiscussedTopic(thread.a(), topic)
                    && !store.hasDiscussedTopic(thread.b(), topic)) return false;
        }
        for (String need : thread.requires()) {
            if (!store.hasSaidThread(need)) return false;
        }
        for (String bar : thread.forbids()) {
            if (store.hasSaidThread(bar)) return false;
        }
        if (!thread.requiresAny().isEmpty()
                && thread.requiresAny().stream().noneMatch(store::hasSaidThread))
            return false;
        return true;
    }

    private static boolean guestAvailable(BanterThread thread,
                                          Map<ResourceLocation, CompanionEntity> present,
                                          CompanionEntity one, CompanionEntity two, boolean force) {
        CompanionEntity guest = present.get(thread.guest());
        if (guest == null) return false;
        // The guest must see at least one of the pair unless forced.
        return force || guest.hasLineOfSight(one) || guest.hasLineOfSight(two);
    }

    // Weighted random choice by thread weight.
    private static Candidate pick(List<Candidate> candidates, RandomSource rnd) {
        int total = 0;
        for (Candidate c : candidates) total += c.thread().weight();
        // Example: weights 2 and 3 give a total of 5. Rolls 0–1 pick the first and 2–4 the second.
        int roll = rnd.nextInt(total);
        for (Candidate c : candidates) {
            roll -= c.thread().weight();
            if (roll < 0) return c;
        }
        return candidates.get(candidates.size() - 1);
    }

    private static boolean play(ServerLevel server, Audience audience, CompanionProgress store,
                                Candidate candidate, long now, RandomSource rnd) {
        BanterThread thread = candidate.thread();
        Player owner = audience.owner();
        String playerName = owner != null ? owner.getName().getString() : "you";
        ResourceLocation castA = pid(candidate.one());
        ResourceLocation castB = pid(candidate.two());

        // The first line is spoken at now. Each later line is scheduled after the gaps of all
        // earlier lines, so the third line falls at now + gap1 + gap2.
        long at = now;
        for (int i = 0; i < thread.lines().size(); i++) {
            BanterThread.Line beat = thread.lines().get(i);
            String text = beat.text().replace("{player}", playerName);
            // A line aimed at no one is directed to the other member of the pair.
            ResourceLocation partner = beat.to() != null ? beat.to()
                    : (beat.speaker().equals(castA) ? castB : castA);
            if (i == 0) {
                PartyBanterEngine.sayNow(audience, beat.speaker(), partner, text, now);
            } else {
                PartyBanterEngine.speakLater(audience, beat.speaker(), partner, text, at);
            }
            at += PartyBanterEngine.beatGap(text);
        }
        // Holds the audience's clock until 160 ticks past the end of the last line's gap.
        PartyBanterEngine.reserveUntil(audience.clock(), at + 160L);

        ResourceLocation a = pid(candidate.one());
        ResourceLocation b = pid(candidate.two());
        if (thread.relationDelta() != 0) store.addRelation(a, b, thread.relationDelta());
        store.markThreadSaid(thread.id());
        // The pair cooldown is set even for forced threads.
        NEXT_THREAD.put(key(a, b), now + PAIR_COOLDOWN);

        FollowupCategory followup = thread.followup();
        if (followup != null) {
            // Each member remembers the conversation only if it has authored banter for the
            // follow-up's normal topic.
            if (BanterRegistry.hasAuthoredTopic(a, followup.normal)) {
                candidate.one().rememberConversation(b, followup, now);
            }
            if (BanterRegistry.hasAuthoredTopic(b, followup.normal)) {
                candidate.two().rememberConversation(a, followup, now);
            }
        }
        return true;
    }

    private static boolean pairReady(ResourceLocation a, ResourceLocation b, long now) {
        // A pair with no stored entry passes null to WorldClocks.waiting.
        return !WorldClocks.waiting(NEXT_THREAD.get(key(a, b)), now, PAIR_COOLDOWN);
    }

    // Order-independent key for a pair of companions.
    private static String key(ResourceLocation a, ResourceLocation b) {
        String sa = a.toString();
        String sb = b.toString();
        // Sorting the two strings makes (a, b) and (b, a) produce the same key.
        return sa.compareTo(sb) <= 0 ? sa + "|" + sb : sb + "|" + sa;
    }

    private static ResourceLocation pid(CompanionEntity c) {
        return ResourceLocation.parse(c.getProfileId());
    }

    private record Candidate(BanterThread thread, CompanionEntity one, CompanionEntity two) {}
}
