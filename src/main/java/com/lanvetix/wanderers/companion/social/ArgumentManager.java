/*
 * Tracks quarrels between a player's companions in a static map from owner UUID to that owner's
 * active arguments. register adds a pair or flares up an existing one, and each server tick drops
 * arguments whose expiry has passed. askPeacemaker ends an argument on a random roll by a nearby
 * peacemaker, and on a failed roll it only flags the argument. playerMediate ends it at an
 * affinity cost. Each change is mirrored onto the companions through setArgument and
 * clearArgument, but only for companions found within RANGE of the owner.
 */
package com.lanvetix.wanderers.companion.social;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.Emotion;
import com.lanvetix.wanderers.companion.Moodlet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Owns active arguments: registers them, expires them, lets a player ask a Peacemaker
 * to mediate, or lets the player mediate themselves.
 */
@EventBusSubscriber(modid = "wanderers")
public final class ArgumentManager {

    /**
     * The owner's bounding box is inflated by this many blocks to find present companions, so
     * companions farther away are never marked, cleared, chosen as mediator or given affinity.
     */
    private static final double RANGE = 24.0;
    /**
     * Game ticks an argument lives after its latest registration; every flare-up restarts the
     * count (4800 ticks is four minutes at 20 ticks per second).
     */
    private static final int DURATION = 4800;
    private static final int MAX_INTENSITY = 3;
    private static final int PLAYER_MEDIATE_COST = 2;    // affinity lost with each feuder
    /**
     * Relation gain between the two feuders when the player mediates; it is recorded even if the
     * second feuder is out of range.
     */
    private static final int PLAYER_MEDIATE_BUMP = 5;
    /**
     * Relation gain on a successful asked mediation, either passed to the truce check or added
     * straight to the store.
     */
    private static final int ASK_SUCCESS_BUMP = 2;
    /**
     * For example, a base chance of 0.70 becomes 0.80, and a base of 0.90 would be capped at 0.95.
     */
    private static final double ASK_BONUS = 0.10;        // flat bonus to the mediation chance when asked

    /**
     * One quarrel between two profile ids, stored with first ordered before second by string, so a
     * pair has a single entry however it was reported; intensity starts at 1 and peacemakerFailed
     * is copied into both companions' marks.
     */
    private static final class Argument {
        final ResourceLocation first;
        final ResourceLocation second;
        int intensity;
        long expiry;
        boolean peacemakerFailed;

        Argument(ResourceLocation first, ResourceLocation second, long expiry) {
            this.first = first; this.second = second; this.intensity = 1; this.expiry = expiry;
        }

        boolean matches(ResourceLocation x, ResourceLocation y) {
            return (first.equals(x) && second.equals(y)) || (first.equals(y) && second.equals(x));
        }

        boolean involves(ResourceLocation id) {
            return first.equals(id) || second.equals(id);
        }

        /**
         * Returns first for any id that is not second, so callers pass an id already matched by
         * involves.
         */
        ResourceLocation other(ResourceLocation id) {
            return first.equals(id) ? second : first;
        }
    }

    /** Active arguments keyed by the owning player. */
    private static final Map<UUID, List<Argument>> ACTIVE = new HashMap<>();

    private ArgumentManager() {}

    /**
     * Starts a marked argument between two companions for their owner. An argument
     * that is already running only flares up instead.
     */
    public static void forceArgument(ServerLevel server, CompanionEntity a, CompanionEntity b) {
        register(server, a, b);
    }

    static void register(ServerLevel server, CompanionEntity x, CompanionEntity y) {
        // The owner is taken from x alone; unowned companions or non-player owners register
        // nothing.
        if (!(x.getOwner() instanceof Player owner)) return;
        ResourceLocation xId = pid(x);
        ResourceLocation yId = pid(y);
        // Sorting makes (b, a) and (a, b) the same key: a pair reported as "wanderers:b",
        // "wanderers:a" is stored as first "wanderers:a", second "wanderers:b".
        ResourceLocation a = lower(xId, yId);
        ResourceLocation b = higher(xId, yId);
        long expiry = server.getGameTime() + DURATION;

        List<Argument> list = ACTIVE.computeIfAbsent(owner.getUUID(), k -> new ArrayList<>());
        for (Argument arg : list) {
            if (arg.matches(a, b)) {
                // Each repeat adds one up to the cap: 1, 2, 3, then stays at 3.
                arg.intensity = Math.min(MAX_INTENSITY, arg.intensity + 1);
                arg.expiry = expiry;
                // Re-marking keeps any earlier failed-peacemaker flag, so a flare-up does not hide
                // that mediation was already tried.
                mark(x, yId, arg.peacemakerFailed);
                mark(y, xId, arg.peacemakerFailed);
                return;
            }
        }
        list.add(new Argument(a, b, expiry));
        mark(x, yId, false);
        mark(y, xId, false);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        // Every argument is timed against overworld game time, whatever level registered it.
        long now = event.getServer().overworld().getGameTime();
        for (var entry : ACTIVE.entrySet()) {
            Iterator<Argument> it = entry.getValue().iterator();
            // An offline owner yields null; the argument is still removed, but no companion marks
            // are cleared.
            ServerPlayer owner = event.getServer().getPlayerList().getPlayer(entry.getKey());
            while (it.hasNext()) {
                Argument arg = it.next();
                if (now < arg.expiry) continue;
                // expired: drop it and clear the marks on any present companions
                it.remove();
                if (owner != null && owner.level() instanceof ServerLevel level) {
                    clearMarks(level, owner, arg.first, arg.second);
                }
            }
        }
    }

    /**
     * The owner asks a Peacemaker present to mediate the argument involving {@code who}.
     */
    public static void askPeacemaker(ServerLevel server, ServerPlayer owner, CompanionEntity who) {
        // Only the first argument involving who is handled; with none, the call returns without
        // any message.
        Argument arg = find(owner.getUUID(), pid(who));
        if (arg == null) return;
        ResourceLocation whoId = pid(who);
        ResourceLocation otherId = arg.other(whoId);

        // The two feuders are excluded, so neither can mediate its own quarrel.
        CompanionEntity mediator = findMediator(server, owner, whoId, otherId);
        if (mediator == null) {
            owner.displayClientMessage(Component.literal("There's no peacemaker here to step in.")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
            return;
        }

        CompanionProgress store = CompanionProgress.get(server);
        ResourceLocation mid = pid(mediator);
        long now = server.getGameTime();
        // The cap keeps success below certain: a base of 0.90 plus 0.10 gives 1.0, cut to 0.95,
        // and nextFloat is below 0.95 about 95% of the time.
        double chance = Math.min(0.95,
                PartyBanterEngine.mediationChance(store, mediator, whoId, otherId) + ASK_BONUS);

        if (mediator.getRandom().nextFloat() < chance) {
            speak(owner, mid, PartyBanterEngine.subMediate(PeacemakerRegistry.line(mid, "intervene",
                    mediator.getRandom()), mid, whoId, otherId, owner), now);
            // The other feuder may be out of range; then no truce scene is possible and the
            // relation is bumped directly instead.
            CompanionEntity otherEnt = findCompanion(server, owner, otherId);
            // The closing line is scheduled 54 ticks after the intervention line.
            long closerAt = now + 54L;
            if (otherEnt != null) {
                Audience audience = Audience.party(owner);
                if (!PartyBanterEngine.applyPeaceBumpAndMaybeTruce(server, audience, who,
                        otherEnt, ASK_SUCCESS_BUMP, closerAt)) {
                    PartyBanterEngine.scheduleYieldCloser(audience, who, otherEnt, false,
                            who.getRandom(), closerAt);
                }
            } else {
                store.addRelation(whoId, otherId, ASK_SUCCESS_BUMP);
            }
            // Clearing removes the argument and the marks before the mediator's moodlet is added.
            clear(server, owner, arg);
            mediator.addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 3, 8, "Kept the peace"));
        } else {
            speak(owner, mid, PartyBanterEngine.subMediate(PeacemakerRegistry.line(mid,
                    "intervene_fail", mediator.getRandom()), mid, whoId, otherId, owner), now);
            mediator.addMoodlet(Moodlet.ofMinutes(Emotion.SAD, 3, 8, "Failed to keep the peace"));
            // On failure the argument stays active with its old expiry; both companions are
            // re-marked so they carry the failed flag.
            arg.peacemakerFailed = true;
            reMark(server, owner, arg);
        }
    }

    /** The player mediates themselves: resolves the argument, costs a bit with both. */
    public static void playerMediate(ServerLevel server, ServerPlayer owner, CompanionEntity who) {
        Argument arg = find(owner.getUUID(), pid(who));
        if (arg == null) return;
        ResourceLocation whoId = pid(who);
        ResourceLocation otherId = arg.other(whoId);

        CompanionProgress store = CompanionProgress.get(server);
        // Unlike the asked path, this always resolves; an absent second feuder still gains
        // relation but loses no affinity and gets no moodlet.
        store.addRelation(whoId, otherId, PLAYER_MEDIATE_BUMP);
        who.addAffinity(-PLAYER_MEDIATE_COST);
        who.addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 3, 10, "You made peace"));
        CompanionEntity other = findCompanion(server, owner, otherId);
        if (other != null) {
            other.addAffinity(-PLAYER_MEDIATE_COST);
            other.addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 3, 10, "You made peace"));
        }

        owner.displayClientMessage(Component.literal("You talk " + CompanionNames.familiar(whoId)
                + " and " + CompanionNames.familiar(otherId) + " down. Peace holds, for now.")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
        clear(server, owner, arg);
    }

    // --- helpers ------------------------------------------------------------

    /** The main Peacemaker if present, else any other present peacemaker. */
    private static CompanionEntity findMediator(ServerLevel server, ServerPlayer owner,
                                                ResourceLocation aId, ResourceLocation bId) {
        ResourceLocation mainId = CompanionProgress.get(server).getMainPeacemaker(owner.getUUID());
        CompanionEntity fallback = null;
        // The main peacemaker wins wherever it appears in the scan; otherwise the first other
        // peacemaker found is returned, or null if none.
        for (CompanionEntity c : present(owner)) {
            ResourceLocation id = pid(c);
            if (id.equals(aId) || id.equals(bId) || !isPeacemaker(c)) continue;
            if (id.equals(mainId)) return c;
            if (fallback == null) fallback = c;
        }
        return fallback;
    }

    /**
     * Returns null when the owner has no list or no argument involves id.
     */
    private static Argument find(UUID owner, ResourceLocation id) {
        List<Argument> list = ACTIVE.get(owner);
        if (list == null) return null;
        for (Argument arg : list) if (arg.involves(id)) return arg;
        return null;
    }

    /**
     * Removal is by identity, since Argument does not override equals.
     */
    private static void clear(ServerLevel server, ServerPlayer owner, Argument arg) {
        List<Argument> list = ACTIVE.get(owner.getUUID());
        if (list != null) list.remove(arg);
        clearMarks(server, owner, arg.first, arg.second);
    }

    private static void clearMarks(ServerLevel level, ServerPlayer owner, ResourceLocation a, ResourceLocation b) {
        CompanionEntity ca = findCompanion(level, owner, a);
        if (ca != null) ca.clearArgument();
        CompanionEntity cb = findCompanion(level, owner, b);
        if (cb != null) cb.clearArgument();
    }

    private static void mark(CompanionEntity c, ResourceLocation other, boolean peacemakerTried) {
        c.setArgument(other, peacemakerTried);
    }

    /**
     * Unlike clearMarks, this rewrites each present companion's mark with the argument's current
     * failed flag.
     */
    private static void reMark(ServerLevel level, ServerPlayer owner, Argument arg) {
        CompanionEntity ca = findCompanion(level, owner, arg.first);
        if (ca != null) ca.setArgument(arg.second, arg.peacemakerFailed);
        CompanionEntity cb = findCompanion(level, owner, arg.second);
        if (cb != null) cb.setArgument(arg.first, arg.peacemakerFailed);
    }

    private static void speak(ServerPlayer owner, ResourceLocation speaker, String line, long now) {
        PartyBanterEngine.sayNow(Audience.party(owner), speaker, line, now);
    }

    /**
     * Each call scans the world anew, so findCompanion repeats the entity search for every lookup.
     */
    private static List<CompanionEntity> present(ServerPlayer owner) {
        return owner.level().getEntitiesOfClass(CompanionEntity.class,
                owner.getBoundingBox().inflate(RANGE),
                c -> c.isRecruited() && owner.equals(c.getOwner()));
    }

    private static CompanionEntity findCompanion(ServerLevel level, ServerPlayer owner, ResourceLocation id) {
        for (CompanionEntity c : present(owner)) {
            if (pid(c).equals(id)) {
                return c;
            }
        }
        return null;
    }

    private static boolean isPeacemaker(CompanionEntity c) {
        return CompanionClassification.of(pid(c)).has(SocialTrait.PEACEMAKER);
    }

    /**
     * When both strings are equal, lower returns x and higher returns y, which are then the same
     * id.
     */
    private static ResourceLocation lower(ResourceLocation x, ResourceLocation y) {
        return x.toString().compareTo(y.toString()) <= 0 ? x : y;
    }

    private static ResourceLocation higher(ResourceLocation x, ResourceLocation y) {
        return x.toString().compareTo(y.toString()) <= 0 ? y : x;
    }

    /**
     * The profile id is parsed on every call; a malformed id makes ResourceLocation.parse throw.
     */
    private static ResourceLocation pid(CompanionEntity c) {
        return ResourceLocation.parse(c.getProfileId());
    }
}
