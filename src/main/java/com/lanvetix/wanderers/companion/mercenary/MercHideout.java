package com.lanvetix.wanderers.companion.mercenary;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.social.PartyBanterEngine;
import com.lanvetix.wanderers.network.HideoutIntroPayload;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The hideout visit: the blackout before the player is moved into the room, and
 * the welcome scene that plays once the hirer arrives.
 */
public final class MercHideout
{
    /**
     * Player-data key holding the game tick at which a pending visit moves the player; it exists
     * only while a visit is pending.
     */
    private static final String VISIT_AT = "WHarleyVisitAt";
    /** Ticks the blackout runs before the player is moved. */
    static final int FADE_TICKS = 14;
    private static final int INTRO_TICKS = 150;

    private MercHideout() {}

    /**
     * Starts the blackout on the client and schedules the move into the room for
     * when it has finished.
     */
    static void beginVisit(ServerPlayer player)
    {
        PacketDistributor.sendToPlayer(player,
            new HideoutIntroPayload(HideoutIntroPayload.FADE, 34, -1));
        // The deadline is an absolute game time, so a visit begun at tick 1000 moves the player on
        // the first tickVisits call with now of 1014 or more.
        player.getPersistentData().putLong(VISIT_AT, player.serverLevel().getGameTime() + FADE_TICKS);
    }

    /** Moves every player whose blackout has finished into the room. */
    static void tickVisits(MinecraftServer server, long now)
    {
        for (ServerPlayer player : server.getPlayerList().getPlayers())
        {
            CompoundTag tag = player.getPersistentData();
            // The deadline is inclusive: with the key at 1014, the player moves when now is
            // exactly 1014.
            if (!tag.contains(VISIT_AT) || now < tag.getLong(VISIT_AT)) continue;
            // The key is cleared before the move, so each visit is attempted once, and a player
            // already in the room also loses the pending visit.
            tag.remove(VISIT_AT);
            // Nothing to do if the player is already in the room.
            if (!RoomBridge.isIn(player)) RoomBridge.sendPlayer(player);
        }
    }

    /**
     * The welcome scene, run from the server tick: the intro cut-in is sent once,
     * Harley turns toward the hirer for a while, and the queued lines are spoken
     * one after another.
     */
    static void tickWelcome(MinecraftServer server, Contract contract, ServerPlayer hirer, long now)
    {
        ServerLevel room = RoomBridge.level(server);
        // With no room level or no Harley found, nothing is recorded and the scene simply retries
        // on the next tick.
        if (room == null) return;
        CompanionEntity harley = contract.roomHarley != null
            && room.getEntity(contract.roomHarley) instanceof CompanionEntity ce ? ce : null;
        if (harley == null) return;
        CompanionEntity captive = contract.roomCaptive != null
            && room.getEntity(contract.roomCaptive) instanceof CompanionEntity ce ? ce : null;

        // The cut-in runs once; returning after it means the turn and the lines start on a later
        // tick.
        if (!contract.introPlayed)
        {
            // Wait for the captive to be in the room before cutting in; for
            // KIDNAP there is no captive, so go on schedule.
            if (contract.kind != Contract.Kind.KIDNAP && captive == null) return;
            contract.introPlayed = true;
            contract.introAt = now;
            PacketDistributor.sendToPlayer(hirer,
                new HideoutIntroPayload(HideoutIntroPayload.INTRO, harley.getId(),
                    captive == null ? -1 : captive.getId()));
            contract.welcome = welcome(contract, captive);
            contract.welcomeStep = 0;
            // The first line waits 80 ticks without a captive and 150 with one, e.g. a cut-in at
            // tick 2000 with a captive speaks at 2150.
            contract.welcomeAt = now + (captive == null ? 80 : INTRO_TICKS);
            return;
        }

        // Ticks since the cut-in; the turning window 40 to 75 is inclusive, 36 ticks long.
        long t = now - contract.introAt;

        // For a short window Harley turns toward the hirer, a few degrees per tick,
        // unless she is leaving or fighting.
        if (t >= 40 && t <= 75 && contract.exitStep == 0 && !contract.roomFight)
        {
            // atan2 measures from +X; subtracting 90 gives Minecraft yaw, where 0 faces +Z. A
            // hirer straight along +Z gives atan2 = 90 and yaw 0.
            float want = (float) (Mth.atan2(hirer.getZ() - harley.getZ(),
                    hirer.getX() - harley.getX()) * (180F / (float) Math.PI)) - 90F;
            // wrapDegrees picks the shorter way round and the clamp caps it at 9 degrees per tick,
            // so even a 180 degree turn finishes in 20 of the 36 ticks.
            float turn = Mth.clamp(Mth.wrapDegrees(want - harley.getYRot()), -9F, 9F);
            float yaw = harley.getYRot() + turn;
            // Body and head are set with the entity yaw so the whole model turns, not just the
            // facing.
            harley.setYRot(yaw); harley.setYBodyRot(yaw); harley.setYHeadRot(yaw);
        }

        // The queued lines: the next one fires once the gap after the previous one
        // has elapsed.
        if (contract.welcome != null && contract.welcomeStep < contract.welcome.size()
            && now >= contract.welcomeAt)
        {
            // The step advances as the line is taken, so each line is used once even when its
            // speaker is absent.
            String[] beat = contract.welcome.get(contract.welcomeStep++);
            // Any speaker other than "harley" means the captive; a missing captive skips the line
            // but the gap after it still applies.
            CompanionEntity who = "harley".equals(beat[0]) ? harley : captive;
            if (who != null) say(who, hirer, beat[1]);
            contract.welcomeAt = now + PartyBanterEngine.beatGap(beat[1]);
            return;
        }
    }

    /** Drops the rest of the welcome scene. */
    static void cutWelcome(Contract contract)
    {
        // introPlayed stays true, so clearing the list ends the lines without replaying the
        // cut-in.
        contract.welcome = null;
    }

    private static void say(CompanionEntity who, ServerPlayer hirer, String line)
    {
        who.speak(line);
        // speak() alone does not put the line in the hirer's chat.
        net.minecraft.resources.ResourceLocation voiceId =
            net.minecraft.resources.ResourceLocation.parse(who.getProfileId());
        hirer.sendSystemMessage(com.lanvetix.wanderers.companion.social.PartyBanterEngine
            .styledLine(voiceId, line));
    }

    private static List<String[]> welcome(Contract contract, @Nullable CompanionEntity captive)
    {
        List<String[]> b = new ArrayList<>();
        String target = contract.target();
        // Every entry is {speaker, text}, and Harley's greeting always comes first. This switch
        // has no default, so a new deal constant needs its own case or it will not compile.
        b.add(new String[]{ "harley", switch (contract.deal)
        {
            case FULL -> "Hiya, sugar! Welcome to Chez Quinn. One " + target + ", gift-wrapped, as ordered!";
            case HALF -> "There's my half-payin' customer! " + target + " is right here. Got the rest of my money, sweetie?";
            case END -> "Ooh, Mister Pay-Ya-Later! Hope ya brought a big purse. " + target + "'s waitin'.";
        }});

        // The captive's exchange with Harley depends on who the captive is.
        if (captive == null) return b;
        // Only the path is matched, so the namespace of the profile id plays no part.
        String who = net.minecraft.resources.ResourceLocation.parse(captive.getProfileId()).getPath();
        String[][] beats = switch (who)
        {
            case "rem" -> new String[][]{
                { "captive", "I would ask you to lower your voice. Some of us are tied to a chair." },
                { "harley", "Ooh, polite AND hostile. I like her!" },
                { "captive", "You will not, for long." } };
            case "ram" -> new String[][]{
                { "captive", "Ram has been kidnapped by a jester. How very humiliating." },
                { "harley", "Harlequin, sweetie. There's a difference." },
                { "captive", "There is not." },
                { "harley", "...Okay, rude." } };
            case "emilia" -> new String[][]{
                { "captive", "Please, just let me go. I won't tell anyone, I promise." },
                { "harley", "Aww. She's adorable. Can we keep her?" } };
            case "kokomi" -> new String[][]{
                { "captive", "I had a plan for this. It did not involve a chair." },
                { "harley", "Plans are overrated, toots. Ask me how I know." } };
            case "furina" -> new String[][]{
                { "captive", "Unhand me! This is a gross violation of my rights! I demand a trial!" },
                { "harley", "A trial? Ooh, can I be the judge?" },
                { "captive", "Absolutely NOT." },
                { "harley", "Overruled!" } };
            case "rose_quartz" -> new String[][]{
                { "captive", "It's alright. I'm not angry. I just think you could be so much more than this, Harley." },
                { "harley", "...Okay, that one actually got me. Stop it." } };
            case "columbina" -> new String[][]{
                { "harley", "She's been hummin' the whole time. It's creepy. I love it." } };
            case "cartethyia" -> new String[][]{
                { "captive", "Release me, and I may yet show you mercy." },
                { "harley", "Mercy's cute. Ever tried a mallet?" } };
            case "raiden_shogun", "raiden" -> new String[][]{
                { "captive", "You have bound a god to a chair. Your boldness is noted. So is your face." },
                { "harley", "Aww, she's keepin' a list! Put me on top, sweetie." } };
            // An unrecognised captive gets a single Harley line.
            default -> new String[][]{ { "harley", "Ain't she the strong, silent type." } };
        };
        for (String[] beat : beats) b.add(beat);
        return b;
    }
}
