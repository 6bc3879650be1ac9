package com.lanvetix.wanderers.companion.mercenary;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * D&D-style check: roll a d20, add modifiers, beat a DC.
 *
 * <p>Every modifier is an explicit {@link Term}, and every one is shown in chat beside the die.</p>
 */
public final class Roll {
    private Roll() {}

    /** One labelled, signed modifier. */
    public record Term(String label, int value) {}

    public enum Outcome {
        CRITICAL_SUCCESS, SUCCESS, FAILURE, CRITICAL_FAILURE;

        public boolean won() {
            return this == CRITICAL_SUCCESS || this == SUCCESS;
        }
    }

    public static int sum(List<Term> terms) {
        int s = 0;
        for (Term t : terms) s += t.value();
        return s;
    }

    /** Rolls, shows the working in chat, and reports what happened. Caller decides what it means. */
    public static Outcome roll(ServerLevel level, ServerPlayer player, String label, int dc, List<Term> modifiers) {
        // nextInt(20) + 1 gives 1 to 20 inclusive.
        return show(player, label, level.getRandom().nextInt(20) + 1, dc, modifiers);
    }

    /** Grades a given d20 result against the DC and prints the working in chat. */
    public static Outcome show(ServerPlayer player, String label, int roll, int dc,
                               List<Term> modifiers) {
        // An empty modifier list sums to 0.
        int modifier = sum(modifiers);
        // A natural 20 wins and a natural 1 loses whatever the DC and modifiers are. Only rolls 2
        // to 19 are compared with the DC.
        Outcome outcome = roll == 20 ? Outcome.CRITICAL_SUCCESS
                : roll == 1 ? Outcome.CRITICAL_FAILURE
                : roll + modifier >= dc ? Outcome.SUCCESS : Outcome.FAILURE;

        // Nat 20 / nat 1 are called out.
        Component verdict = switch (outcome) {
            case CRITICAL_SUCCESS -> Component.literal("  CRITICAL SUCCESS").withStyle(ChatFormatting.GOLD);
            case SUCCESS -> Component.literal("  SUCCESS").withStyle(ChatFormatting.GREEN);
            case FAILURE -> Component.literal("  FAILURE").withStyle(ChatFormatting.RED);
            case CRITICAL_FAILURE -> Component.literal("  CRITICAL FAILURE").withStyle(ChatFormatting.DARK_RED);
        };

        // The sign is split out so a negative total reads "12 - 3 = 9" and not "12 + -3".
        String sign = modifier >= 0 ? " + " : " - ";
        MutableComponent line = Component.literal("[" + label + "] ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal(roll + sign + Math.abs(modifier) + " = " + (roll + modifier))
                        .withStyle(ChatFormatting.WHITE))
                .append(Component.literal("  vs DC " + dc).withStyle(ChatFormatting.GRAY))
                .append(verdict);
        player.sendSystemMessage(line);

        // Each modifier on its own line.
        for (Term t : modifiers) {
            // A zero modifier prints as "+0".
            player.sendSystemMessage(Component.literal(
                    "   " + (t.value() >= 0 ? "+" : "") + t.value() + "  " + t.label()
            ).withStyle(ChatFormatting.DARK_GRAY));
        }
        return outcome;
    }
}
