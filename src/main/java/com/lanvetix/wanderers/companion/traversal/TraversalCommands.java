/*
 * Builds a "traverse" command tree whose subcommands each look up a companion through the supplied
 * function, invoke one traversal operation on it, and report a single line back to the command
 * source. Every executor goes through `with`, which resolves the companion, runs an action that
 * returns a message, and treats any message starting with "Can't" as a failure. The leap, ledge
 * and vault executors first resolve a target with TraversalSpots. The ledge and wall executors
 * pick the block face from where she stands relative to the block. On a refused leap or ledge,
 * `why` composes the reason from her position and state.
 */
package com.lanvetix.wanderers.companion.traversal;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Development hooks: {@code traverse ...} subcommands that drive the nearest
 * companion's traversal moves directly and report either one success line or
 * a refusal saying why.
 */
public final class TraversalCommands {

    /**
     * Static-only holder; no instances are ever made.
     */
    private TraversalCommands() {}

    /**
     * The lookup is not called while building the tree; `with` applies it on each execution, so it
     * may return null whenever no companion is in reach.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build(
            Function<CommandSourceStack, CompanionEntity> nearest) {
        return Commands.literal("traverse")
                // Lend her the moves, or take them back.
                .then(Commands.literal("on").executes(ctx -> force(ctx, nearest, true)))
                .then(Commands.literal("off").executes(ctx -> force(ctx, nearest, false)))
                .then(Commands.literal("stop").executes(ctx -> with(ctx, nearest, c -> {
                    // Cancelling has no refusal case, so "stop" always reports success once a
                    // companion is found.
                    c.traversal().cancel();
                    return "Stopped.";
                })))
                .then(Commands.literal("status").executes(ctx -> with(ctx, nearest, c ->
                        "pose=" + c.traversal().pose() + "@" + c.traversal().poseTicks()
                                + " charges=" + c.traversal().evadeCharges()
                                + " enabled=" + c.traversal().enabled()
                                + " sinceMove=" + c.traversal().sinceMove()
                                + " at " + fmt(c.position())
                                + " ground=" + c.onGround()
                                + " mode=" + c.getCommandMode())))
                .then(Commands.literal("pounce")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> leap(ctx, nearest, Traversal.End.STAND))))
                .then(Commands.literal("perch")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> leap(ctx, nearest, Traversal.End.PERCH))))
                // Leap to the named block's lip: hang and stay, or climb over
                // (or shimmy to where there is room).
                .then(Commands.literal("ledge")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> ledge(ctx, nearest, false))))
                .then(Commands.literal("hang")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> ledge(ctx, nearest, true))))
                // Hand over hand along the lip she hangs from, in blocks.
                .then(Commands.literal("shimmy")
                        .then(Commands.argument("blocks", IntegerArgumentType.integer(-16, 16))
                                .executes(ctx -> with(ctx, nearest, c ->
                                        c.traversal().shimmy(IntegerArgumentType.getInteger(ctx, "blocks"), false)
                                                ? "Shimmying." : "Can't: not hanging, or the lip ends there."))))
                .then(Commands.literal("climb")
                        .executes(ctx -> with(ctx, nearest, c ->
                                c.traversal().climbNow()
                                        ? "Climbing." : "Can't: not hanging where there is room on top.")))
                .then(Commands.literal("letgo")
                        .executes(ctx -> with(ctx, nearest, c -> {
                            // Like "stop", this always reports success; the outcome of letGo is
                            // not checked.
                            c.traversal().letGo();
                            return "Let go.";
                        })))
                // Walk the line she stands on toward the named block.
                .then(Commands.literal("line")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> with(ctx, nearest, c -> {
                                    // The target is the block's centre, e.g. block (10, 64, -3)
                                    // becomes (10.5, 64.5, -2.5).
                                    BlockPos p = BlockPosArgument.getBlockPos(ctx, "pos");
                                    return c.traversal().walkLine(Vec3.atCenterOf(p))
                                            ? "Walking the line." : "Can't: not on a line that runs that way.";
                                }))))
                // Vault over the obstacle between her and a landing on the named block.
                .then(Commands.literal("vault")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> vault(ctx, nearest))))
                // On the ceiling: up onto it, crawl along it, drop off it.
                .then(Commands.literal("ceiling")
                        .executes(ctx -> with(ctx, nearest, c ->
                                c.traversal().toCeiling()
                                        ? "Up onto the ceiling." : "Can't: no ceiling 2.2-4.6 over her, or she isn't on the ground.")))
                .then(Commands.literal("crawl")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> with(ctx, nearest, c ->
                                        c.traversal().crawlTo(Vec3.atCenterOf(BlockPosArgument.getBlockPos(ctx, "pos")))
                                                ? "Crawling." : "Can't: not on a ceiling."))))
                .then(Commands.literal("ceilingdrop")
                        .executes(ctx -> with(ctx, nearest, c ->
                                c.traversal().dropFromCeiling()
                                        ? "Letting go." : "Can't: not on a ceiling.")))
                // Cling to the face of the named block that looks toward her;
                // 'wallclimb' then goes on over the top.
                .then(Commands.literal("wall")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> wall(ctx, nearest, false))))
                .then(Commands.literal("wallclimb")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> wall(ctx, nearest, true))))
                // Slide along the wall she clings to, a signed number of blocks.
                .then(Commands.literal("wallmove")
                        .then(Commands.argument("blocks", DoubleArgumentType.doubleArg(-16, 16))
                                .executes(ctx -> with(ctx, nearest, c ->
                                        c.traversal().wallMove(DoubleArgumentType.getDouble(ctx, "blocks"))
                                                ? "Moving along the wall." : "Can't: not clinging to a wall."))))
                .then(Commands.literal("wallup")
                        .executes(ctx -> with(ctx, nearest, c ->
                                c.traversal().wallClimb()
                                        ? "Over the top." : "Can't: no reachable top with room.")))
                // Drop off the edge in the given direction to hang from it, then let go.
                .then(Commands.literal("drop")
                        .then(Commands.argument("dir", StringArgumentType.word())
                                .executes(ctx -> drop(ctx, nearest, true))
                                // 'drop X hold': stay hanging instead of letting go.
                                .then(Commands.literal("hold")
                                        .executes(ctx -> drop(ctx, nearest, false)))));
    }

    /**
     * The returned message must not be null, since `with` calls startsWith on it; a refusal is
     * signalled only by beginning the text with "Can't".
     */
    private interface Action { String run(CompanionEntity companion); }

    /**
     * Shared executor body: resolve the companion, run the action, then route the message to
     * success or failure output and return the Brigadier result.
     */
    private static int with(CommandContext<CommandSourceStack> ctx,
                            Function<CommandSourceStack, CompanionEntity> nearest, Action action) {
        CompanionEntity c = nearest.apply(ctx.getSource());
        if (c == null) {
            ctx.getSource().sendFailure(Component.literal("No companion nearby."));
            // Zero tells Brigadier the command did nothing; no action runs without a companion.
            return 0;
        }
        String result = action.run(c);
        // Success is decided purely by this case-sensitive prefix, so a refusal worded "Cannot
        // ..." would be reported as a success; keep every refusal starting with exactly "Can't".
        boolean ok = !result.startsWith("Can't");
        // The false flag keeps the success line from being broadcast to other operators; only the
        // sender sees it.
        if (ok) ctx.getSource().sendSuccess(() -> Component.literal("[traverse] " + result), false);
        else ctx.getSource().sendFailure(Component.literal("[traverse] " + result));
        return ok ? 1 : 0;
    }

    /**
     * Runs force(on) and then reads enabled() back, so the reported state is whatever traversal
     * reports after the call rather than the requested value.
     */
    private static int force(CommandContext<CommandSourceStack> ctx,
                             Function<CommandSourceStack, CompanionEntity> nearest, boolean on) {
        return with(ctx, nearest, c -> {
            c.traversal().force(on);
            return "Moves " + (on ? "lent" : "taken back") + " (enabled="
                    + c.traversal().enabled() + ").";
        });
    }

    /**
     * The block position is read before `with` runs, so a bad argument fails during parsing,
     * before any companion lookup.
     */
    private static int leap(CommandContext<CommandSourceStack> ctx,
                            Function<CommandSourceStack, CompanionEntity> nearest, Traversal.End end) {
        BlockPos pos = BlockPosArgument.getBlockPos(ctx, "pos");
        return with(ctx, nearest, c -> {
            TraversalSpots.Spot spot = TraversalSpots.standOn(c.level(), c, pos);
            if (spot == null) return "Can't: nothing to stand on at " + pos.toShortString() + ".";
            // canPounce is checked before pounce so that a refusal can be explained through why
            // instead of pounce silently doing nothing.
            if (!c.traversal().canPounce(spot.feet(), end))
                return "Can't: " + why(c, spot.feet());
            c.traversal().pounce(spot, end);
            // A " (thin)" suffix is added when the resolved spot is flagged thin.
            return "Pounce to " + fmt(spot.feet()) + (spot.thin() ? " (thin)" : "") + ".";
        });
    }

    /**
     * The face is chosen by the larger horizontal offset from the block centre. Example: with her
     * at x=12.0, z=5.0 and the block at (10, y, 4), dx=1.5 and dz=0.5, so the face is EAST. When
     * the offsets are equal the z branch wins, and when both are zero the face is NORTH.
     */
    private static int ledge(CommandContext<CommandSourceStack> ctx,
                             Function<CommandSourceStack, CompanionEntity> nearest, boolean hold) {
        BlockPos pos = BlockPosArgument.getBlockPos(ctx, "pos");
        return with(ctx, nearest, c -> {
            double dx = c.getX() - (pos.getX() + 0.5), dz = c.getZ() - (pos.getZ() + 0.5);
            Direction face = Math.abs(dx) > Math.abs(dz)
                    ? (dx > 0 ? Direction.EAST : Direction.WEST)
                    : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
            TraversalSpots.Ledge ledge = TraversalSpots.lip(c.level(), c, pos, face);
            if (ledge == null)
                return "Can't: no ledge to hang from on the " + face.getName() + " side of " + pos.toShortString() + ".";
            // pounceToLedge does both the check and the start, and it is judged from the hang
            // point, so why is asked about hangFeet.
            if (!c.traversal().pounceToLedge(ledge, hold))
                return "Can't: " + why(c, ledge.hangFeet());
            // The tail of the message follows the chosen ending: with hold she stays; otherwise
            // she climbs to top if the ledge is climbable, or else shimmies to room.
            return "Leap to hang at " + fmt(ledge.hangFeet())
                    + (hold ? " and stay" : ledge.climbable() ? ", then climb to " + fmt(ledge.top())
                            : ", then shimmy to room") + ".";
        });
    }

    /**
     * Uses the same face selection as ledge; thenTop is passed through so toWall can continue over
     * the top.
     */
    private static int wall(CommandContext<CommandSourceStack> ctx,
                            Function<CommandSourceStack, CompanionEntity> nearest, boolean thenTop) {
        BlockPos pos = BlockPosArgument.getBlockPos(ctx, "pos");
        return with(ctx, nearest, c -> {
            double dx = c.getX() - (pos.getX() + 0.5), dz = c.getZ() - (pos.getZ() + 0.5);
            Direction face = Math.abs(dx) > Math.abs(dz)
                    ? (dx > 0 ? Direction.EAST : Direction.WEST)
                    : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
            return c.traversal().toWall(pos, face, thenTop)
                    ? "Onto the " + face.getName() + " face."
                    : "Can't: no wall face there at her height, or no room.";
        });
    }

    private static int drop(CommandContext<CommandSourceStack> ctx,
                             Function<CommandSourceStack, CompanionEntity> nearest, boolean letGo) {
        // Direction.byName returns null for an unknown name; the lambda checks for that before
        // using dir.
        Direction dir = Direction.byName(StringArgumentType.getString(ctx, "dir"));
        // The conditions run in order: a null or vertical direction is refused first, so
        // dropToHang only ever receives north, south, east or west.
        return with(ctx, nearest, c -> dir == null || dir.getAxis().isVertical()
                ? "Can't: give north, south, east or west."
                : c.traversal().dropToHang(dir, letGo)
                ? "Dropping to hang" + (letGo ? " and letting go." : ".")
                : "Can't: not standing near a free edge that way.");
    }

    /**
     * The obstacle height is sampled at the horizontal midpoint between her and the landing feet,
     * one block level at her feet. Example: with her at (0.5, 64, 0.5) and landing feet at (4.5,
     * 65, 0.5), the midpoint is (2.5, 64.01, 0.5), which is block (2, 64, 0); a full cube there
     * gives top 65.0.
     */
    private static int vault(CommandContext<CommandSourceStack> ctx,
                              Function<CommandSourceStack, CompanionEntity> nearest) {
        BlockPos pos = BlockPosArgument.getBlockPos(ctx, "pos");
        return with(ctx, nearest, c -> {
            // The obstacle's top at the point between her and the landing.
            TraversalSpots.Spot spot = TraversalSpots.standOn(c.level(), c, pos);
            if (spot == null) return "Can't: nothing to land on at " + pos.toShortString() + ".";
            // The 0.01 lift keeps a standing y such as 64.0 from being read as the block below
            // after flooring.
            BlockPos mid = BlockPos.containing((c.getX() + spot.feet().x) / 2,
                    c.getY() + 0.01, (c.getZ() + spot.feet().z) / 2);
            VoxelShape shape = c.level().getBlockState(mid).getCollisionShape(c.level(), mid);
            // With no collision shape at the midpoint, the top falls back to her own y, so vault
            // receives a zero-height obstacle.
            double top = shape.isEmpty() ? c.getY() : mid.getY() + shape.max(Direction.Axis.Y);
            return c.traversal().vault(spot.feet(), top)
                    ? "Vault over " + String.format("%.2f", top) + "."
                    : "Can't: no room over the obstacle, or a bad landing.";
        });
    }

    /**
     * The checks run in a fixed order: already moving, then the range limits, then landing safety.
     * The last message is a catch-all for anything not matched above. These thresholds are used
     * only to pick the wording here.
     */
    private static String why(CompanionEntity c, Vec3 target) {
        Vec3 me = c.position();
        // The horizontal distance ignores height; dy is checked separately, allowing up to 12 up
        // and 10.5 down.
        double flat = Math.hypot(target.x - me.x, target.z - me.z);
        double dy = target.y - me.y;
        if (c.traversal().inMotion()) return "she is already mid-move.";
        // Example: a target 14 blocks away at the same height gives "out of range (flat 14.0, dy
        // 0.0)."
        if (dy > 12 || -dy > 10.5 || flat > 13.6)
            return String.format("out of range (flat %.1f, dy %.1f).", flat, dy);
        if (!TraversalSpots.safe(c.level(), target)) return "unsafe landing.";
        return String.format("the air is blocked or too short a hop (flat %.1f, dy %.1f).", flat, dy);
    }

    /**
     * Two decimals per axis; String.format uses the default locale, so the decimal separator can
     * differ between machines.
     */
    private static String fmt(Vec3 v) {
        return String.format("%.2f %.2f %.2f", v.x, v.y, v.z);
    }
}
