/*
 * Builds a Brigadier command tree rooted at /hypostasis and registers it when the server posts its
 * command event, gated at permission level 2 for every branch. Two literal branches, blossom and
 * move, sit beside a catch-all word argument; Brigadier tries literals first, so those two words
 * never reach the clip branch. The boss branches share nearest() to find their target, and every
 * branch returns 1 on success and 0 on failure.
 */
package com.lanvetix.wanderers.boss.hypostasis;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** The test-bed commands: {@code /hypostasis move <move>}, {@code /hypostasis sleep},
 *  {@code /hypostasis second_wind}, {@code /hypostasis <clip>} and {@code /hypostasis blossom}
 *  (opens the nearest Trounce Blossom within 32 blocks). The boss commands target the nearest
 *  Hypostasis within 64 blocks. */
@EventBusSubscriber(modid = "wanderers")
public final class HypostasisCommands {
    private HypostasisCommands() {}

    @SubscribeEvent
    static void register(RegisterCommandsEvent event) {
        // The permission check is attached to the root, so it covers every subcommand built below.
        event.getDispatcher().register(build().requires(s -> s.hasPermission(2)));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("hypostasis")
                .then(Commands.literal("blossom").executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    // Throws a command error when the source is not a player, such as the server
                    // console, so blossom only runs for players.
                    ServerPlayer p = src.getPlayerOrException();
                    // Inflating the player's box by 32 gives a cube, not a sphere; the closest
                    // blossom by squared distance wins, and the empty case falls to null.
                    var bl = src.getLevel().getEntitiesOfClass(TrounceBlossom.class,
                                    p.getBoundingBox().inflate(32.0)).stream()
                            .min(Comparator.comparingDouble(e -> e.distanceToSqr(p)))
                            .orElse(null);
                    if (bl == null) {
                        src.sendFailure(Component
                                .literal("No Trounce Blossom within 32 blocks."));
                        return 0;
                    }
                    // Goes through the same interact path a right-click uses, so the XP, loot and
                    // opening all come from TrounceBlossom.interact; a blossom that is already
                    // open does nothing there.
                    bl.interact(p, InteractionHand.MAIN_HAND);
                    src.sendSuccess(() -> Component
                            .literal("Trounce Blossom opened."), false);
                    return 1;
                }))
                .then(Commands.literal("move")
                        .then(Commands.argument("move", StringArgumentType.word())
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    HypostasisEntity h = nearest(src);
                                    if (h == null) {
                                        src.sendFailure(Component
                                                .literal("No Hypostasis within 64 blocks."));
                                        return 0;
                                    }
                                    HypostasisEntity.Move m;
                                    try {
                                        // Upper-casing with Locale.ROOT makes the name
                                        // case-insensitive and independent of the server's locale,
                                        // so "dash" and "DASH" both match a constant named DASH;
                                        // an unknown name throws and lists the valid moves.
                                        m = HypostasisEntity.Move.valueOf(StringArgumentType
                                                .getString(ctx, "move").toUpperCase(Locale.ROOT));
                                    } catch (IllegalArgumentException ex) {
                                        src.sendFailure(Component
                                                .literal("Moves: " + Arrays.toString(
                                                        HypostasisEntity.Move.values())));
                                        return 0;
                                    }
                                    h.forceMove(m);
                                    src.sendSuccess(() -> Component
                                                    .literal("Hypostasis move: " + m), false);
                                    return 1;
                                })))
                .then(Commands.argument("clip", StringArgumentType.word())
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            String clip = StringArgumentType.getString(ctx, "clip");
                            HypostasisEntity h = nearest(src);
                            if (h == null) {
                                src.sendFailure(Component
                                        .literal("No Hypostasis within 64 blocks."));
                                return 0;
                            }
                            // Only sleep and second_wind are special words, matched
                            // case-insensitively; any other word is passed unchanged to playClip
                            // as a clip name.
                            if (clip.equalsIgnoreCase("sleep")) h.sleep();
                            else if (clip.equalsIgnoreCase("second_wind")) h.forceSecondWind();
                            else h.playClip(clip);
                            // The reply echoes the raw word and appends "(loop)" when
                            // HypostasisEntity.loops reports that clip as looping.
                            src.sendSuccess(() -> Component
                                    .literal("Hypostasis: " + clip
                                            + (HypostasisEntity.loops(clip) ? " (loop)" : "")), false);
                            return 1;
                        }));
    }

    private static HypostasisEntity nearest(CommandSourceStack src) {
        // The point box inflated by 64 is a 128-block cube centred on the source, so a boss near a
        // corner can be up to about 110.9 blocks away (64 × √3); the closest one by squared
        // distance is returned, or null when none is found.
        return src.getLevel().getEntitiesOfClass(HypostasisEntity.class,
                        new AABB(src.getPosition(), src.getPosition())
                                .inflate(64.0))
                .stream().min(Comparator.comparingDouble(
                        e -> e.distanceToSqr(src.getPosition()))).orElse(null);
    }
}
