/*
 * Registers the chat commands that drive Harley's mercenary jobs. There is an operator-only
 * /wanderers merc tree to inspect, start, advance, steer and cancel a contract, an open /harley
 * visit, and the /harley and /traverse trees that are built elsewhere. Each handler reads the one
 * active Contract that MercData holds for the command's level and checks its kind and phase. It
 * then either edits the contract's fields directly or hands off to MercJobs, MercSnatch, Mercenary
 * or MercHideout. Companions are found by distance searches around the source or player, and a
 * handler returns 1 when it acted and 0 after saying why it did not.
 */
package com.lanvetix.wanderers.companion.mercenary;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.RecruitStage;
import com.lanvetix.wanderers.companion.combat.HarleyCommands;
import com.lanvetix.wanderers.companion.traversal.TraversalCommands;

import java.util.Comparator;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Commands for Harley's job system. */
@EventBusSubscriber(modid = "wanderers")
public final class MercCommands {

    /**
     * Holds only static handlers, so no instance is ever made.
     */
    private MercCommands() {}

    /**
     * Runs on RegisterCommandsEvent through the class-level subscriber annotation and registers
     * four root trees on the dispatcher: wanderers, harley (visit only), the tree from
     * HarleyCommands, and the tree from TraversalCommands.
     */
    @SubscribeEvent
    static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // The permission level 2 check sits on the wanderers root, so it guards every merc
        // subcommand below it at once.
        d.register(Commands.literal("wanderers").requires(s -> s.hasPermission(2))
                .then(Commands.literal("merc")
                        .then(Commands.literal("status").executes(MercCommands::status))
                        .then(Commands.literal("talk").executes(MercCommands::talk))
                        .then(Commands.literal("card").executes(ctx -> {
                            // getPlayerOrException throws a command error when the source is not a
                            // player, for example the server console, so the card is only ever
                            // sent to a player who ran the command.
                            CallingCard.send(ctx.getSource().getPlayerOrException()); return 1; }))
                        .then(Commands.literal("choose")
                                .then(Commands.argument("code", IntegerArgumentType.integer(0))
                                        .executes(ctx -> choose(ctx, IntegerArgumentType.getInteger(ctx, "code")))))
                        .then(Commands.literal("hire")
                                .then(Commands.literal("wanderer")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .executes(ctx -> hireWanderer(ctx, StringArgumentType.getString(ctx, "id")))))
                                .then(Commands.literal("kill")
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(ctx -> hirePlayer(ctx, Contract.Kind.KILL))))
                                .then(Commands.literal("snatch")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .executes(ctx -> hireSnatch(ctx, StringArgumentType.getString(ctx, "id")))))
                                .then(Commands.literal("kidnap")
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(ctx -> hirePlayer(ctx, Contract.Kind.KIDNAP)))))
                        .then(Commands.literal("resolve")
                                .executes(ctx -> resolve(ctx, 0))
                                .then(Commands.argument("roll", IntegerArgumentType.integer(1, 20))
                                        .executes(ctx -> resolve(ctx, IntegerArgumentType.getInteger(ctx, "roll")))))
                        .then(Commands.literal("arrive").executes(MercCommands::arrive))
                        .then(Commands.literal("camp").executes(MercCommands::camp))
                        .then(Commands.literal("go").executes(ctx -> {
                            // go and ruse only act while the active contract is in HUNTING. They
                            // set approach to a code that other job code reads: 3 for go, 1 for
                            // ruse.
                            Contract c = MercData.get(ctx.getSource().getLevel()).active();
                            if (c == null || c.phase != Contract.Phase.HUNTING) {
                                say(ctx, "She is not on the hunt."); return 0;
                            }
                            c.approach = 3; say(ctx, "She goes in."); return 1; }))
                        .then(Commands.literal("ruse").executes(ctx -> {
                            Contract c = MercData.get(ctx.getSource().getLevel()).active();
                            if (c == null || c.phase != Contract.Phase.HUNTING) {
                                say(ctx, "She is not on the hunt."); return 0;
                            }
                            // ruse also stamps approachAt with the current game tick and clears
                            // asked, so a repeated ruse starts from a fresh time and flag instead
                            // of keeping the earlier attempt's.
                            c.approach = 1; c.approachAt = ctx.getSource().getLevel().getGameTime();
                            c.asked = false;
                            say(ctx, "She goes to ask for help."); return 1; }))
                        .then(Commands.literal("deal")
                                .then(Commands.argument("how", StringArgumentType.word())
                                        .executes(ctx -> deal(ctx, StringArgumentType.getString(ctx, "how")))))
                        .then(Commands.literal("visit")
                                .executes(ctx -> MercCommands.visit(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("void").executes(MercCommands::voidJob))
                        .then(Commands.literal("reset").executes(MercCommands::reset))));
        // /harley visit, open to every player
        d.register(Commands.literal("harley")
                .then(Commands.literal("visit")
                        .executes(ctx -> MercCommands.visit(ctx.getSource().getPlayerOrException()))));
        // The rest of /harley, and /traverse: each verb acts on the nearest fitting companion.
        d.register(HarleyCommands.build(src -> nearest(src, Mercenary::isHarley)));
        // Unlike the Harley tree, /traverse accepts the nearest companion of any kind, and it gets
        // its own permission level 2 requirement.
        d.register(TraversalCommands.build(src -> nearest(src, c -> true)).requires(s -> s.hasPermission(2)));
    }

    /** The companion within 32 blocks of the source that fits, nearest first. */
    @Nullable
    private static CompanionEntity nearest(CommandSourceStack src, java.util.function.Predicate<CompanionEntity> fits) {
        // The search box is a zero-size box at the source position inflated by 32 on every side,
        // so it is a 64-block cube and its corners reach past 32 blocks. The predicate filters
        // candidates, squared distance orders them without square roots, and an empty result gives
        // null.
        return src.getLevel().getEntitiesOfClass(CompanionEntity.class,
                        new net.minecraft.world.phys.AABB(src.getPosition(), src.getPosition()).inflate(32), fits)
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(src.getPosition()))).orElse(null);
    }

    private static void say(CommandContext<CommandSourceStack> ctx, String text) {
        // Passing false to sendSuccess keeps the message with the sender and does not broadcast it
        // to other operators.
        ctx.getSource().sendSuccess(() -> Component.literal(text).withStyle(ChatFormatting.LIGHT_PURPLE), false);
    }

    /** The nearest Harley within 32 blocks of the player. */
    @Nullable
    private static CompanionEntity nearestHarley(ServerPlayer p) {
        // Here the box is the player's hitbox inflated by 32, so its reach is measured from the
        // hitbox edges. Ordering still uses the squared distance to the player's position.
        return p.serverLevel().getEntitiesOfClass(CompanionEntity.class,
                        p.getBoundingBox().inflate(32), Mercenary::isHarley)
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(p))).orElse(null);
    }

    /**
     * Prints one summary line for the active contract. When a job body is found, it prints a
     * second line with that body's position, AI flags and movement, which helps show why she is
     * stuck or idle.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        var level = ctx.getSource().getLevel();
        Contract c = MercData.get(level).active();
        if (c == null) {
            say(ctx, "Harley has no job. Harley body: "
                    + CompanionProgress.get(level).bodyUUID(Mercenary.HARLEY));
            return 1;
        }
        // Game time is counted in ticks, and dividing by 20 gives whole seconds, truncated. A
        // phase that began 130 ticks ago shows as 6 s.
        long now = level.getGameTime();
        // The optional parts appear only when they apply. The roll countdown shows only for a
        // wanderer job on the road, and Math.max holds it at 0 once etaTick has passed. For
        // example, 40 ticks late gives -40/20 = -2, which is shown as 0.
        say(ctx, "Job #" + c.id + " " + c.kind + " on " + c.target + " for " + c.hirerName
                + " — " + c.phase + " (" + (now - c.phaseTick) / 20 + " s), price " + c.price
                + " paid " + c.paid + " owed " + c.owed + ", deal " + c.deal
                + (c.kind == Contract.Kind.WANDERER && c.phase == Contract.Phase.TRAVEL
                ? ", roll in " + Math.max(0, (c.etaTick - now) / 20) + " s" : "")
                + (c.kind.onPlayer() && c.phase == Contract.Phase.TRAVEL
                ? String.format(", at %.0f %.0f in %s", c.vx, c.vz, c.vDim) : "")
                + (c.kind.onPlayer() && now < c.restUntil
                ? ", resting " + (c.restUntil - now) / 20 + " s" : "")
                + (c.campPos != null ? ", campfire at " + c.campPos.toShortString() : ""));
        // where her body is and what it is doing
        CompanionEntity body = MercJobs.body(level.getServer(), c);
        if (body != null) {
            // t stays null when the contract has no target player or that player is offline, and
            // the line then says "no target" instead of a distance.
            ServerPlayer t = c.targetPlayer == null ? null
                    : level.getServer().getPlayerList().getPlayer(c.targetPlayer);
            // speed is the horizontal length of her per-tick movement vector, so 0.000 means she
            // is standing still.
            say(ctx, String.format("  body at %.1f %.1f %.1f, %s, noAi=%s, navDone=%s, speed=%.3f, sitting=%s, goal-hold=%s",
                    body.getX(), body.getY(), body.getZ(),
                    t == null ? "no target" : String.format("%.1f from target", body.distanceTo(t)),
                    body.isNoAi(), body.getNavigation().isDone(),
                    body.getDeltaMovement().horizontalDistance(), body.isInSittingPose(),
                    body.isCasting()));
        }
        return 1;
    }

    /** Makes her rest on the road for two minutes during a player job. */
    private static int camp(CommandContext<CommandSourceStack> ctx) {
        var level = ctx.getSource().getLevel();
        Contract c = MercData.get(level).active();
        // Resting only applies to a player-kind contract that is in TRAVEL. Any other phase or
        // kind is refused before any field changes.
        if (c == null || !c.kind.onPlayer() || c.phase != Contract.Phase.TRAVEL) {
            say(ctx, "She is not on the road on a player job."); return 0;
        }
        // 2400 ticks at 20 ticks per second is 120 seconds, the two minutes that the message
        // reports.
        c.restUntil = level.getGameTime() + 2400L;
        c.travelTicks = 0L;
        MercData.get(level).touch();
        say(ctx, String.format("Harley rests for 2 minutes at %.0f %.0f in %s (her camp appears to anyone 20-96 blocks off).",
                c.vx, c.vz, c.vDim));
        return 1;
    }

    /** Opens the dialogue with the nearest companion within 8 blocks, else with Harley within 32. */
    private static int talk(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Needs a player source, because the dialogue opens for that player.
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        CompanionEntity target = nearestTalkable(p);
        if (target == null) {
            say(ctx, "Nobody to talk to within 8 blocks (Harley within 32).");
            return 0;
        }
        Mercenary.openFor(p, target);
        return 1;
    }

    @Nullable
    private static CompanionEntity nearestTalkable(ServerPlayer p) {
        // A companion of any kind within 8 blocks wins over Harley. If Harley is 20 blocks off and
        // another companion is 6 blocks off, the other companion is chosen. Harley within 32 is
        // only the fallback.
        CompanionEntity harley = nearestHarley(p);
        CompanionEntity near = p.serverLevel().getEntitiesOfClass(CompanionEntity.class,
                        p.getBoundingBox().inflate(8), e -> true)
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(p))).orElse(null);
        return near != null ? near : harley;
    }

    /**
     * Sends a dialogue answer code to the right companion. The target starts as the nearest
     * talkable one and may be redirected by the contract state.
     */
    private static int choose(CommandContext<CommandSourceStack> ctx, int code) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        CompanionEntity target = nearestTalkable(p);
        Contract c = MercData.get(p.serverLevel()).active();
        // Integer division keeps the digits above the lowest five as the operation number. Code
        // 1000003 gives op 10, and code 950000 gives op 9.
        int op = code / 100000;
        // in the room the answer goes to Harley, or to the captive for ops 9 and 16
        if (c != null && RoomBridge.isIn(p)) {
            // Inside the room, the answer goes to the contract's room Harley, except for ops 9 and
            // 16, which go to the room captive.
            UUID who = (op != 9 && op != 16) ? c.roomHarley : c.roomCaptive;
            // If that UUID is null or does not resolve to a companion in this level, the nearest
            // talkable companion stays the target.
            if (who != null && p.serverLevel().getEntity(who) instanceof CompanionEntity e) target = e;
        } else if (c != null && (op == 10 || op == 11)) {
            // ops 10 and 11 go to her job body when it is loaded
            CompanionEntity body = MercJobs.body(p.server, c);
            // Outside the room, ops 10 and 11 go to her job body when MercJobs.body finds it, and
            // otherwise fall back to the nearest talkable one.
            if (body != null) target = body;
        }
        if (target == null) {
            say(ctx, "Nobody to answer.");
            return 0;
        }
        // onAction gets the full code, not just op, so the low five digits reach it unchanged.
        Mercenary.onAction(p, target, code);
        say(ctx, "Chose " + code + " on " + target.getProfileId());
        return 1;
    }

    private static int hireWanderer(CommandContext<CommandSourceStack> ctx, String id) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        // An id without a colon is put in the wanderers namespace, so "foo" becomes wanderers:foo.
        // An id with a colon is parsed as written.
        ResourceLocation rl =
                id.contains(":") ? ResourceLocation.parse(id)
                        : ResourceLocation.fromNamespaceAndPath("wanderers", id);

        // an unmet stranger that hasn't arrived yet is placed 200 blocks east of the player
        var pCp = CompanionProgress.get(p.serverLevel());
        // This placement runs before the huntable check and stays in place even when the hire is
        // then refused.
        if (pCp.stage(rl) == RecruitStage.STRANGER && !pCp.hasArrived(rl))
            pCp.setWanderPos(rl, p.blockPosition().offset(200, 0, 0),
                    p.level().dimension().location().toString());

        if (!Mercenary.huntableWanderers(p.serverLevel()).contains(rl)) {
            say(ctx, rl + " can't be hunted now (met, a spirit, Columbina, not installed, "
                    + "or nobody may cross).");
            return 0;
        }
        // The offer from Mercenary.offerOf is filled in field by field before hire uses it. deal
        // starts as FULL, and /wanderers merc deal can change it on the contract later.
        Mercenary.Offer offer = Mercenary.offerOf(p);
        offer.kind = Contract.Kind.WANDERER;
        offer.target = rl.toString();
        offer.targetPlayer = null;
        offer.price = Mercenary.priceForWanderer(p.serverLevel(), p, rl);
        offer.deal = Contract.Deal.FULL;
        return hire(ctx, p, offer);
    }

    private static int hireSnatch(CommandContext<CommandSourceStack> ctx, String path) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        // Unlike hireWanderer, the argument is always treated as a path in the wanderers
        // namespace, so a namespaced id here is not accepted as one.
        var id = ResourceLocation.fromNamespaceAndPath("wanderers", path);
        if (!MercSnatch.snatchable(p).contains(id)) {
            say(ctx, path + " is not travelling with another player.");
            return 0;
        }
        Mercenary.Offer offer = Mercenary.offerOf(p);
        offer.kind = Contract.Kind.SNATCH;
        offer.target = id.toString();
        var pCp = CompanionProgress.get(p.serverLevel());
        // The player the companion last travelled with, as recorded in CompanionProgress, becomes
        // the contract's target player.
        offer.targetPlayer = pCp.lastOwner(id);
        offer.price = MercSnatch.price(p.serverLevel(), id);
        offer.deal = Contract.Deal.FULL;
        return hire(ctx, p, offer);
    }

    private static int hirePlayer(CommandContext<CommandSourceStack> ctx, Contract.Kind kind) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        // getPlayer throws a command error when the selector matches no player, so the code below
        // always has a target.
        ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
        Mercenary.Offer offer = Mercenary.offerOf(p);
        offer.kind = kind;
        // The name is kept for display, and the UUID is kept for later lookups such as those in
        // arrive and status.
        offer.target = target.getGameProfile().getName();
        offer.targetPlayer = target.getUUID();
        offer.price = Mercenary.priceForPlayer(target, kind);
        offer.deal = Contract.Deal.FULL;
        return hire(ctx, p, offer);
    }

    /**
     * Shared final step of every hire. It needs Harley within 32 blocks of the player and no
     * active contract, and only then asks MercJobs.begin to start the job. A null result from
     * begin means she turned it down.
     */
    private static int hire(CommandContext<CommandSourceStack> ctx, ServerPlayer p, Mercenary.Offer offer) {
        CompanionEntity harley = nearestHarley(p);
        if (harley == null) {
            say(ctx, "No Harley within 32 blocks. /wanderers spawn harley_quinn first.");
            return 0;
        }
        if (MercData.get(p.serverLevel()).active() != null) {
            say(ctx, "She already has a job (/wanderers merc void).");
            return 0;
        }
        Contract c = MercJobs.begin(p.serverLevel(), p, harley, offer, offer.price);
        if (c == null) {
            say(ctx, "She couldn't take it (no crossing possible?).");
            return 0;
        }
        harley.speak("Free of charge? Just this once, sugar.");
        say(ctx, "Hired: job #" + c.id + " " + c.kind + " on " + c.target
                + " (price " + c.price + ", paid).");
        return 1;
    }

    /**
     * With no roll typed, 0 is passed on. A typed roll is limited to 1 to 20 by its argument type.
     */
    private static int resolve(CommandContext<CommandSourceStack> ctx, int roll) {
        ServerLevel level = ctx.getSource().getLevel();
        Contract c = MercData.get(level).active();
        if (c == null || c.kind != Contract.Kind.WANDERER) {
            say(ctx, "No wanderer job running.");
            return 0;
        }
        // A job still DEPARTING is moved straight to TRAVEL. Her departing body is discarded and
        // its reference cleared so the contract no longer points at it.
        if (c.phase == Contract.Phase.DEPARTING) {
            // skip the departure: remove her body and go straight to travel
            CompanionEntity h = MercJobs.body(level.getServer(), c);
            if (h != null) h.discard();
            c.body = null;
            c.phase = Contract.Phase.TRAVEL;
        }
        // After the step above, only a TRAVEL phase gets through. Any later phase is refused.
        if (c.phase != Contract.Phase.TRAVEL) {
            say(ctx, "The job is " + c.phase + ", not travelling.");
            return 0;
        }
        MercJobs.resolveWanderer(level.getServer(), c, roll);
        MercData.get(level).touch();
        say(ctx, "Resolved: " + c.phase);
        return 1;
    }

    /**
     * Jumps a player-kind job to its arrival at the target. The target must be online, and for
     * SNATCH the companion being taken must be loaded.
     */
    private static int arrive(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        Contract c = MercData.get(level).active();
        if (c == null || !c.kind.onPlayer()) {
            say(ctx, "No player job running.");
            return 0;
        }
        ServerPlayer target = level.getServer().getPlayerList().getPlayer(c.targetPlayer);
        if (target == null) {
            say(ctx, "The target is offline.");
            return 0;
        }
        // Only SNATCH looks up a victim, and it then uses the arrive overload that takes her. KILL
        // and KIDNAP use the overload without one.
        CompanionEntity her = c.kind == Contract.Kind.SNATCH ? MercSnatch.victim(level.getServer(), c) : null;
        if (c.kind == Contract.Kind.SNATCH && her == null) {
            say(ctx, "Her body is not loaded.");
            return 0;
        }
        // Unlike resolve, this does not set the phase. It only drops the departing body, and
        // MercJobs.arrive decides the phase that the reply then reports.
        if (c.phase == Contract.Phase.DEPARTING) {
            // skip the departure: remove the body she is leaving with
            CompanionEntity h = MercJobs.body(level.getServer(), c);
            if (h != null) h.discard();
            c.body = null;
        }
        if (c.kind == Contract.Kind.SNATCH) {
            MercJobs.arrive(level.getServer(), c, target, her, level.getGameTime());
        } else {
            MercJobs.arrive(level.getServer(), c, target, level.getGameTime());
        }
        MercData.get(level).touch();
        say(ctx, "She is there: " + c.phase);
        return 1;
    }

    private static int deal(CommandContext<CommandSourceStack> ctx, String how) {
        ServerLevel level = ctx.getSource().getLevel();
        Contract c = MercData.get(level).active();
        if (c == null) {
            say(ctx, "No job.");
            return 0;
        }
        // Any word other than half or end, including a misspelling, gives FULL.
        c.deal = switch (how) {
            case "half" -> Contract.Deal.HALF;
            case "end" -> Contract.Deal.END;
            default -> Contract.Deal.FULL;
        };
        // HALF owes price minus half the price, so an odd price rounds the amount owed up. A price
        // of 7 owes 4 and has paid 3. END owes the whole price and has paid 0, and FULL owes 0.
        c.owed = c.deal == Contract.Deal.FULL ? 0
                : c.deal == Contract.Deal.HALF ? c.price - c.price / 2 : c.price;
        c.paid = c.price - c.owed;
        MercData.get(level).touch();
        say(ctx, "Deal " + c.deal + ": paid " + c.paid + ", owed " + c.owed + ".");
        return 1;
    }

    /** Starts the hirer's visit to Harley's hideout when the job is awaiting it. */
    static int visit(ServerPlayer p) {
        Contract c = MercData.get(p.serverLevel()).active();
        // Only the hirer may visit, and only while the active contract is in AWAITING_VISIT. All
        // three failures give the same grey message.
        if (c == null || c.phase != Contract.Phase.AWAITING_VISIT || !p.getUUID().equals(c.hirer)) {
            p.sendSystemMessage(Component.literal("Nobody's waiting for you at Harley's.")
                    .withStyle(ChatFormatting.GRAY));
            return 0;
        }
        // A player who is already in the room is refused without any message.
        if (RoomBridge.isIn(p)) return 0;
        MercHideout.beginVisit(p);
        return 1;
    }

    private static int voidJob(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        Contract c = MercData.get(level).active();
        if (c == null) {
            say(ctx, "No job.");
            return 0;
        }
        // The reason text is handed to MercJobs.voidJob, which does the actual ending of the job.
        MercJobs.voidJob(level.getServer(), c, "(dev) called off.");
        MercData.get(level).touch();
        say(ctx, "Voided.");
        return 1;
    }

    /**
     * Zeroes the calling player's counters in their ledger with Harley and sets lastRecruitRoll to
     * the lowest long. Other players' ledgers and the active contract are left as they are.
     */
    private static int reset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        MercData.Ledger l = MercData.get(p.serverLevel()).ledger(p.getUUID());
        l.recruitFails = 0;
        l.jobsDone = 0;
        l.unpaid = 0;
        l.lastRecruitRoll = Long.MIN_VALUE;
        l.jobsAtLastFail = 0;
        say(ctx, "Your ledger with Harley is clean.");
        return 1;
    }
}
