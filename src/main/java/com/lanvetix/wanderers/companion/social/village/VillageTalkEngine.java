package com.lanvetix.wanderers.companion.social.village;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.social.Audience;
import com.lanvetix.wanderers.companion.social.PartyBanterEngine;
import com.lanvetix.wanderers.compat.McaCompat;
import com.lanvetix.wanderers.compat.Villagers;
import com.lanvetix.wanderers.network.EntitySpeechPayload;
import com.lanvetix.wanderers.util.WorldClocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Companion ↔ villager chat — each pair gets its own scene: a branching conversation
 * (meet / introduce / chat, each with villager- and companion-voiced replies), the
 * villager's lines rendered like a chat message on their name.
 *
 * <p>Each conversation turn waits a read-able gap behind the last so lines never stack.
 */
@EventBusSubscriber(modid = "wanderers")
public final class VillageTalkEngine {
    /** Chat-distance radius to start a conversation. */
    private static final double TALK_RANGE = 8.0;
    /** Looser radius to finish one mid-scene (the person can drift a few blocks). */
    private static final double DRIFT_RANGE = 12.0;
    /** Per person-pair cooldown before they exchange again (~15 minutes). */
    private static final int PERSON_COOLDOWN = 18_000;
    /** Ticks a scene reserves so the rest of the idle system stays quiet (~13 s). */
    private static final int SCENE_RESERVE = 260;
    /** Mood a chat restores to a sulking villager. */
    private static final int MOOD_LIFT = 3;
    /** Name and speech tint for villagers. */
    private static final int VILLAGER_TINT = 0x8C7A5C;

    /** Hearts rewarded when a bond deepens, by bond level. */
    private static final int HEARTS_FOR_KNOWN = 1;
    private static final int HEARTS_FOR_FRIEND = 2;

    private static final int BEAT_VILLAGER_MEET = 1; // meet — villager opens
    private static final int BEAT_COMPANION_REPLY = 2; // meet — companion replies
    private static final int BEAT_COMPANION_CHAT_REPLY = 3; // chat — companion answers the villager
    private static final int BEAT_VILLAGER_CHAT_REPLY = 4; // chat — villager closes the scene

    private static final List<Pending> PENDING = WorldClocks.clearOnStop(new ArrayList<>());
    private static final Map<String, Long> LAST_TALK = WorldClocks.track(new HashMap<>());

    /**
     * Only static members; not meant to be instantiated.
     */
    private VillageTalkEngine() {
    }

    /** One queued conversation beat. */
    private record Pending(UUID villagerId, UUID companionId, ResourceLocation companionProfile,
                           Audience audience, int beat, long fireAt) {
    }

    /** Opportunistically start a conversation; true when one was started. */
    public static boolean tryTalk(CompanionEntity companion, Audience audience, long now) {
        return talk(companion, audience, now, false);
    }

    /** Start a conversation now, bypassing the cooldown. True when one was started. */
    public static boolean forceTalk(CompanionEntity companion, Audience audience, long now) {
        return talk(companion, audience, now, true);
    }

    private static boolean talk(CompanionEntity companion, Audience audience, long now, boolean force) {
        if (!VillageTalkRegistry.hasWriting() || !McaCompat.present() || !canSpeak(companion)
            || !(companion.level() instanceof ServerLevel)) {
            return false;
        }
        Villager villager = Villagers.nearest(companion.level(), companion.position(), TALK_RANGE);
        VillagerStance stance = VillagerStance.read(villager);
        if (stance == null || !eligible(companion, villager, TALK_RANGE)) {
            return false;
        }
        if (!force && !offCooldown(companion, villager, now)) {
            return false;
        }

        ResourceLocation profile = ResourceLocation.parse(companion.getProfileId());
        VillagerBond bond = bondOf(companion, villager); // null = a stranger
        // Only a villager with an existing bond may open. A stranger always hears the companion
        // introduce themselves first.
        boolean villagerOpens = bond != null && companion.getRandom().nextBoolean();

        String line;
        int nextBeat;
        if (villagerOpens) {
            // Skip what you already know: a familiar villager only ever small-talks.
            line = villagerLine(villager, pool(bond, "chat"), companion.getRandom());
            nextBeat = BEAT_COMPANION_CHAT_REPLY;
        } else if (bond == null) {
            line = VillageTalkRegistry.companionLine(profile, "introduce", stance, companion.getRandom());
            nextBeat = BEAT_VILLAGER_MEET;
        } else {
            line = companionLine(profile, pool(bond, "chat"), stance, companion.getRandom());
            nextBeat = BEAT_VILLAGER_CHAT_REPLY;
        }
        // No writing for the chosen pool means no scene. The cooldown below is not set, so another
        // attempt can follow straight away.
        if (line == null) {
            return false;
        }
        line = resolve(line, companion, villager);

        if (villagerOpens) {
            face(villager, companion);
            say(villager, audience, line, now);
        } else {
            face(companion, villager);
            PartyBanterEngine.sayNow(audience, profile, line, now);
        }
        PartyBanterEngine.reserveUntil(audience.clock(), now + SCENE_RESERVE);

        // The whole scene shares one cooldown.
        LAST_TALK.put(key(companion, villager), now);
        // The next beat waits for the gap the spoken line needs, so it lands after this line
        // instead of on top of it.
        schedule(companion, villager, audience, nextBeat, now + PartyBanterEngine.beatGap(line));
        return true;
    }

    /** The friend pool once the villager is a friend, otherwise the base pool. */
    private static String pool(VillagerBond bond, String base) {
        // A missing bond always selects the base pool.
        return (bond != null && bond.isFriend()) ? "friend_" + base : base;
    }

    /** A companion line, falling back from a friend pool to its base pool. */
    private static String companionLine(ResourceLocation profile, String pool, VillagerStance stance,
                                        RandomSource random) {
        String line = VillageTalkRegistry.companionLine(profile, pool, stance, random);
        // An empty friend_ pool falls back to its base pool, for example friend_chat to chat.
        return line == null && pool.startsWith("friend_")
            ? VillageTalkRegistry.companionLine(profile, pool.substring("friend_".length()), stance, random) : line;
    }

    /** A villager line, falling back from a friend pool to its base pool. */
    private static String villagerLine(Villager villager, String pool, RandomSource random) {
        String personality = McaCompat.personality(villager);
        String line = VillageTalkRegistry.villagerLine(personality, pool, random);
        return line == null && pool.startsWith("friend_")
            ? VillageTalkRegistry.villagerLine(personality, pool.substring("friend_".length()), random) : line;
    }

    /** A little company lifts a sulking villager's spirits. */
    private static void cheer(Villager villager) {
        VillagerStance stance = VillagerStance.read(villager);
        if (stance == VillagerStance.PRICKLY || stance == VillagerStance.LOW) {
            McaCompat.cheerUp(villager, MOOD_LIFT);
        }
    }

    private static void schedule(CompanionEntity companion, Villager villager, Audience audience,
                                 int beat, long fireAt) {
        PENDING.add(new Pending(villager.getUUID(), companion.getUUID(),
            ResourceLocation.parse(companion.getProfileId()), audience, beat, fireAt));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) {
            return;
        }
        long now = event.getServer().overworld().getGameTime();
        List<Pending> due = null;
        // The loop walks backwards so remove(i) never shifts entries not yet visited. Due beats
        // are played only after the loop, because play() may schedule() new entries into PENDING.
        // Due beats therefore run in reverse queue order.
        for (int i = PENDING.size() - 1; i >= 0; i--) {
            if (now >= PENDING.get(i).fireAt) {
                if (due == null) {
                    due = new ArrayList<>();
                }
                due.add(PENDING.remove(i));
            }
        }
        if (due == null) {
            return;
        }
        for (Pending pending : due) {
            play(pending, now);
        }
    }

    private static void play(Pending pending, long now) {
        ServerLevel level = pending.audience().level();
        if (level == null) {
            return;
        }
        Entity villagerEntity = level.getEntity(pending.villagerId());
        Entity companionEntity = level.getEntity(pending.companionId());
        // Each beat checks both parties again, using the looser DRIFT_RANGE. If any check fails,
        // no further beat is queued and the scene ends silently. The cooldown set when the scene
        // started stays in place.
        if (!(villagerEntity instanceof Villager villager)
            || !(companionEntity instanceof CompanionEntity companion)
            || !canSpeak(companion) || !eligible(companion, villager, DRIFT_RANGE)) {
            return;
        }
        VillagerStance stance = VillagerStance.read(villager);
        if (stance == null) {
            return; // no readable stance — the scene ends silently
        }
        // The bond is read fresh on every beat, so the pool reflects any change made earlier in
        // the scene.
        VillagerBond bond = bondOf(companion, villager);
        switch (pending.beat) {
            case BEAT_VILLAGER_MEET -> {
                String line = VillageTalkRegistry.villagerLine(McaCompat.personality(villager),
                    "meet", companion.getRandom());
                if (line == null) {
                    return;
                }
                line = resolve(line, companion, villager);
                face(villager, companion);
                say(villager, pending.audience(), line, now);
                // The meeting is recorded only at this beat. A scene that breaks off earlier
                // leaves the villager a stranger.
                progress(companion).meetVillager(pending.companionProfile(), villager.getUUID(),
                    Villagers.name(villager), McaCompat.villageName(companion), now);
                schedule(companion, villager, pending.audience(), BEAT_COMPANION_REPLY,
                    now + PartyBanterEngine.beatGap(line));
            }
            // The meet path ends here without calling closed(), so a first meeting neither deepens
            // the bond nor rewards hearts.
            case BEAT_COMPANION_REPLY -> {
                String line = VillageTalkRegistry.companionLine(pending.companionProfile(),
                    "meet_reply", stance, companion.getRandom());
                if (line == null) {
                    return;
                }
                face(companion, villager);
                PartyBanterEngine.sayNow(pending.audience(), pending.companionProfile(),
                    resolve(line, companion, villager), now);
                cheer(villager);
            }
            case BEAT_COMPANION_CHAT_REPLY -> {
                String line = companionLine(pending.companionProfile(), pool(bond, "chat_reply"),
                    stance, companion.getRandom());
                if (line == null) {
                    return;
                }
                face(companion, villager);
                PartyBanterEngine.sayNow(pending.audience(), pending.companionProfile(),
                    resolve(line, companion, villager), now);
                closed(companion, villager, pending.audience(), now);
            }
            case BEAT_VILLAGER_CHAT_REPLY -> {
                String line = villagerLine(villager, pool(bond, "chat_reply"), companion.getRandom());
                if (line == null) {
                    return;
                }
                face(villager, companion);
                say(villager, pending.audience(), resolve(line, companion, villager), now);
                closed(companion, villager, pending.audience(), now);
            }
            // An unknown beat value is dropped without queuing anything.
            default -> {
            }
        }
    }

    /** A chat ends warm: both sides remember, the villager brightens. */
    private static void closed(CompanionEntity companion, Villager villager, Audience audience, long now) {
        ResourceLocation profile = ResourceLocation.parse(companion.getProfileId());
        // Hearts are given only when the bond level actually rose and the owner is a server
        // player.
        boolean rose = progress(companion).deepenVillagerBond(profile, villager.getUUID(), now);
        cheer(villager);
        if (rose && audience.owner() instanceof ServerPlayer player) {
            // A villager you keep talking to comes to like you back — the reward is hearts.
            VillagerBond bond = bondOf(companion, villager);
            McaCompat.rewardHearts(villager, player,
                bond != null && bond.isFriend() ? HEARTS_FOR_FRIEND : HEARTS_FOR_KNOWN);
        }
    }

    /** Speak a villager's line above their head and to the audience. */
    private static void say(Villager villager, Audience audience, String line, long now) {
        EntitySpeechPayload.speak(villager, line, VILLAGER_TINT);
        audience.deliver(styled(villager, line), now);
        PartyBanterEngine.markChatter(audience.clock(), now);
    }

    /** {@code Name: text} — the villager's name in the villager tint, like a chat message. */
    private static Component styled(Villager villager, String text) {
        int tint = VILLAGER_TINT;
        return Component.empty()
            .append(Component.literal(Villagers.name(villager)).withStyle(Style.EMPTY
                .withColor(TextColor.fromRgb(tint)).withItalic(true)))
            .append(Component.literal(": " + text).withStyle(ChatFormatting.GRAY));
    }

    private static boolean canSpeak(CompanionEntity companion) {
        return companion != null && companion.isAlive() && !companion.isRemoved()
            && !companion.isDowned() && !companion.isSleeping() && !companion.isCasting()
            && companion.getTarget() == null;
    }

    private static boolean eligible(CompanionEntity companion, Villager villager, double range) {
        if (villager == null || !villager.isAlive() || villager.isRemoved() || villager.isSleeping()) {
            return false;
        }
        // MCA kids are a different conversation — and not this engine's to have.
        if (McaCompat.isChild(villager)) {
            return false;
        }
        // NPCs in a scrap aren't making small talk.
        if (villager.getTarget() != null || villager.getLastHurtByMob() != null) {
            return false;
        }
        // This compares squared distances, so a range of 8 is checked against 64.
        if (villager.distanceToSqr(companion) > range * range) {
            return false;
        }
        return companion.hasLineOfSight(villager);
    }

    private static String key(CompanionEntity companion, Villager villager) {
        return companion.getProfileId() + "#" + villager.getUUID();
    }

    private static VillagerBond bondOf(CompanionEntity companion, Villager villager) {
        return progress(companion).villagerBond(
            ResourceLocation.parse(companion.getProfileId()), villager.getUUID());
    }

    private static CompanionProgress progress(CompanionEntity companion) {
        // The cast relies on the callers: talk() checks for a ServerLevel, and play() finds both
        // entities through a ServerLevel.
        return CompanionProgress.get((ServerLevel) companion.level());
    }

    private static boolean offCooldown(CompanionEntity companion, Villager villager, long now) {
        return WorldClocks.elapsed(LAST_TALK.get(key(companion, villager)), now, PERSON_COOLDOWN);
    }

    /** Forget every cooldown and drop every queued beat. */
    public static void forgetEveryone() {
        LAST_TALK.clear();
        PENDING.clear();
    }

    private static String resolve(String line, CompanionEntity companion, Villager villager) {
        String out = line
            .replace("{self}", CompanionNames.familiar(ResourceLocation.parse(companion.getProfileId())))
            .replace("{villager}", Villagers.name(villager));
        // The village name is looked up only when the placeholder is present. A null name becomes
        // "this place".
        if (out.contains("{village}")) {
            String village = McaCompat.villageName(companion);
            out = out.replace("{village}", village == null ? "this place" : village);
        }
        return out;
    }

    private static void face(Mob speaker, Entity at) {
        speaker.getLookControl().setLookAt(at, 30.0f, 30.0f);
    }
}
