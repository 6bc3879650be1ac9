package com.lanvetix.wanderers.companion.social;

import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.Emotion;
import com.lanvetix.wanderers.companion.Moodlet;
import com.lanvetix.wanderers.companion.Temperament;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** The Mana Pact: a comrade (or the player) may lend a companion their mana. Pacts
 *  FORM visibly, with dialogue, and BREAK with feelings whose severity rides the
 *  companion's affinity.
 *
 *  Beat discipline mirrors {@link PartyBanterEngine}: the opening line speaks at its
 *  moment; the answer follows on a later beat so the exchange plays out on the clock
 *  rather than in one synchronous burst. */
public final class ManaPact {
    private ManaPact() {}

    /** Radius within which party members count as pact candidates. */
    private static final double RANGE = 16.0;
    /** Baseline inclination to lend one's power at all. */
    private static final double ACCEPT_BASE = 0.35;
    /** Minimum relation toward the asker for a comrade to be asked at all. */
    private static final int ASK_MIN_RELATION = RelationTier.FRIENDS.min;
    /** This close, a comrade OFFERS unprompted. */
    private static final int OFFER_MIN_RELATION = RelationTier.CLOSE_FRIENDS.min;
    /** Affinity a companion needs before the player may lend it mana. */
    private static final int PLAYER_MIN_AFFINITY = 40;
    /** Affinity affords composure: at or above this after a break, the companion
     *  RESIGNS rather than blames. */
    private static final int BLAME_AFFINITY = 20;

    // --- Initiation ---

    /** With no live pact, either a close friend offers their mana up or the caster asks
     *  their dearest nearby peer; the peer may agree (seal the pact) or refuse.
     *  @param server the level
     *  @param caster the companion seeking a pact
     *  @param owner their Wanderer
     *  @return whether an exchange was staged (false when there was nobody to ask) */
    public static boolean maybeRaise(ServerLevel server, CompanionEntity caster, ServerPlayer owner) {
        if (!caster.canFormPact() || caster.hasPact()) return false;
        CompanionProgress store = CompanionProgress.get(server);
        ResourceLocation me = pid(caster);

        List<CompanionEntity> party = partyAround(caster, owner);
        CompanionEntity offerer = bestAlly(store, me, party, OFFER_MIN_RELATION);
        // A close friend offers only half the time; otherwise the ask path still runs and may pick
        // the same ally, since CLOSE_FRIENDS also clears FRIENDS.
        if (offerer != null && offerer.getRandom().nextFloat() < 0.5f) {
            offer(server, owner, caster, offerer);
            return true;
        }
        CompanionEntity asked = bestAlly(store, me, party, ASK_MIN_RELATION);
        if (asked != null) {
            ask(server, owner, caster, asked, store);
            return true;
        }
        return false;
    }

    /** The ask-and-answer exchange: the caster turns to a peer; the peer answers on a
     *  later beat — yes seals the pact, no stings. */
    private static void ask(ServerLevel server, ServerPlayer owner, CompanionEntity caster,
                            CompanionEntity asked, CompanionProgress store) {
        ResourceLocation me = pid(caster), them = pid(asked);
        long now = gameTime(server);
        // An earlier refusal still stings at the next ask.
        String section = store.pactRefusals(me) > 0 ? "ask_bitter" : "ask";
        String askLine = sub(PactRegistry.line(me, section, caster.getRandom()), me, them, owner);
        sayNow(owner, me, askLine, now);

        // The answer is decided now, though it is voiced a beat later.
        boolean yes = asked.getRandom().nextFloat() < acceptChance(store, asked, caster);
        String section2 = yes ? "accept" : "refuse";
        String reply = sub(PactRegistry.line(them, section2, asked.getRandom()), them, me, owner);
        long replyDue = now + PartyBanterEngine.beatGap(askLine);
        // The reply's time is derived from the length of the ask line, so the exchange plays out
        // over time.
        sayAt(owner, them, reply, replyDue);

        if (yes) {
            // The pact is sealed immediately, before the queued acceptance line plays.
            seal(server, caster, them.toString(), asked);
        } else {
            // The spurned line is queued one beat after the refusal reply.
            spurn(server, owner, caster, asked, replyDue + PartyBanterEngine.beatGap(reply));
        }
    }

    /** A close friend offers their mana up first; the caster thanks them on the next
     *  beat and the pact is sealed. No refusal possible. */
    private static void offer(ServerLevel server, ServerPlayer owner, CompanionEntity caster,
                              CompanionEntity offerer) {
        ResourceLocation me = pid(caster), them = pid(offerer);
        long now = gameTime(server);
        String offerLine = sub(PactRegistry.line(them, "offer", offerer.getRandom()), them, me, owner);
        sayNow(owner, them, offerLine, now);
        sayAt(owner, me, sub(PactRegistry.line(me, "thanks", caster.getRandom()), me, them, owner),
            now + PartyBanterEngine.beatGap(offerLine));
        // The offerer cannot refuse, so the pact seals at once.
        seal(server, caster, them.toString(), offerer);
    }

    // --- Player activation ---

    /** May the PLAYER lend this companion their mana right now? Needs a companion that
     *  forms pacts, has no pact of its own, is recruited by this player, and holds
     *  enough affinity. */
    public static boolean canPlayerOffer(ServerLevel server, ServerPlayer owner, CompanionEntity c) {
        if (!c.canFormPact() || c.hasPact() || !c.isRecruited()) return false;
        if (!owner.equals(c.getOwner())) return false;
        return CompanionProgress.get(server).affinity(pid(c)) >= PLAYER_MIN_AFFINITY;
    }

    /** Seal a pact between the companion and the player, when allowed. */
    public static void playerOffer(ServerLevel server, ServerPlayer owner, CompanionEntity c) {
        if (!canPlayerOffer(server, owner, c)) return;
        // "@player" is the partner key for player pacts. Passing a null partner skips the relation
        // bump.
        seal(server, c, "@player", null);
        c.addAffinity(5); // a trusting word, little more
    }

    /** SUGGEST a pact: send the caster to ASK the chosen comrade — routed through the
     *  ordinary ask/answer exchange, so the comrade's nature decides and a refusal stings
     *  exactly as a social ask's would. */
    public static void playerSuggest(ServerLevel server, ServerPlayer owner,
                                     CompanionEntity caster, int target) {
        if (!caster.canFormPact() || caster.hasPact()
            || !owner.equals(caster.getOwner())) return;
        // target is an entity network id, not a profile id.
        if (!(server.getEntity(target) instanceof CompanionEntity asked)
            || asked == caster || !owner.equals(asked.getOwner()) || !asked.isRecruited()) return;
        ask(server, owner, caster, asked, CompanionProgress.get(server));
    }

    // --- Seal, spurn, break ---

    /** Bind the caster to their partner, with a glow for each and a relation boost when
     *  the partner is a companion. Thanks, if owed, is the caller's to say. */
    private static void seal(ServerLevel server, CompanionEntity caster, String partnerKey,
                             CompanionEntity partnerEntity) {
        caster.setPactPartner(partnerKey);
        caster.addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 6, 20, "Someone lent me their mana"));
        if (partnerEntity != null) {
            // The relation rises only from caster toward partner.
            CompanionProgress.get(server).addRelation(pid(caster), pid(partnerEntity), 8);
            partnerEntity.addMoodlet(Moodlet.ofMinutes(Emotion.CONFIDENT, 3, 20, "Shared my mana"));
        }
        Wanderers.LOGGER.debug("[Wanderers] Mana pact sealed: {} \u2190 {}", pid(caster), partnerKey);
    }

    /** The peer refuses: the asker eats the sting (spurned line, sorrow, relation down). */
    private static void spurn(ServerLevel server, ServerPlayer owner, CompanionEntity caster,
                              CompanionEntity asked, long replyDue) {
        caster.notePactRefusal();
        caster.addMoodlet(Moodlet.ofMinutes(Emotion.SAD, 5, 15, "Turned down"));
        CompanionProgress.get(server).addRelation(pid(caster), pid(asked), -6);
        sayAt(owner, pid(caster), sub(PactRegistry.line(pid(caster), "spurned", caster.getRandom()),
            pid(caster), pid(asked), owner), replyDue);
    }

    /** The break check: if the companion holds a pact whose partner is no longer alive
     *  nearby in the party — and it isn't a player pact — the pact BREAKS. An unreadable
     *  partner key is simply cleared. */
    public static void checkBroken(ServerLevel server, CompanionEntity c) {
        if (!c.hasPact()) return;
        // An unowned companion is never checked, so its pact persists.
        ServerPlayer owner = c.getOwner() instanceof ServerPlayer sp ? sp : null;
        if (owner == null) return;
        String partner = c.getPactPartner();
        if (c.isPactWithPlayer()) return; // player pacts are never broken here
        ResourceLocation partnerId = ResourceLocation.tryParse(partner);
        // An unreadable key is dropped silently, with no dialogue or mood change.
        if (partnerId == null) { c.setPactPartner(null); return; }

        // Partner still present (alive + in party)? The pact holds.
        boolean present = false;
        // Presence means being alive within 16 blocks and in the same party. Wandering off breaks
        // the pact just as death does.
        for (CompanionEntity other : partyAround(c, owner))
            if (pid(other).equals(partnerId) && other.isAlive()) { present = true; break; }
        if (present) return;

        breakPact(server, owner, c, partnerId);
    }

    /** Clear the pact and voice it: resigned sorrow if affinity is high enough, blame
     *  (an affinity loss and anger) if not. */
    private static void breakPact(ServerLevel server, ServerPlayer owner, CompanionEntity c,
                                  ResourceLocation partnerId) {
        ResourceLocation me = pid(c);
        c.setPactPartner(null);
        // Affinity below 20 means blame; 20 or above means resignation.
        boolean blames = CompanionProgress.get(server).affinity(me) < BLAME_AFFINITY;
        String section = blames ? "broken_blame" : "broken_resigned";
        sayNow(owner, me, sub(PactRegistry.line(me, section, c.getRandom()), me, partnerId, owner),
            gameTime(server));
        if (blames) {
            c.addAffinity(-4);
            c.addMoodlet(Moodlet.ofMinutes(Emotion.ANGRY, 5, 25, "My pact was torn away"));
        } else {
            c.addMoodlet(Moodlet.ofMinutes(Emotion.SAD, 4, 25, "The pact went quiet"));
        }
        Wanderers.LOGGER.debug("[Wanderers] Mana pact broken: {} \u2190 {} (blames={})",
            me, partnerId, blames);
    }

    // --- Acceptance tuning ---

    /** Chance a peer lends their mana to this asker: a base, nudged by temperament
     *  (radiant, serene and steadfast natures open wider, proud ones less), by the peer's
     *  bond with the asker, by the asker's affinity, and by the peer's mood. */
    private static double acceptChance(CompanionProgress store, CompanionEntity asked,
                                       CompanionEntity caster) {
        ResourceLocation me = pid(caster);
        double p = ACCEPT_BASE;
        p += switch (Temperament.of(pid(asked))) {
            case RADIANT, SERENE -> 0.25;
            case STEADFAST -> 0.15;
            case PROUD -> -0.10;
            default -> 0.0;
        };
        // The bond is taken from the peer toward the asker. A relation of 30 adds 0.2, and
        // affinity 40 adds 0.1.
        p += store.relation(pid(asked), me) / 150.0;
        p += store.affinity(me) / 400.0;
        Emotion mood = asked.getDominantEmotion();
        if (mood == Emotion.SAD || mood == Emotion.TENSE) p -= 0.15;
        else if (mood == Emotion.HAPPY || mood == Emotion.CONFIDENT || mood == Emotion.ENCHANTED) p += 0.10;
        // The result is clamped to between 5% and 95%, so no ask is ever certain either way.
        return Math.max(0.05, Math.min(0.95, p));
    }

    /** The ally with the highest relation toward {@code self}, if it reaches
     *  {@code minRelation}; otherwise {@code null}. */
    private static CompanionEntity bestAlly(CompanionProgress store, ResourceLocation self,
                                            List<CompanionEntity> allies, int minRelation) {
        CompanionEntity best = null;
        // Starting at minRelation - 1 makes the first qualifying ally win. On a tie, the earlier
        // entry in the list wins.
        int bestRel = minRelation - 1;
        for (CompanionEntity c : allies) {
            int rel = store.relation(pid(c), self);
            if (rel >= minRelation && rel > bestRel) { bestRel = rel; best = c; }
        }
        return best;
    }

    /** The party this companion stands with: recruited units of the same Wanderer
     *  within {@link #RANGE}, excluding themself. The pact's candidate pool.
     *  @param around the caster
     *  @param owner their Wanderer
     *  @return the pact-candidate allies (mutable) */
    public static List<CompanionEntity> partyAround(CompanionEntity around, Player owner) {
        // A fresh list is returned, so callers may modify it.
        return new ArrayList<>(around.level().getEntitiesOfClass(CompanionEntity.class,
            around.getBoundingBox().inflate(RANGE),
            c -> c != around && c.isRecruited() && owner.equals(c.getOwner())));
    }

    /** Substitute {self}/{other}/{player}. */
    private static String sub(String raw, ResourceLocation self, ResourceLocation other, ServerPlayer owner) {
        if (raw == null) return null;
        String s = raw.replace("{self}", CompanionNames.familiar(self))
                      .replace("{player}", owner.getName().getString());
        // A null other leaves any {other} placeholder unreplaced.
        return other == null ? s : s.replace("{other}", CompanionNames.familiar(other));
    }

    /** Speak a line immediately. No-op on null. */
    private static void sayNow(ServerPlayer owner, ResourceLocation speaker, String line, long now) {
        if (line != null) PartyBanterEngine.sayNow(Audience.party(owner), speaker, line, now);
    }

    /** Queue a follow-up beat to fire at a future game time. No-op on null. */
    private static void sayAt(ServerPlayer owner, ResourceLocation speaker, String line, long fireAt) {
        if (line != null) PartyBanterEngine.speakLater(Audience.party(owner), speaker, line, fireAt);
    }

    private static ResourceLocation pid(CompanionEntity c) {
        return ResourceLocation.parse(c.getProfileId());
    }

    private static long gameTime(ServerLevel server) {
        // The time comes from the overworld so that beats line up with the banter engine's clock
        // in every dimension.
        return server.getServer().overworld().getGameTime();
    }
}
