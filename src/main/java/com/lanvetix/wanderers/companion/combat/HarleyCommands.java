/*
 * Builds the /harley command tree, where each verb is a literal that passes a small action to one
 * shared runner. The runner asks the supplied function for the companion nearest the command
 * source and stops with a failure message unless that companion is Harley. It then looks for the
 * nearest eligible foe and, for verbs that need one, fails if there is none or makes that foe her
 * target first. Whatever text the action returns is echoed back prefixed with "[harley]".
 */
package com.lanvetix.wanderers.companion.combat;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.Comparator;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * {@code /harley …} — force her unique things one at a time. Each verb acts on
 * the nearest Harley; verbs that need a foe pick the nearest living non-player,
 * non-companion within 12 blocks and make it her target.
 */
public final class HarleyCommands {
    private HarleyCommands() {}

    /**
     * The nearest function may return null; the runner turns that into the "No Harley nearby"
     * failure, so callers need not guard it.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build(
            Function<CommandSourceStack, CompanionEntity> nearest) {
        return Commands.literal("harley")
            .then(Commands.literal("status").executes(ctx -> with(ctx, nearest, false, (c, f) ->
                HarleyKit.describe(c)
                    + " evades=" + c.traversal().evadeCharges()
                    + " energy=" + String.format("%.0f%%", c.ultimateEnergy().fraction() * 100f))))
            .then(Commands.literal("ready").executes(ctx -> with(ctx, nearest, false, (c, f) -> {
                HarleyKit.devReady(c);
                return "Gadgets ready, bar full.";
            })))
            .then(Commands.literal("gas").executes(ctx -> with(ctx, nearest, true, (c, f) ->
                HarleyKit.castGas(c, f) ? "Laughing Gas!" : "Can't: cooling down or busy.")))
            .then(Commands.literal("jack").executes(ctx -> with(ctx, nearest, false, (c, f) ->
                HarleyKit.castJack(c) ? "Jack-in-the-Box!" : "Can't: cooling down or busy.")))
            .then(Commands.literal("drop").executes(ctx -> with(ctx, nearest, true, (c, f) ->
                HarleyKit.dropAttack(c, f) ? "Drop attack!" : "Can't: no clear leap down onto him.")))
            .then(Commands.literal("snare").executes(ctx -> with(ctx, nearest, true, (c, f) ->
                HarleyKit.castSnare(c, f) ? "Snare Trap!" : "Can't: cooling down or busy.")))
            .then(Commands.literal("mayhem").executes(ctx -> with(ctx, nearest, false, (c, f) -> {
                c.ultimateEnergy().fill(); // forcing the ult forces the meter with it
                return HarleyKit.castMayhem(c) ? "Mayhem!" : "Can't: already in Mayhem or busy.";
            })))
            .then(Commands.literal("strike").executes(ctx -> with(ctx, nearest, true, (c, f) ->
                HarleyKit.strike(c, f) ? "Strike." : "Can't: out of reach or mid-blow.")))
            // pairs: takes a clip name and plays it on the nearest other living
            // wanderer within 6 blocks
            .then(Commands.literal("pair").then(Commands.argument("clip", StringArgumentType.word())
                .executes(ctx -> {
                    // The clip name is read before the runner is entered, so the lambda below
                    // captures a plain string rather than re-reading the context.
                    String clip = StringArgumentType.getString(ctx, "clip");
                    return with(ctx, nearest, false, (c, f) -> {
                        // inflate(6) grows the box by 6 on every side, so the search is a cube,
                        // not a sphere; of the living companions in it other than Harley, the one
                        // with the smallest squared distance wins.
                        var v = c.level().getEntitiesOfClass(CompanionEntity.class,
                                c.getBoundingBox().inflate(6), e -> e != c && e.isAlive())
                            .stream().min(Comparator.comparingDouble(c::distanceToSqr)).orElse(null);
                        if (v == null) return "No wanderer within 6 blocks.";
                        return HarleyKit.devPair(c, v, clip)
                            ? clip + " on " + v.getProfileId() : "Can't: " + clip;
                    });
                })))
            .then(Commands.literal("gag").then(Commands.argument("n", IntegerArgumentType.integer(1, 5))
                .executes(ctx -> with(ctx, nearest, true, (c, f) -> {
                    // The argument type limits n to 1..5, and f cannot be null here because this
                    // verb requires a foe.
                    HarleyKit.gag(f, IntegerArgumentType.getInteger(ctx, "n"));
                    return f.getName().getString() + " gags=" + HarleyKit.gags(f);
                }))));
    }

    /**
     * Returns the reply text; foe is null when the verb does not need one and none was found.
     */
    private interface Act { String run(CompanionEntity c, LivingEntity foe); }

    /**
     * Returns 1 on success and 0 on any failure, as Brigadier's command result.
     */
    private static int with(CommandContext<CommandSourceStack> ctx,
            Function<CommandSourceStack, CompanionEntity> nearest,
            boolean needsFoe, Act act) {
        CompanionEntity c = nearest.apply(ctx.getSource());
        if (c == null || !HarleyKit.isHer(c)) {
            ctx.getSource().sendFailure(Component.literal("No Harley nearby."));
            return 0;
        }
        // The foe is searched for even for verbs that don't need one, so those actions still
        // receive the nearest foe when there is one. Self, her owner, players and companions are
        // excluded, within a cube grown by 12 blocks.
        var foe = c.level().getEntitiesOfClass(LivingEntity.class,
                c.getBoundingBox().inflate(12), e -> e.isAlive() && e != c && e != c.getOwner()
                    && !(e instanceof Player)
                    && !(e instanceof CompanionEntity))
            .stream().min(Comparator.comparingDouble(c::distanceToSqr)).orElse(null);
        if (needsFoe && foe == null) {
            ctx.getSource().sendFailure(Component.literal("No foe within 12 blocks."));
            return 0;
        }
        // Targeting happens before the action runs, so the action already sees the foe as her
        // target.
        if (needsFoe) c.setTarget(foe);
        String out = act.run(c, foe);
        // The false flag keeps the reply from being broadcast to other operators.
        ctx.getSource().sendSuccess(() -> Component.literal("[harley] " + out), false);
        return 1;
    }
}
