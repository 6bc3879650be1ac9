package com.lanvetix.wanderers.companion.social;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.Emotion;
import com.lanvetix.wanderers.companion.Moodlet;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * A party member complains about being pulled into a fight.
 *
 * <p>A protective companion or one in a sturdy combat role accepts it. A gentle or kind one gives
 * advice, which Furina learns from. A blunt or proud one scolds her, which can turn into an
 * argument. Anyone else makes a remark. Furina may answer in kind.
 */
public final class AggroComplaint {

    /** How close a wronged companion must be to Furina to complain. */
    private static final double NEAR = 24.0;
    /** At or below this relation, a scold turns into an argument. */
    private static final int ARGUMENT_THRESHOLD = 0;

    private AggroComplaint() {}

    private enum Reaction { ACCEPT, ADVISE, SCOLD, REMARK }

    /**
     * @return {@code true} when someone said something.
     */
    public static boolean fire(ServerLevel server, CompanionEntity furina, Player owner,
                               Set<UUID> wronged) {
        CompanionEntity complainer = null;
        Reaction reaction = Reaction.ACCEPT;
        for (UUID id : wronged) {
            // Ids that are not loaded or are not companions are skipped.
            if (!(server.getEntity(id) instanceof CompanionEntity c)) continue;
            if (!c.isAlive() || !c.isRecruited() || !owner.equals(c.getOwner())) continue;
            // The distance is compared squared: 24 blocks is 576.
            if (c.distanceToSqr(furina) > NEAR * NEAR) continue;
            Reaction r = reactionOf(c);
            // The first willing one answers for the group.
            if (r != Reaction.ACCEPT) {
                complainer = c;
                reaction = r;
                break;
            }
        }
        // When nobody qualifies or everyone accepts, nothing is said, relations are unchanged and
        // markComplained is not called.
        if (complainer == null) return false;

        ResourceLocation furinaId = pid(furina);
        ResourceLocation cid = pid(complainer);
        Audience audience = Audience.party(owner);
        long now = server.getGameTime();

        String opener = openerLine(reaction, complainer, furina);
        String reply = furinaReply(reaction, furina);
        PartyBanterEngine.sayNow(audience, cid, furinaId, opener, now);
        // The reply is scheduled one beat after the opener. The party clock is then held until 160
        // ticks (8 s) after the last line.
        long at = now + PartyBanterEngine.beatGap(opener);
        if (reply != null) {
            PartyBanterEngine.speakLater(audience, furinaId, cid, reply, at);
            at += PartyBanterEngine.beatGap(reply);
        }
        PartyBanterEngine.reserveUntil(audience.clock(), at + 20 * 8);

        CompanionProgress store = CompanionProgress.get(server);
        switch (reaction) {
            case ADVISE -> {
                // It was thought through. Remember it for the next one.
                furina.learnBehavior("hide_behind_fighter", true);
                store.addRelation(furinaId, cid, 1);
            }
            case SCOLD -> {
                // The relation drops before it is tested, so the -2 itself can start an argument.
                // For example, a relation of 2 falls to 0 and meets the threshold.
                store.addRelation(furinaId, cid, -2);
                // A soured relation or a troublemaking scolder turns this into an argument.
                boolean sore = store.relation(furinaId, cid) <= ARGUMENT_THRESHOLD;
                boolean stirrer = CompanionClassification.of(cid).has(SocialTrait.INSTIGATOR)
                        || CompanionClassification.of(cid).has(SocialTrait.TROUBLEMAKER);
                if (sore || stirrer) {
                    ArgumentManager.forceArgument(server, complainer, furina);
                }
                furina.addOrRefreshMoodlet(
                        Moodlet.ofMinutes(Emotion.SAD, 4, 5, "Scolded for hiding"));
            }
            case REMARK -> store.addRelation(furinaId, cid, -1);
            // ACCEPT never gets here, because a complainer is only chosen for the other reactions.
            default -> { }
        }
        furina.markComplained();
        return true;
    }

    private static Reaction reactionOf(CompanionEntity c) {
        CompanionClassification cl = CompanionClassification.of(pid(c));
        // The order of these checks decides overlaps: a protective or sturdy companion accepts
        // even if it also has scolding traits.
        if (cl.has(SocialTrait.PROTECTIVE) || isSturdy(cl.role())) return Reaction.ACCEPT;
        if (cl.has(SocialTrait.GENTLE) || cl.has(SocialTrait.KIND)
                || cl.has(SocialTrait.PEACEMAKER) || cl.has(SocialTrait.MENTOR)) {
            return Reaction.ADVISE;
        }
        if (cl.has(SocialTrait.BLUNT) || cl.has(SocialTrait.RUTHLESS)
                || cl.has(SocialTrait.ARROGANT) || cl.has(SocialTrait.PRIDEFUL)
                || cl.has(SocialTrait.INSTIGATOR) || cl.has(SocialTrait.TROUBLEMAKER)) {
            return Reaction.SCOLD;
        }
        return Reaction.REMARK;
    }

    private static boolean isSturdy(CombatRole role) {
        return role == CombatRole.TANK || role == CombatRole.BRUISER
                || role == CombatRole.DUELIST || role == CombatRole.PALADIN;
    }

    private static String openerLine(Reaction reaction, CompanionEntity complainer,
                                     CompanionEntity coward) {
        String section = "complaint_" + reaction.name().toLowerCase(Locale.ROOT);
        String line = DiscordRegistry.line(pid(complainer), section, complainer.getRandom());
        // This fallback is used when the complainer has no line for the section.
        if (line == null) line = "{coward}, do try not to use me as bait next time.";
        return line.replace("{coward}", CompanionNames.familiar(pid(coward)));
    }

    private static String furinaReply(Reaction reaction, CompanionEntity coward) {
        // ACCEPT gets no reply. A missing registry line also gives null, and then only the opener
        // is spoken.
        if (reaction == Reaction.ACCEPT) return null;
        String section = "reply_" + reaction.name().toLowerCase(Locale.ROOT);
        return DiscordRegistry.line(pid(coward), section, coward.getRandom());
    }

    private static ResourceLocation pid(CompanionEntity c) {
        return ResourceLocation.parse(c.getProfileId());
    }
}
