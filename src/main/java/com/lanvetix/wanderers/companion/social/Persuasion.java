/*
 * Resolves a player's d20-style attempt to win over an unrecruited companion whose last owner is
 * someone else, and applies the result. attempt checks that gate and a cooldown stored per
 * companion profile in CompanionProgress. It then builds a difficulty from affinity, the asker's
 * recorded failures, social traits and whether the real owner is nearby, and adds a modifier from
 * the held item and her mood. It rolls and hands off to succeed or fail. simulate runs the same
 * difficulty and modifier math with the owner treated as absent, skips the gate and cooldown,
 * writes nothing, and only prints the roll.
 */
package com.lanvetix.wanderers.companion.social;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.Emotion;
import com.lanvetix.wanderers.companion.Moodlet;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

public final class Persuasion {

    /**
     * Measured in game ticks against level game time: 20 * 60 = 1200 ticks, one minute at the
     * standard 20 ticks per second.
     */
    public static final int ATTEMPT_COOLDOWN = 20 * 60;

    private static final int BASE_DC = 10;
    /**
     * Affinity raises the difficulty by one for every 8 points, so affinity 40 adds 5.
     */
    private static final int AFFINITY_PER_DC = 8;
    private static final int OWNER_PRESENT_DC = 5;
    /**
     * Blocks; compared against squared distance, so the real limit is 576.
     */
    private static final double OWNER_PRESENT_RANGE = 24.0;

    /**
     * At affinity 50 or more a failed attempt is always reported to the owner. From 25 to 49 it is
     * reported only when she was shaken by intimidation or a critical failure.
     */
    private static final int TELLS_ALWAYS = 50;
    private static final int TELLS_IF_SHAKEN = 25;

    private Persuasion() {}

    /**
     * The label appears in brackets at the start of the printed roll line.
     */
    public enum Approach {
        APPEAL("Persuasion"),
        DECEIVE("Deception"),
        INTIMIDATE("Intimidation");
        public final String label;
        Approach(String label) { this.label = label; }
    }

    public enum Outcome {
        CRITICAL_SUCCESS, SUCCESS, FAILURE, CRITICAL_FAILURE;
        /**
         * Both success grades recruit; both failure grades run the refusal path.
         */
        public boolean won() { return this == CRITICAL_SUCCESS || this == SUCCESS; }
    }

    /**
     * Returns false for a recruited companion and for one with no recorded last owner. In either
     * case attempt and sendToOwner do nothing.
     */
    public static boolean isForeign(CompanionEntity companion, Player asker) {
        if (companion.isRecruited()) return false;
        UUID last = companion.getLastOwnerUUID();
        return last != null && !last.equals(asker.getUUID());
    }

    /**
     * The cooldown is keyed by the companion's profile, not by the asker, so one player's attempt
     * blocks every player for the next minute.
     */
    public static void attempt(ServerLevel level, ServerPlayer player, CompanionEntity companion, Approach approach) {
        if (!isForeign(companion, player)) return;

        ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
        CompanionProgress store = CompanionProgress.get(level);
        long now = level.getGameTime();

        // A negative gap means the stored time is ahead of the clock; treat that as no cooldown.
        long since = now - store.lastPersuadeTime(id);
        if (since >= 0 && since < ATTEMPT_COOLDOWN) {
            player.displayClientMessage(Component.literal("She is still shaken from the last time she was asked.")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            return;
        }
        // Stamped before the roll, so failed attempts start the cooldown as well.
        store.setLastPersuadeTime(id, now);

        UUID trueOwner = companion.getLastOwnerUUID();
        // The owner only counts if online, on this same level and within 24 blocks. If so, the
        // difficulty rises by 5. ownerOnline alone, regardless of distance, decides who hears
        // about the result later.
        ServerPlayer ownerOnline = trueOwner == null ? null
                : level.getServer().getPlayerList().getPlayer(trueOwner);
        boolean ownerPresent = ownerOnline != null
                && ownerOnline.level() == level
                && ownerOnline.distanceToSqr(companion) <= OWNER_PRESENT_RANGE * OWNER_PRESENT_RANGE;

        // Failures are counted per asker, and each counted failure adds 2 to the difficulty.
        int fails = store.persuasionFails(id, player.getUUID());
        int dc = difficulty(companion, id, approach, fails, ownerPresent);
        int modifier = modifier(player, companion, approach);

        // Natural 20 and natural 1 decide the outcome regardless of modifiers.
        int roll = level.getRandom().nextInt(20) + 1;
        // Example: roll 12, modifier +3, DC 14 gives 15 ≥ 14, so SUCCESS. Roll 1 with modifier +7
        // is still CRITICAL_FAILURE.
        Outcome outcome = roll == 20 ? Outcome.CRITICAL_SUCCESS
                : roll == 1 ? Outcome.CRITICAL_FAILURE
                : (roll + modifier >= dc ? Outcome.SUCCESS : Outcome.FAILURE);

        tellTheRoll(player, approach, roll, modifier, dc, outcome);

        String name = CompanionNames.familiar(id);

        if (outcome.won()) {
            succeed(level, player, companion, id, store, approach, name, ownerOnline);
        } else {
            fail(level, player, companion, id, store, approach, name, ownerOnline, outcome);
        }
    }

    /**
     * Draws from the level's random source like a real attempt does, but writes nothing to the
     * store or the companion.
     */
    public static void simulate(ServerLevel level, ServerPlayer player, CompanionEntity companion, Approach approach) {
        ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
        CompanionProgress store = CompanionProgress.get(level);
        int fails = store.persuasionFails(id, player.getUUID());
        int dc = difficulty(companion, id, approach, fails, false);
        int modifier = modifier(player, companion, approach);

        int roll = level.getRandom().nextInt(20) + 1;
        Outcome outcome = roll == 20 ? Outcome.CRITICAL_SUCCESS
                : roll == 1 ? Outcome.CRITICAL_FAILURE
                : (roll + modifier >= dc ? Outcome.SUCCESS : Outcome.FAILURE);

        player.displayClientMessage(Component.literal("(simulated — nothing was changed)")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), false);
        player.displayClientMessage(Component.literal(
                "affinity " + companion.getAffinity() + " · failed attempts " + fails
                        + " · her mood " + companion.getDominantEmotion().name())
                .withStyle(ChatFormatting.DARK_GRAY), false);
        tellTheRoll(player, approach, roll, modifier, dc, outcome);
    }

    private static void succeed(ServerLevel level, ServerPlayer player, CompanionEntity companion,
                                ResourceLocation id, CompanionProgress store, Approach approach,
                                String name, ServerPlayer ownerOnline) {
        // Her bed, home base and persuasion record are cleared before recruit is called.
        companion.setBed(level, null);
        companion.setHomeBaseId(0);
        store.clearPersuasion(id);

        // Computed before recruit, from her affinity toward the old owner. Integer division
        // applies and negatives floor at 0: 47 keeps 15. Intimidation keeps nothing.
        int kept = approach == Approach.INTIMIDATE ? 0 : Math.max(0, companion.getAffinity() / 3);
        companion.recruit(player);
        // If recruiting did not leave her recruited, affinity, moodlet, speech and messages are
        // all skipped.
        if (!companion.isRecruited()) return;
        companion.setAffinityTo(kept);

        switch (approach) {
            case APPEAL -> {
                companion.addMoodlet(Moodlet.ofMinutes(Emotion.TENSE, 4, 15, "A parting she chose"));
                companion.speak("...All right. I'll walk with you a while. Don't make me regret it.");
            }
            case DECEIVE -> {
                companion.addMoodlet(Moodlet.ofMinutes(Emotion.SAD, 6, 25, "Left behind, she was told"));
                companion.speak("If that's true... then there's nothing to keep me here. I'll come.");
            }
            case INTIMIDATE -> {
                companion.addMoodlet(Moodlet.ofMinutes(Emotion.ANGRY, 8, 30, "Made to come along"));
                companion.speak("...Fine. I'll walk. Don't mistake that for loyalty.");
            }
        }

        player.displayClientMessage(
                Component.literal(name + " travels with you now.").withStyle(ChatFormatting.GREEN), false);
        // The former owner is told whenever they are online, even when they are far away.
        if (ownerOnline != null) {
            ownerOnline.displayClientMessage(
                    Component.literal(name + " has gone with " + player.getName().getString() + ".")
                            .withStyle(ChatFormatting.RED), false);
        }
    }

    private static void fail(ServerLevel level, ServerPlayer player, CompanionEntity companion,
                             ResourceLocation id, CompanionProgress store, Approach approach,
                             String name, ServerPlayer ownerOnline, Outcome outcome) {
        // A critical failure counts double, so the next difficulty for this asker rises by 4
        // instead of 2.
        int weight = outcome == Outcome.CRITICAL_FAILURE ? 2 : 1;
        store.addPersuasionFail(id, player.getUUID(), weight);

        switch (approach) {
            case APPEAL -> {
                companion.addMoodlet(Moodlet.ofMinutes(Emotion.TENSE, 3, 10, "Asked to leave"));
                companion.speak(outcome == Outcome.CRITICAL_FAILURE
                        ? "No. And don't ask me again."
                        : "That's kind of you. But no — I've somewhere I belong.");
            }
            case DECEIVE -> {
                companion.addMoodlet(Moodlet.ofMinutes(Emotion.UNCOMFORTABLE, 5, 15, "A stranger's lie"));
                companion.speak(outcome == Outcome.CRITICAL_FAILURE
                        ? "That is a lie, and a poor one. I know exactly where I stand."
                        : "...No. I don't believe you.");
            }
            case INTIMIDATE -> {
                companion.addMoodlet(Moodlet.ofMinutes(Emotion.ANGRY, 7, 20, "Threatened by a stranger"));
                // A failed threat adds affinity. That raises later difficulty through
                // AFFINITY_PER_DC and is read by rememberToTell just below.
                companion.addAffinity(2);
                companion.speak(outcome == Outcome.CRITICAL_FAILURE
                        ? "Try it. I have stood beside worse than you."
                        : "You think that frightens me? Go. Now.");
            }
        }

        player.displayClientMessage(Component.literal(name + " refuses.").withStyle(ChatFormatting.GRAY), false);

        // Runs after the affinity change above, so an intimidation failure is judged with the
        // extra 2 points.
        rememberToTell(store, id, companion, player, approach, outcome);
    }

    private static void rememberToTell(CompanionProgress store, ResourceLocation id, CompanionEntity companion,
                                       ServerPlayer asker, Approach approach, Outcome outcome) {
        int affinity = companion.getAffinity();
        boolean shaken = approach == Approach.INTIMIDATE || outcome == Outcome.CRITICAL_FAILURE;
        if (affinity >= TELLS_ALWAYS || (affinity >= TELLS_IF_SHAKEN && shaken)) {
            // Stored as the asker's name and the approach's enum name joined by "|".
            store.setPendingTattle(id, asker.getName().getString() + "|" + approach.name());
        }
    }

    /**
     * Uses the same foreign check as attempt; the companion's own sendHomeToOwner does the rest.
     */
    public static void sendToOwner(ServerLevel level, ServerPlayer player, CompanionEntity companion) {
        if (!isForeign(companion, player)) return;
        companion.sendHomeToOwner(level, player);
    }

    private static int difficulty(CompanionEntity companion, ResourceLocation id, Approach approach,
                                  int fails, boolean ownerPresent) {
        // Negative affinity counts as 0. Example: affinity 40 and one counted failure give 10 + 5
        // + 2 = 17 before traits and owner.
        int dc = BASE_DC + Math.max(0, companion.getAffinity()) / AFFINITY_PER_DC + fails * 2;
        CompanionClassification who = CompanionClassification.of(id);
        switch (approach) {
            case APPEAL -> {
                // Each line applies its adjustment once even when several of its traits match.
                if (who.has(SocialTrait.DUTIFUL) || who.has(SocialTrait.DEVOTED) || who.has(SocialTrait.RETAINER)) dc += 3;
                if (who.has(SocialTrait.FREE_SPIRIT) || who.has(SocialTrait.MISCHIEVOUS)) dc -= 2;
            }
            case DECEIVE -> {
                if (who.has(SocialTrait.INSECURE)) dc -= 3;
                if (who.has(SocialTrait.LEADER) || who.has(SocialTrait.JUST) || who.has(SocialTrait.STOIC)) dc += 3;
            }
            case INTIMIDATE -> {
                if (who.has(SocialTrait.PRIDEFUL) || who.has(SocialTrait.NOBLE) || who.has(SocialTrait.PROTECTIVE)) dc += 4;
                if (who.has(SocialTrait.GENTLE) || who.has(SocialTrait.INSECURE)) dc -= 3;
            }
        }
        if (ownerPresent) dc += OWNER_PRESENT_DC;
        // The final difficulty never goes below 5.
        return Math.max(5, dc);
    }

    /**
     * Adds three independent parts: taste of the main-hand item (−1 to +3), dominant emotion (−2
     * to +2) and +2 for a sword, axe or trident when intimidating. The total ranges from −3 to +7.
     */
    private static int modifier(ServerPlayer player, CompanionEntity companion, Approach approach) {
        int modifier = 0;
        ItemStack held = player.getMainHandItem();

        switch (companion.tasteOf(held)) {
            case LOVED -> modifier += 3;
            case LIKED -> modifier += 1;
            case DISLIKED -> modifier -= 1;
            default -> {}
        }

        switch (companion.getDominantEmotion()) {
            case SAD, BORED, UNCOMFORTABLE -> modifier += 2;
            case ANGRY -> modifier += 1;
            case HAPPY, ENCHANTED -> modifier -= 2;
            default -> {}
        }

        if (approach == Approach.INTIMIDATE
                && (held.getItem() instanceof SwordItem || held.getItem() instanceof AxeItem
                    || held.getItem() instanceof TridentItem)) {
            modifier += 2;
        }

        return modifier;
    }

    private static void tellTheRoll(ServerPlayer player, Approach approach, int roll, int modifier,
                                    int dc, Outcome outcome) {
        // The sign is printed separately and the modifier as an absolute value, so −3 shows as "12
        // - 3 = 9".
        String sign = modifier >= 0 ? " + " : " - ";
        Component verdict = switch (outcome) {
            case CRITICAL_SUCCESS -> Component.literal("  CRITICAL SUCCESS").withStyle(ChatFormatting.GOLD);
            case SUCCESS -> Component.literal("  SUCCESS").withStyle(ChatFormatting.GREEN);
            case FAILURE -> Component.literal("  FAILURE").withStyle(ChatFormatting.RED);
            case CRITICAL_FAILURE -> Component.literal("  CRITICAL FAILURE").withStyle(ChatFormatting.DARK_RED);
        };
        player.displayClientMessage(
                Component.literal("[" + approach.label + "] ").withStyle(ChatFormatting.AQUA)
                        .append(Component.literal(roll + sign + Math.abs(modifier) + " = " + (roll + modifier))
                                .withStyle(ChatFormatting.WHITE))
                        .append(Component.literal("  vs DC " + dc).withStyle(ChatFormatting.GRAY))
                        .append(verdict),
                false);
    }
}
