package com.lanvetix.wanderers.companion.party;

import com.lanvetix.wanderers.companion.CommandMode;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.social.Audience;
import com.lanvetix.wanderers.companion.social.BanterScene;
import com.lanvetix.wanderers.companion.social.BanterTopic;
import com.lanvetix.wanderers.companion.social.CombatRole;
import com.lanvetix.wanderers.companion.social.PartyBanterEngine;
import com.lanvetix.wanderers.util.WorldClocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Party talk about the formation: when the owner changes the party's orders, or
 * a back-liner comes out of a fight hurt, two nearby followers trade a short
 * exchange in the party audience, spaced by per-owner cooldowns.
 */
public final class FormationTalk {
    /** At most one order exchange every five minutes per owner. */
    private static final int TALK_COOLDOWN = 6000;
    /** At most one blame exchange every three minutes per owner. */
    private static final int BLAME_COOLDOWN = 3600;
    /** The party must have been armed by an order change this recently. */
    private static final int ARMED_WINDOW = 2400;
    /**
     * Radius in blocks around the speaker, not the owner.
     */
    private static final double NEAR = 16.0;
    /** A back-liner speaks up only for a fight it was really hurt in. */
    private static final int HURT_RECENTLY = 200;
    /** Delay before the blame opener is spoken. */
    private static final int BLAME_DELAY = 40;
    /**
     * All three maps are keyed by owner UUID and hold game times in ticks.
     */
    private static final Map<UUID, Long> ARMED = WorldClocks.track(new HashMap<>());
    private static final Map<UUID, Long> NEXT_TALK = WorldClocks.track(new HashMap<>());
    private static final Map<UUID, Long> NEXT_BLAME = WorldClocks.track(new HashMap<>());

    private FormationTalk() {}

    /** The owner changed the party's command mode — arm the party to react. */
    public static void partyChanged(Player owner) {
        if (owner == null || owner.level().isClientSide()) return;
        ARMED.put(owner.getUUID(), owner.level().getGameTime());
    }

    /** When the orders changed recently (and no order exchange is cooling down),
     *  pull a random nearby follower in for an exchange. Returns true if a line
     *  was spoken or scheduled. */
    public static boolean maybeTalk(ServerLevel level, CompanionEntity captain) {
        if (!captain.isRecruited() || captain.isSpirit() || captain.getCommandMode() != CommandMode.FOLLOW) return false;
        if (!(captain.getOwner() instanceof Player owner)) return false;
        long now = level.getGameTime();
        Long armed = ARMED.get(owner.getUUID());
        // Arming expires 2400 ticks (two minutes at 20 ticks per second) after the order change.
        if (armed == null || now - armed > ARMED_WINDOW) return false;
        Long next = NEXT_TALK.get(owner.getUUID());
        if (WorldClocks.waiting(next, now, TALK_COOLDOWN)) return false;
        if (!PartyBanterEngine.chatterReady(owner, now)) return false; // other banter is in flight — don't overlap it
        CompanionEntity partner = pick(nearbyParty(captain, owner), captain, null);
        if (partner == null) return false; // nobody close enough to call on
        ARMED.remove(owner.getUUID()); // the arming isn't reused for a second exchange
        // The cooldown and the arming are spent before exchange runs, so they are used up even if
        // no opener line is found.
        NEXT_TALK.put(owner.getUUID(), now + TALK_COOLDOWN);
        return exchange(owner, captain, partner, BanterTopic.FORMATION_ORDER, BanterTopic.FORMATION_ANSWER, now);
    }

    /** A companion's fight just ended — a recently hurt back-liner blames a
     *  front-liner, and the front-liner's reassurance lands a beat later. */
    public static void fightEnded(CompanionEntity companion) {
        if (!companion.isRecruited() || companion.isSpirit() || !(companion.getOwner() instanceof Player owner)) return;
        if (!(companion.level() instanceof ServerLevel level)) return;
        // Only back-line roles that took damage within the last 200 ticks speak up. Assassins and
        // unknown roles are neither back- nor front-line, so they never blame and are never
        // blamed.
        if (!isBackLine(PartyFormation.roleOf(companion)) || companion.ticksSinceDamage() > HURT_RECENTLY) return;
        long now = level.getGameTime();
        Long next = NEXT_BLAME.get(owner.getUUID());
        if (WorldClocks.waiting(next, now, BLAME_COOLDOWN)) return;
        CompanionEntity frontliner = pick(nearbyParty(companion, owner), companion, FormationTalk::isFrontLine);
        if (frontliner == null) return;
        NEXT_BLAME.put(owner.getUUID(), now + BLAME_COOLDOWN);
        // The opener is scheduled 40 ticks ahead, so exchange takes its speakLater path. The
        // result is ignored.
        exchange(owner, companion, frontliner, BanterTopic.FORMATION_BLAME, BanterTopic.FORMATION_ASSURE, now + BLAME_DELAY);
    }

    /** Start an order (or blame) exchange right away, ignoring cooldowns and
     *  arming. Returns false when no partner or no opener line was found. */
    public static boolean forceTalk(ServerLevel level, CompanionEntity speaker, boolean blame) {
        // Bypasses the recruited, spirit and command-mode checks on the speaker, but the partner
        // is still drawn from the filtered party.
        if (!(speaker.getOwner() instanceof Player owner)) return false;
        CompanionEntity partner = pick(nearbyParty(speaker, owner), speaker,
                blame ? FormationTalk::isFrontLine : null);
        if (partner == null) return false;
        return exchange(owner, speaker, partner,
                blame ? BanterTopic.FORMATION_BLAME : BanterTopic.FORMATION_ORDER,
                blame ? BanterTopic.FORMATION_ASSURE : BanterTopic.FORMATION_ANSWER, level.getGameTime());
    }

    /** Voice the opener at {@code at} and the answer a beat later, then reserve
     *  the party's airtime past the reply. */
    private static boolean exchange(Player owner, CompanionEntity speaker, CompanionEntity partner,
                                    BanterTopic opener, BanterTopic answer, long at) {
        ResourceLocation speakerId = ResourceLocation.parse(speaker.getProfileId());
        ResourceLocation partnerId = ResourceLocation.parse(partner.getProfileId());
        String speakerName = CompanionNames.familiar(speakerId);
        String partnerName = CompanionNames.familiar(partnerId);
        String line = PartyBanterEngine.rotatedLine(speakerId, opener, BanterScene.TRAVEL, speaker.getRandom(), speakerName, partnerName);
        if (line == null) return false; // no line for this topic
        Audience audience = Audience.party(owner);
        long now = owner.level().getGameTime();
        // A time at or before the current tick is spoken at once. A later time is queued.
        if (at <= now) PartyBanterEngine.sayNow(audience, speakerId, partnerId, line, now);
        else PartyBanterEngine.speakLater(audience, speakerId, partnerId, line, at);
        String reply = PartyBanterEngine.rotatedLine(partnerId, answer, BanterScene.TRAVEL, partner.getRandom(), partnerName, speakerName);
        // Timed from the opener's slot, not from now, so a delayed opener pushes the reply back
        // with it.
        long replyAt = at + PartyBanterEngine.beatGap(line);
        // A missing reply still leaves the opener spoken and the airtime reserved.
        if (reply != null) {
            PartyBanterEngine.speakLater(audience, partnerId, speakerId, reply, replyAt);
        }
        // Hold airtime past the reply so the next exchange can't cut either line.
        PartyBanterEngine.reserveUntil(owner.getUUID(), replyAt + 40L);
        // Returns true once the opener is voiced or queued, whether or not a reply line existed.
        return true;
    }

    /** Other living, following, non-spirit companions of this owner in earshot. */
    private static List<CompanionEntity> nearbyParty(CompanionEntity self, Player owner) {
        // Excludes self and keeps only living, recruited, non-spirit companions of this owner that
        // are on FOLLOW.
        List<CompanionEntity> party = new ArrayList<>(self.level().getEntitiesOfClass(CompanionEntity.class,
                self.getBoundingBox().inflate(NEAR),
                c -> c != self && c.isAlive() && c.isRecruited() && !c.isSpirit()
                        && owner.equals(c.getOwner()) && c.getCommandMode() == CommandMode.FOLLOW));
        return party;
    }
    /** Uniformly random pick among the members that pass the optional filter. */
    private static CompanionEntity pick(List<CompanionEntity> party, CompanionEntity asker, Predicate<CompanionEntity> filter) {
        // A null filter admits every member.
        List<CompanionEntity> eligible = new ArrayList<>(party.size());
        for (CompanionEntity c : party) {
            if (filter == null || filter.test(c)) eligible.add(c);
        }
        if (eligible.isEmpty()) return null;
        // Draws on the asker's random source, not the partner's.
        return eligible.get(asker.getRandom().nextInt(eligible.size()));
    }

    /** Roles that fight from the back of the party. */
    private static boolean isBackLine(CombatRole role) {
        return role == CombatRole.CASTER || role == CombatRole.HEALER
                || role == CombatRole.SUPPORT || role == CombatRole.SUMMONER;
    }

    private static boolean isFrontLine(CompanionEntity companion) {
        CombatRole role = PartyFormation.roleOf(companion);
        return role == CombatRole.BRUISER || role == CombatRole.TANK
                || role == CombatRole.DUELIST || role == CombatRole.PALADIN;
    }
}
