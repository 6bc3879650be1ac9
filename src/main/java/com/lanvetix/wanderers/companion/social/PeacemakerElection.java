package com.lanvetix.wanderers.companion.social;

import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.Emotion;
import com.lanvetix.wanderers.companion.Moodlet;
import com.lanvetix.wanderers.companion.Temperament;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Election of a party's main peacemaker.
 *
 * <p>When at least two of the owner's peacemakers are gathered, the best-scoring
 * one is nominated by another and reacts (accept, indifferent or refuse). The
 * player can settle the election early through {@link #playerTrust},
 * {@link #playerPraise}, {@link #playerReassure} or {@link #playerPick};
 * otherwise it resolves on its own once the window runs out. A refusal leads
 * to another peacemaker trying to persuade the nominee; if that fails, the
 * persuader takes the post.
 */
@EventBusSubscriber(modid = "wanderers")
public final class PeacemakerElection {

    private static final double RANGE = 20.0;
    /**
     * In ticks at 20 per second: 20 * 60 * 5 = 6000 ticks.
     */
    private static final int WINDOW = 20 * 60 * 5;           // 5 min
    private static final int REACTION_DELAY = 54;            // 2.7 s after the nomination
    private static final int PERSUADE_DELAY = 54;            // 2.7 s into a refusal
    private static final int OUTCOME_DELAY = 108;            // 5.4 s
    /**
     * persuadeChance adds to this and clamps the result to 0.05..0.9, so no mix of inputs makes
     * persuasion certain or impossible.
     */
    private static final double PERSUADE_BASE = 0.30;        // before temperament, relations and mood

    /** A running election: the nominee, their reaction, and when it resolves. */
    private record Pending(ResourceLocation nominee, PeacemakerReaction reaction, long deadline) {}

    /**
     * Keyed by owner UUID, so each player has at most one running election. Only touched from the
     * server thread, hence a plain HashMap.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private PeacemakerElection() {}

    public static boolean hasPending(UUID owner) {
        return PENDING.containsKey(owner);
    }

    /** Opens an election around {@code initiator} if none is pending, the
     *  owner has no main peacemaker yet and at least two peacemakers are
     *  gathered. Returns whether it started. */
    public static boolean maybeStart(ServerLevel server, CompanionEntity initiator, ServerPlayer owner) {
        // A second trigger during a running election must not replace the nominee or reset the
        // deadline.
        if (PENDING.containsKey(owner.getUUID())) return false;
        CompanionProgress store = CompanionProgress.get(server);
        if (store.getMainPeacemaker(owner.getUUID()) != null) return false;
        List<CompanionEntity> candidates = peacemakersAround(initiator, owner);
        // With a single peacemaker nobody is left to nominate, so no election starts.
        if (candidates.size() < 2) return false;
        start(server, owner, store, candidates);
        return true;
    }

    /** Dev hook: force an election now, dropping any pending one and the
     *  current main peacemaker. */
    public static boolean devStart(ServerLevel server, CompanionEntity initiator, ServerPlayer owner) {
        List<CompanionEntity> candidates = peacemakersAround(initiator, owner);
        if (candidates.size() < 2) return false;
        // Removing the old entry first lets start() put a fresh one; the old nominee's pending
        // marker is not cleared here.
        PENDING.remove(owner.getUUID());
        CompanionProgress.get(server).setMainPeacemaker(owner.getUUID(), null);
        start(server, owner, CompanionProgress.get(server), candidates);
        return true;
    }

    /** Dev hook: resolve the pending election now. */
    public static boolean devResolve(ServerLevel server, ServerPlayer owner) {
        // Removed before resolve so the tick handler cannot resolve the same election a second
        // time.
        Pending p = PENDING.remove(owner.getUUID());
        if (p == null) return false;
        resolve(server, owner, p);
        return true;
    }

    // --- Opening the election -----------------------------------------------

    private static void start(ServerLevel server, ServerPlayer owner, CompanionProgress store,
            List<CompanionEntity> candidates) {
        long now = gameTime(server);
        CompanionEntity nominee = bestCandidate(store, candidates);
        // One of the other candidates announces the nomination.
        ResourceLocation nomineeId = pid(nominee);
        // The nominee is excluded by identity. A nominator always exists because start() is only
        // reached with two or more candidates.
        CompanionEntity nominator = candidates.stream().filter(c -> c != nominee).findFirst().orElse(null);
        if (nominator != null) {
            String line = PeacemakerRegistry.line(pid(nominator), "nominate", nominator.getRandom());
            if (line != null) {
                line = line.replace("{other}", CompanionNames.familiar(nomineeId))
                        .replace("{self}", CompanionNames.familiar(pid(nominator)))
                        .replace("{player}", owner.getName().getString());
                sayNow(owner, pid(nominator), line, now);
            }
        }
        // The nominee reacts a beat later and is marked as pending.
        PeacemakerReaction reaction = decideReaction(store, nominee);
        String rline = PeacemakerRegistry.line(nomineeId, reaction.key(), nominee.getRandom());
        if (rline != null) {
            String line = rline.replace("{self}", CompanionNames.familiar(nomineeId))
                    .replace("{player}", owner.getName().getString());
            // The reaction is spoken REACTION_DELAY ticks after the nomination line so the two
            // don't overlap.
            sayAt(owner, nomineeId, line, now + REACTION_DELAY);
        }
        // The entity marker and the PENDING entry are set together; every exit path clears both.
        nominee.setPeacemakerPending(reaction);
        PENDING.put(owner.getUUID(),
                new Pending(nomineeId, reaction, now + WINDOW));
        Wanderers.LOGGER.debug("[Wanderers] Peacemaker election: {} nominated, reaction {}.",
                nomineeId, reaction);
    }

    // --- Resolution -----------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) return;
        // Overworld time is the common clock; deadlines from gameTime() use the same source
        // whatever dimension the owner is in.
        long now = event.getServer().overworld().getGameTime();
        Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Pending> e = it.next();
            if (now < e.getValue().deadline()) continue;
            // The window ran out without the player settling it.
            ServerPlayer owner = event.getServer().getPlayerList().getPlayer(e.getKey());
            // If the owner is offline the entry is kept, so the election resolves once they are
            // back online.
            if (owner == null) continue;
            // Removed through the iterator, so the map can't throw ConcurrentModificationException
            // mid-loop.
            it.remove();
            if (owner.level() instanceof ServerLevel server) {
                resolve(server, owner, e.getValue());
            }
        }
    }

    private static void resolve(ServerLevel server, ServerPlayer owner, Pending p) {
        CompanionProgress store = CompanionProgress.get(server);
        // Cleared before either branch so the nominee never keeps its marker once the election is
        // over.
        clearMarker(owner, p.nominee());
        if (p.reaction() == PeacemakerReaction.REFUSE) {
            beginPersuasion(server, owner, store, p.nominee());
            return;
        }
        // Accept or indifferent: the nominee becomes main.
        finalizeMain(server, owner, store, p.nominee(), true);
    }

    /** After a refusal, the nearby peacemaker with the best relation to the
     *  nominee tries to persuade them. If it works the nominee becomes main,
     *  otherwise the persuader does. Nothing happens if the nominee or any
     *  other peacemaker isn't nearby. */
    private static void beginPersuasion(ServerLevel server, ServerPlayer owner, CompanionProgress store,
            ResourceLocation nomineeId) {
        CompanionEntity nominee = findCompanion(owner, nomineeId);
        List<CompanionEntity> others = peacemakersAroundOwner(owner).stream()
                .filter(c -> !pid(c).equals(nomineeId)).toList();
        // If the nominee has wandered off or no other peacemaker is near, the refusal stands and
        // the owner still has no main peacemaker.
        if (nominee == null || others.isEmpty()) return;
        // Starting value only; the loop replaces it, since any relation beats negative infinity.
        // Ties go to the first in list order.
        CompanionEntity persuader = others.get(0);
        double bestRel = Double.NEGATIVE_INFINITY;
        for (CompanionEntity c : others) {
            double r = store.relation(pid(c), nomineeId);
            if (r > bestRel) { bestRel = r; persuader = c; }
        }
        ResourceLocation persuaderId = pid(persuader);
        long now = gameTime(server);
        sayNow(owner, nomineeId,
                sub(PeacemakerRegistry.line(nomineeId, "decline", nominee.getRandom()),
                        nomineeId, null, owner), now);
        sayAt(owner, persuaderId,
                sub(PeacemakerRegistry.line(persuaderId, "persuade", persuader.getRandom()),
                        persuaderId, nomineeId, owner), now + PERSUADE_DELAY);
        // The roll happens at once; the delayed lines only stage an outcome that is already
        // stored.
        boolean persuaded = nominee.getRandom().nextFloat() < persuadeChance(store, persuader, nominee, nomineeId);
        if (persuaded) {
            // announce is false because the relent line below already plays the confirm role.
            finalizeMain(server, owner, store, nomineeId, false);
            sayAt(owner, nomineeId,
                    sub(PeacemakerRegistry.line(nomineeId, "relent", nominee.getRandom()),
                            nomineeId, null, owner), now + OUTCOME_DELAY);
            nominee.addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 3, 10, "Rallied to keep the peace"));
        } else {
            finalizeMain(server, owner, store, persuaderId, false);
            sayAt(owner, persuaderId,
                    sub(PeacemakerRegistry.line(persuaderId, "confirm", persuader.getRandom()),
                            persuaderId, null, owner), now + OUTCOME_DELAY);
            persuader.addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 3, 10, "Took up the peace"));
        }
    }

    /** Chance the persuader talks the nominee round: a base, raised by the
     *  persuader's temperament, their relation to the nominee and the
     *  nominee's affinity, shifted by the nominee's mood; clamped to 0.05..0.9. */
    private static double persuadeChance(CompanionProgress store, CompanionEntity persuader,
            CompanionEntity nominee, ResourceLocation nomineeId) {
        double chance = PERSUADE_BASE;
        switch (Temperament.of(pid(persuader))) {
            case SERENE: case RADIANT: chance += 0.20; break;
            case STEADFAST: chance += 0.10; break;
            default: break;
        }
        // Relation is divided by 200 and affinity by 300. For example relation 40 gives +0.20 and
        // affinity 30 gives +0.10, so a SERENE persuader would reach 0.30+0.20+0.20+0.10 = 0.80
        // before mood.
        chance += store.relation(pid(persuader), nomineeId) / 200.0;
        chance += store.affinity(nomineeId) / 300.0;
        Emotion mood = nominee.getDominantEmotion();
        if (mood == Emotion.SAD || mood == Emotion.TENSE) chance -= 0.15;
        else if (mood == Emotion.HAPPY || mood == Emotion.CONFIDENT) chance += 0.10;
        return Math.max(0.05, Math.min(0.9, chance));
    }

    // --- Player choices -------------------------------------------------------

    /** "I trust you to pick." */
    public static void playerTrust(ServerLevel server, ServerPlayer owner, CompanionEntity nominee) {
        if (!isNominee(owner, nominee)) return;
        nominee.addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 5, 10, "Trusted to keep the peace"));
        nominee.addAffinity(2);
        endElection(server, owner, nominee, pid(nominee));
    }

    /** "You'd have been my pick." */
    public static void playerPraise(ServerLevel server, ServerPlayer owner, CompanionEntity nominee) {
        if (!isNominee(owner, nominee)) return;
        nominee.addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 4, 6, "Kind words"));
        nominee.addAffinity(3);
        endElection(server, owner, nominee, pid(nominee));
    }

    /** "You'll find your people." */
    public static void playerReassure(ServerLevel server, ServerPlayer owner, CompanionEntity nominee) {
        if (!isNominee(owner, nominee)) return;
        nominee.addMoodlet(Moodlet.ofSeconds(Emotion.HAPPY, 3, 60, "Reassured"));
        endElection(server, owner, nominee, pid(nominee));
    }

    /** The player picks another of their peacemakers, by entity id, over the nominee. */
    public static void playerPick(ServerLevel server, ServerPlayer owner, CompanionEntity nominee, int targetId) {
        Pending p = PENDING.get(owner.getUUID());
        // Only the current nominee's dialogue can redirect the post, so a stale menu on another
        // companion is ignored.
        if (p == null || !p.nominee().equals(pid(nominee))) return;
        Entity target = server.getEntity(targetId);
        // The chosen entity must be another of this owner's peacemakers. A target id that is
        // missing or of the wrong type quietly does nothing.
        if (!(target instanceof CompanionEntity chosen) || chosen == nominee
                || !owner.equals(chosen.getOwner()) || !isPeacemaker(chosen)) return;
        // Only a nominee who was willing is saddened. A refuser passed over gets no moodlet.
        if (p.reaction() == PeacemakerReaction.ACCEPT || p.reaction() == PeacemakerReaction.INDIFFERENT) {
            nominee.addMoodlet(Moodlet.ofMinutes(Emotion.SAD, 5, 15, "Set aside as peacemaker"));
        }
        endElection(server, owner, nominee, pid(chosen));
    }

    private static boolean isNominee(ServerPlayer owner, CompanionEntity companion) {
        Pending p = PENDING.get(owner.getUUID());
        return p != null && p.nominee().equals(pid(companion));
    }

    /** Ends the election now and installs {@code newMain}, if given, without an announcement. */
    private static void endElection(ServerLevel server, ServerPlayer owner, CompanionEntity nominee,
            ResourceLocation newMain) {
        // Ending early removes the entry, so the tick handler never resolves it and no refusal
        // persuasion follows.
        PENDING.remove(owner.getUUID());
        nominee.clearPeacemakerPending();
        if (newMain != null) {
            finalizeMain(server, owner, CompanionProgress.get(server), newMain, false);
        }
    }

    /** Installs {@code id} as main peacemaker; with {@code announce}, they
     *  speak a confirm line if nearby. */
    private static void finalizeMain(ServerLevel server, ServerPlayer owner,
            CompanionProgress store, ResourceLocation id, boolean announce) {
        // Stored even when the companion is out of range; only the spoken line needs it nearby.
        store.setMainPeacemaker(owner.getUUID(), id);
        CompanionEntity c = findCompanion(owner, id);
        if (announce && c != null) {
            String line = PeacemakerRegistry.line(id, "confirm", c.getRandom());
            if (line != null) {
                line = line.replace("{self}", CompanionNames.familiar(id))
                        .replace("{player}", owner.getName().getString());
                sayNow(owner, id, line, gameTime(server));
            }
        }
    }

    // --- Reads ----------------------------------------------------------------

    /** The highest-scoring candidate; the first one wins ties. */
    private static CompanionEntity bestCandidate(CompanionProgress store, List<CompanionEntity> candidates) {
        CompanionEntity best = candidates.get(0);
        // Because of the negative-infinity start, the first candidate is always taken and only a
        // strictly higher score displaces it.
        double bestScore = Double.NEGATIVE_INFINITY;
        for (CompanionEntity c : candidates) {
            double s = candidateScore(store, c, candidates);
            if (s > bestScore) { bestScore = s; best = c; }
        }
        return best;
    }

    /** Temperament + affinity + average relation to the other candidates,
     *  less a point for a sad or tense mood. */
    private static double candidateScore(CompanionProgress store, CompanionEntity c, List<CompanionEntity> all) {
        ResourceLocation id = pid(c);
        double s = switch (Temperament.of(id)) {
            case SERENE -> 3.0;
            case RADIANT -> 2.0;
            case STEADFAST -> 1.0;
            default -> 0.0;
        };
        // With temperament worth up to 3, affinity 75 (+3) weighs as much as being SERENE.
        s += store.affinity(id) / 25.0;          // +1 per 25 affinity
        double rel = 0.0;
        int n = 0;
        for (CompanionEntity o : all) {
            if (o != c) { rel += store.relation(id, pid(o)); n++; }
        }
        // Relations are averaged over the others, so party size doesn't inflate the score. Average
        // relation 50 adds +2.
        if (n > 0) s += (rel / n) / 25.0;
        Emotion mood = c.getDominantEmotion();
        if (mood == Emotion.SAD || mood == Emotion.TENSE) s -= 1;
        return s;
    }

    /** Warm temperament, a good mood and high affinity push toward accepting;
     *  a proud or dramatic temperament, low spirits and negative affinity push
     *  toward refusing; a random -1..+1 is added. */
    private static PeacemakerReaction decideReaction(CompanionProgress store, CompanionEntity nominee) {
        ResourceLocation id = pid(nominee);
        int score = 0;
        score += switch (Temperament.of(id)) {
            case SERENE, RADIANT -> 2;
            case PROUD, DRAMATIC -> -1;
            default -> 0;
        };
        Emotion mood = nominee.getDominantEmotion();
        if (mood == Emotion.HAPPY || mood == Emotion.CONFIDENT || mood == Emotion.ENCHANTED) score += 2;
        else if (mood == Emotion.SAD || mood == Emotion.TENSE || mood == Emotion.BORED) score -= 2;
        int aff = store.affinity(id);
        if (aff >= 40) score += 1; else if (aff < 0) score -= 1;
        // nextInt(3) - 1 gives -1, 0 or +1 with equal odds.
        score += nominee.getRandom().nextInt(3) - 1; // -1..+1
        // Score ranges from -4 to +5. A neutral temperament in a neutral mood with affinity 0..39
        // scores -1..1, so it refuses, is indifferent or accepts with a third each.
        if (score >= 2) return PeacemakerReaction.ACCEPT;
        if (score <= -1) return PeacemakerReaction.REFUSE;
        return PeacemakerReaction.INDIFFERENT;
    }

    /** The owner's recruited peacemakers around {@code around}. */
    private static List<CompanionEntity> peacemakersAround(CompanionEntity around, Player owner) {
        // RANGE inflates the box on every side, so the reach is a 20-block cube around the entity,
        // not a sphere.
        return around.level().getEntitiesOfClass(CompanionEntity.class,
                around.getBoundingBox().inflate(RANGE),
                c -> c.isRecruited() && owner.equals(c.getOwner()) && isPeacemaker(c));
    }

    /** The owner's recruited peacemakers around the owner. */
    private static List<CompanionEntity> peacemakersAroundOwner(ServerPlayer owner) {
        // Centred on the owner, unlike peacemakersAround: at resolution time the initiator may be
        // gone.
        return owner.level().getEntitiesOfClass(CompanionEntity.class,
                owner.getBoundingBox().inflate(RANGE),
                c -> c.isRecruited() && owner.equals(c.getOwner()) && isPeacemaker(c));
    }

    private static void clearMarker(ServerPlayer owner, ResourceLocation nomineeId) {
        CompanionEntity c = findCompanion(owner, nomineeId);
        if (c != null) c.clearPeacemakerPending();
    }

    /**
     * Matches on profile id, not entity id, so it finds the companion even after a reload gave it
     * a new entity.
     */
    private static CompanionEntity findCompanion(ServerPlayer owner, ResourceLocation id) {
        for (CompanionEntity c : owner.level().getEntitiesOfClass(CompanionEntity.class,
                owner.getBoundingBox().inflate(RANGE),
                e -> e.isRecruited() && owner.equals(e.getOwner()))) {
            if (pid(c).equals(id)) return c;
        }
        return null;
    }

    private static boolean isPeacemaker(CompanionEntity c) {
        return CompanionClassification.of(pid(c)).has(SocialTrait.PEACEMAKER);
    }

    /** Fills in {self}, {player} and, if given, {other}; null stays null. */
    private static String sub(String raw, ResourceLocation self,
            ResourceLocation other, ServerPlayer owner) {
        if (raw == null) return null;
        String s = raw.replace("{self}", CompanionNames.familiar(self))
                .replace("{player}", owner.getName().getString());
        // Substitution happens only when other is given, so a line without {other} can be reused
        // for solo announcements.
        return other == null ? s : s.replace("{other}", CompanionNames.familiar(other));
    }

    private static void sayNow(ServerPlayer owner, ResourceLocation speaker, String line, long now) {
        PartyBanterEngine.sayNow(Audience.party(owner), speaker, line, now);
    }

    private static void sayAt(ServerPlayer owner, ResourceLocation speaker, String line, long fireAt) {
        PartyBanterEngine.speakLater(Audience.party(owner), speaker, line, fireAt);
    }

    private static ResourceLocation pid(CompanionEntity c) {
        // The profile id is stored as a string; parse throws if it is not a valid resource
        // location.
        return ResourceLocation.parse(c.getProfileId());
    }

    private static long gameTime(ServerLevel server) {
        return server.getServer().overworld().getGameTime();
    }
}
