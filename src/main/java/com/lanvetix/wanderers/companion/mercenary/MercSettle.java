/*
 * Runs the settle-up between a hirer and Harley in her room: choices() offers skill checks and a
 * fight while money is owed, and choose() resolves the picked option against the active Contract.
 * Each option either clears the debt and starts the exit walk, reopens the dialogue, or starts a
 * room fight. tick() is the per-tick driver: it reads step counters and timestamps stored on the
 * Contract (roomFight, ventStep, stealStep and exitStep, with ventAt, stealAt and exitAt) and
 * advances at most one sequence per call. If Harley loses the fight she leaves through the vent
 * grate and the debt is written off; if beaten() reports the hirer beaten, the theft runs and the
 * hirer is sent home; a settled debt leads to the walk to the door. Both exits end in leave(),
 * which discards her and retires the contract's exit.
 */
package com.lanvetix.wanderers.companion.mercenary;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.social.PartyBanterEngine;
import com.lanvetix.wanderers.dialogue.DialogueChoice;
import com.lanvetix.wanderers.world.harley.HarleyRoomLayout;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Payment and exits.
 *
 * <p>Settling the bill with Harley in her room: talking her down, threatening her, fighting
 * her, and the ways she leaves afterwards (through the door, or out through the vent grate).
 */
public final class MercSettle {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private MercSettle() {}

    /**
     * Operation code put on every choice built in choices(), paired with one of the action codes
     * below.
     */
    static final int OP_SETTLE = 17;

    /**
     * Action codes carried by each choice and switched on in choose().
     */
    static final int PERSUADE = 1;
    static final int THREATEN = 2;
    static final int DECEIVE  = 3;
    static final int FIGHT    = 4;
    static final int DONE     = 5;

    /**
     * Difficulty classes passed to Roll.roll and also printed in the choice labels, so the text
     * and the check agree.
     */
    static final int PERSUADE_DC = 14;
    static final int THREATEN_DC = 16;
    static final int DECEIVE_DC  = 13;

    /**
     * While money is owed, persuasion is offered once, intimidation only on an END deal and
     * deception only on a HALF deal, each dropped after its attempt, and the fight option every
     * time; once nothing is owed and no exit has started, only the thank-you is offered.
     */
    static void choices(Contract c, List<DialogueChoice> ch) {
        if (c.owed > 0) {
            if (!c.triedPersuade) ch.add(MercTrees.merc(
                "[Persuasion] Let this one slide. Next job, I pay double. (DC " + PERSUADE_DC + ")",
                "wait", OP_SETTLE, PERSUADE));
            if (c.deal == Contract.Deal.END && !c.triedThreat) ch.add(MercTrees.merc(
                "[Intimidation] You'll take what I give you. Which is nothing. (DC " + THREATEN_DC + ")",
                "wait", OP_SETTLE, THREATEN));
            if (c.deal == Contract.Deal.HALF && !c.triedDeceive) ch.add(MercTrees.merc(
                "[Deception] I left the money at home. I'll pay you next time I see you. (DC " + DECEIVE_DC + ")",
                "wait", OP_SETTLE, DECEIVE));
            ch.add(MercTrees.merc("[Fight] Make me.", "wait", OP_SETTLE, FIGHT));
        } else if (c.exitStep == 0) {
            ch.add(MercTrees.merc("Thanks, Harley.", "wait", OP_SETTLE, DONE));
        }
    }

    static void choose(ServerLevel level, ServerPlayer player, CompanionEntity harley, int what) {
        Contract c = MercData.get(level).active();
        // Ignores the pick unless there is an active contract awaiting the visit, the entity is
        // the room's Harley, the player is the hirer, no fight is running and no exit has begun,
        // so stale dialogue choices cannot act twice.
        if (c == null || c.phase != Contract.Phase.AWAITING_VISIT
                || !harley.getUUID().equals(c.roomHarley)
                || !player.getUUID().equals(c.hirer) || c.roomFight
                || c.exitStep != 0) return;
        // Per-hirer ledger where the outcomes below record their consequence: payDouble, the
        // unpaid count or carried debt.
        MercData.Ledger ledger = MercData.get(level).ledger(player.getUUID());

        switch (what) {

            case PERSUADE -> {
                // Repeats the checks from choices(); the tried flag is set before rolling, so a
                // failed roll cannot be retried.
                if (c.owed <= 0 || c.triedPersuade) return;
                c.triedPersuade = true;
                if (Roll.roll(level, player, "Talk her into a tab", PERSUADE_DC,
                        Mercenary.heldItem(player, harley)).won()) {
                    ledger.payDouble = true;
                    c.owed = 0;
                    line(harley, player, "Double next time? Ooh, you drive a hard bargain. Deal, sugar!");
                    beginExit(c, now(level));
                } else {
                    // A failed persuasion does not start a fight; it reopens the dialogue, where
                    // the tried flag now hides this option.
                    again(player, harley, c, "Nice try, sugar. Gold. Now.");
                }
            }

            case THREATEN -> {
                if (c.owed <= 0 || c.triedThreat || c.deal != Contract.Deal.END) return;
                c.triedThreat = true;
                if (Roll.roll(level, player, "Lean on her", THREATEN_DC, List.of()).won()) {
                    // Success writes the debt off as unpaid and costs 5 affinity, so affinity 20
                    // becomes 15.
                    ledger.unpaid++;
                    c.owed = 0;
                    CompanionProgress.get(level).setAffinity(Mercenary.HARLEY,
                        CompanionProgress.get(level).affinity(Mercenary.HARLEY) - 5);
                    line(harley, player, "...Fine! Take her. But I'm writin' your name in my little book.");
                    beginExit(c, now(level));
                } else {
                    line(harley, player, "Oh, you did NOT just threaten me in my own house.");
                    // A failed threat goes straight to a fight instead of back to the dialogue.
                    startFight(c, harley, player);
                }
            }

            case DECEIVE -> {
                if (c.owed <= 0 || c.triedDeceive || c.deal != Contract.Deal.HALF) return;
                c.triedDeceive = true;
                if (Roll.roll(level, player, "Forgot the money", DECEIVE_DC, List.of()).won()) {
                    // The owed amount moves into the ledger's debt instead of being forgiven: owed
                    // 30 adds 30 to debt.
                    ledger.debt += c.owed;
                    c.owed = 0;
                    line(harley, player, "Ugh, fine. But I know where ya live, sugar. "
                        + "Next time I see ya, I get paid.");
                    beginExit(c, now(level));
                } else {
                    again(player, harley, c, "Ha! Your pockets are jinglin', liar.");
                }
            }

            case FIGHT -> {
                // No tried flag here; the roomFight check in the guard above blocks a second pick
                // once the fight is running.
                if (c.owed <= 0) return;
                line(harley, player, "Ooh, a scrapper! Let's dance!");
                startFight(c, harley, player);
            }

            case DONE -> {
                // Only valid after the debt is cleared; it starts the door walk.
                if (c.owed > 0) return;
                beginExit(c, now(level));
            }

            default -> {}
        }
        // Reached only by cases that did not return early, including the default for unknown
        // codes.
        MercData.get(level).touch();
    }

    /**
     * Uses the overworld clock rather than the given level's, so timestamps stored here agree
     * whichever level the call comes from.
     */
    private static long now(ServerLevel level) {
        return level.getServer().overworld().getGameTime();
    }

    /** failed a roll: say the line and reopen the settle dialogue. */
    private static void again(ServerPlayer player, CompanionEntity harley, Contract c, String line) {
        line(harley, player, line);
        Mercenary.send(player, harley, MercTrees.roomHarley(player, c));
    }

    /**
     * Each line goes out twice: spoken by the entity, and sent as a styled chat message to that
     * one player.
     */
    private static void line(CompanionEntity harley, ServerPlayer to, String text) {
        harley.speak(text);
        to.sendSystemMessage(PartyBanterEngine.styledLine(Mercenary.HARLEY, text));
    }

    // Harley turns on the hirer; any open container screen is closed.
    private static void startFight(Contract c, CompanionEntity harley, ServerPlayer player) {
        // AI is turned back on before the target is set, because a mob with NoAI set does not act
        // on its target.
        MercHideout.cutWelcome(c);
        c.roomFight = true;
        harley.setNoAi(false);
        harley.setTarget(player);
        // Closes a screen only when one other than the player's own inventory is open.
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
    }

    /** Is she mid-fight in the room? */
    public static boolean fighting(CompanionEntity harley) {
        // Client-side copies have no saved data to read, so they report false.
        if (!(harley.level() instanceof ServerLevel level)) return false;
        Contract c = MercData.get(level).active();
        return c != null && c.roomFight && harley.getUUID().equals(c.roomHarley);
    }

    /** during a room fight only the hirer and Harley may hurt each other. */
    static boolean allowedInRoom(Contract c, net.minecraft.world.entity.Entity hurt,
                                 @javax.annotation.Nullable net.minecraft.world.entity.Entity by) {
        // With no attacker, or outside a fight, nothing is allowed; only hirer hitting Harley and
        // Harley hitting hirer pass.
        if (c == null || !c.roomFight || by == null) return false;
        boolean harleyHit = hurt.getUUID().equals(c.roomHarley) && by.getUUID().equals(c.hirer);
        boolean hirerHit = hurt.getUUID().equals(c.hirer) && by.getUUID().equals(c.roomHarley);
        return harleyHit || hirerHit;
    }

    /** a hit that would take the hirer to 1 hp or below leaves them at 1 hp, pinned, and ends the fight. */
    static boolean beaten(Contract c, ServerPlayer hirer, float amount) {
        // Example: health 6 and a hit of 5 leaves 1, which is not above 1, so health is set to 1
        // and true is returned; a hit of 4.5 leaves 1.5 and returns false.
        if (hirer.getHealth() - amount > 1.0F) return false;
        hirer.setHealth(1.0F);
        // Three 140-tick effects at extreme amplifiers, with particles hidden, hold the hirer in
        // place while the theft plays out.
        hirer.addEffect(new net.minecraft.world.effect.MobEffectInstance(
            net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 140, 255, false, false));
        hirer.addEffect(new net.minecraft.world.effect.MobEffectInstance(
            net.minecraft.world.effect.MobEffects.JUMP, 140, 250, false, false));
        hirer.addEffect(new net.minecraft.world.effect.MobEffectInstance(
            net.minecraft.world.effect.MobEffects.WEAKNESS, 140, 255, false, false));
        // Clearing roomFight keeps tick() out of the fight branch, so the next call reaches
        // steal().
        c.roomFight = false;
        c.stealStep = 1; // the theft sequence starts on the next tick
        return true;
    }

    /** per-tick driver for the room: fight, vent escape, theft, exit walk. */
    static void tick(MinecraftServer server, Contract c, ServerPlayer hirer, long now) {
        ServerLevel room = RoomBridge.level(server);
        // Step 3 is handled before looking Harley up, because she has already been discarded and
        // the lookup below would end the tick.
        if (room != null && c.ventStep == 3) {
            // she is already gone; shut the grate behind her
            if (now - c.ventAt > 10) {
                grate(room, false);
                c.ventStep = 0;
            }
            return;
        }
        // Resolves the saved UUID to a live CompanionEntity; a missing entity or any other type
        // gives null and ends the tick.
        CompanionEntity harley = room != null && c.roomHarley != null
            ? room.getEntity(c.roomHarley) instanceof CompanionEntity h ? h : null : null;
        if (harley == null) return;

        if (c.roomFight) {
            // She yields below 30% of max health: with 40 max health the cutoff is 12.
            if (harley.getHealth() < harley.getMaxHealth() * 0.3F) {
                // she gives up and bolts for the vent; the debt is written off
                c.roomFight = false;
                c.ventStep = 1;
                c.ventAt = now;
                harley.setTarget(null);
                MercData.Ledger ledger = MercData.get(room).ledger(c.hirer);
                ledger.unpaid++;
                c.owed = 0;
                CompanionProgress.get(room).setAffinity(Mercenary.HARLEY,
                    CompanionProgress.get(room).affinity(Mercenary.HARLEY) - 10);
                line(harley, hirer, "Okay, okay! Uncle! This ain't over, sugar!");
            } else if (harley.getTarget() != hirer) {
                harley.setTarget(hirer);
            }
            return;
        }
        // Only one sequence runs per tick, checked in the order vent, theft, exit.
        if (c.ventStep > 0) {
            vent(c, harley, room, now);
            return;
        }
        if (c.stealStep > 0) {
            steal(c, harley, hirer, now);
            return;
        }
        if (c.exitStep > 0) exit(c, harley, hirer, room, now);
    }

// *vent exit*

    /** point just above the vent grate. */
    static final net.minecraft.world.phys.Vec3 VENT =
        net.minecraft.world.phys.Vec3.atBottomCenterOf(HarleyRoomLayout.VENT.above());

    /**
     * Start of the slide, 0.94 blocks west of the grate point; she drops in here and slides east
     * to VENT.
     */
    static final net.minecraft.world.phys.Vec3 VENT_FROM = VENT.add(-0.94, 0, 0);

    /**
     * How far below VENT_FROM she is placed for the slide.
     */
    static final double DIVE_DROP = 1.37;

    static final int DIVE_TICKS = 17; // ~0.85s

    // walk to the grate, drop into it, slide across, vanish, then close the grate
    private static void vent(Contract c, CompanionEntity harley, ServerLevel room, long now) {
        // Step 1: walk to VENT_FROM, and after 80 ticks snap there anyway.
        if (c.ventStep == 1) {
            walk(harley, VENT_FROM);
            if (harley.position().distanceTo(VENT_FROM) < 0.6 || now - c.ventAt > 80) {
                harley.getNavigation().stop();
                // AI, physics and gravity are off so she stays exactly where moveTo and setPos put
                // her.
                harley.setNoAi(true);
                harley.noPhysics = true;
                harley.setNoGravity(true);
                harley.setDeltaMovement(Vec3.ZERO);
                // A yaw of -90 faces positive X, the direction of the slide.
                float east = -90.0F;
                harley.moveTo(VENT_FROM.x, VENT_FROM.y - DIVE_DROP, VENT_FROM.z, east, 0.0F);
                harley.setYHeadRot(east);
                harley.setYBodyRot(east);
                grate(room, true);
                harley.playKitClip("vent_escape");
                c.ventStep = 2;
                c.ventAt = now;
            }
            return;
        }
        long t = now - c.ventAt;
        if (c.ventStep == 2) {
            // u stays 0 until tick 5, then rises by 1/9 per tick to reach 1 at tick 14; at t=9 she
            // is 4/9 of the way. She is removed at tick 17.
            double u = Mth.clamp((t - 5) / 9.0, 0.0, 1.0);
            Vec3 at = VENT_FROM.lerp(VENT, u);
            // Y stays at the dropped height; only X and Z are interpolated.
            harley.setPos(at.x, VENT_FROM.y - DIVE_DROP, at.z);
            if (t >= DIVE_TICKS) {
                // Leaves without the poof effect that the door exit uses.
                leave(c, harley, room, /*poof*/ false);
                // Set after leave(), which zeroes ventStep, so tick() still runs the grate-closing
                // step.
                c.ventStep = 3;
                c.ventAt = now;
            }
            return;
        }
        // Step 3: close the grate more than ten ticks after she left.
        if (t > 10) {
            grate(room, false);
            c.ventStep = 0;
        }
    }

    /**
     * Does nothing if the block at the vent position has no OPEN property.
     */
    private static void grate(ServerLevel room, boolean open) {
        net.minecraft.core.BlockPos pos = HarleyRoomLayout.VENT;
        net.minecraft.world.level.block.state.BlockState state = room.getBlockState(pos);
        if (state.hasProperty(net.minecraft.world.level.block.TrapDoorBlock.OPEN)) {
            // Flag 3 both updates neighbours and sends the change to clients.
            room.setBlock(pos, state.setValue(net.minecraft.world.level.block.TrapDoorBlock.OPEN, open), 3);
            room.playSound(null, pos, open ? net.minecraft.sounds.SoundEvents.IRON_TRAPDOOR_OPEN
                : net.minecraft.sounds.SoundEvents.IRON_TRAPDOOR_CLOSE, net.minecraft.sounds.SoundSource.BLOCKS, 1, 1);
        }
    }

    /** just inside the room's door; where Harley walks to when she leaves. */
    static final net.minecraft.world.phys.Vec3 DOOR_IN = new net.minecraft.world.phys.Vec3(
        HarleyRoomLayout.DOOR.getX() + 1.5, 65, HarleyRoomLayout.DOOR.getZ() + 0.5);

    private static void walk(CompanionEntity harley, net.minecraft.world.phys.Vec3 to) {
        harley.setNoAi(false); // pathfinding owns her legs here
        harley.getNavigation().moveTo(to.x, to.y, to.z, 1.0);
    }

    /**
     * The default leave, used by the door exit, shows the poof effect.
     */
    private static void leave(Contract c, CompanionEntity harley, ServerLevel room) {
        leave(c, harley, room, /*poof*/ true);
    }

    private static void leave(Contract c, CompanionEntity harley, ServerLevel room, boolean poof) {
        if (poof) MercJobs.poof(room, harley.position());
        // Nulling roomHarley and setting exitStep to -1 makes later ticks find no entity and makes
        // choose() reject further picks.
        harley.discard();
        c.roomHarley = null;
        c.harleyLeft = true;
        c.ventStep = 0;
        c.exitStep = -1; // retired
    }

// *theft*

    /** after beating the hirer she takes up to five random stacks, then sends them home. */
    private static void steal(Contract c, CompanionEntity harley, ServerPlayer hirer, long now) {
        // Step 1 only speaks and records the time; the walk starts on the next tick.
        if (c.stealStep == 1) {
            harley.setTarget(null); // the fight is over
            line(harley, hirer, "No pay, no contract, sugar. Them's the rules.");
            c.stealStep = 2;
            c.stealAt = now;
            return;
        }
        if (c.stealStep == 2) {
            walk(harley, hirer.position());
            // She takes once she is within 2 blocks, or after 100 ticks whatever the distance.
            if (harley.distanceTo(hirer) < 2 || now - c.stealAt > 100) {
                // take up to five random non-empty main-inventory slots
                java.util.List<String> took = new java.util.ArrayList<>();
                net.minecraft.world.entity.player.Inventory inv = hirer.getInventory();
                java.util.List<Integer> slots = new java.util.ArrayList<>();
                // Scans only the main items list; armour and offhand slots are not touched.
                for (int i = 0; i < inv.items.size(); i++) {
                    if (!inv.items.get(i).isEmpty()) slots.add(i);
                }
                // The shuffle is seeded from the player's own random source.
                java.util.Collections.shuffle(slots, new java.util.Random(hirer.getRandom().nextLong()));
                // Example: with 3 filled slots all are taken; with 12, the first 5 after shuffling
                // are.
                for (int i = 0; i < Math.min(5, slots.size()); i++) {
                    net.minecraft.world.item.ItemStack s = inv.items.get(slots.get(i));
                    // Each taken stack is listed as count and name for the chat message below.
                    took.add(s.getCount() + " " + s.getHoverName().getString());
                    inv.items.set(slots.get(i), net.minecraft.world.item.ItemStack.EMPTY);
                }
                hirer.sendSystemMessage(net.minecraft.network.chat.Component.literal(took.isEmpty()
                    ? "Harley turns out your pockets. Nothing. She looks almost sorry for you."
                    : "Harley rifles through your pockets and helps herself: "
                    + String.join(", ", took) + ".").withStyle(net.minecraft.ChatFormatting.RED));
                line(harley, hirer, took.isEmpty() ? "Broke AND rude. Wow."
                    : "Consider it a cancellation fee. Now scram!");
                c.stealStep = 3;
                c.stealAt = now;
            }
        } else if (now - c.stealAt > 40) {
            c.stealStep = 0;
            RoomBridge.sendHome(hirer);
        }
    }

// *the walk*

    /** start Harley's goodbye walk out of the room. */
    static void beginExit(Contract c, long now) {
        // Both the settled dialogue options and DONE come through here; exit(), called from
        // tick(), drives the walk itself.
        MercHideout.cutWelcome(c);
        c.exitStep = 1;
        c.exitAt = now;
    }

    private static void exit(Contract c, CompanionEntity harley, ServerPlayer hirer, ServerLevel room, long now) {
        // Optional captive, resolved from its saved UUID; null when there is none or the entity is
        // not a CompanionEntity.
        CompanionEntity captive = c.roomCaptive == null ? null
            : room.getEntity(c.roomCaptive) instanceof CompanionEntity w ? w : null;

        switch (c.exitStep) {

            case 1 -> {
                line(harley, hirer, "Contract's done, sugar. Pleasure doin' business!");
                c.exitStep = 2;
                c.exitAt = now;
            }

            case 2 -> {
                // go and warn the captive, if there is one
                if (captive == null) { c.exitStep = 4; c.exitAt = now; return; }
                walk(harley, captive.position());
                // She speaks no sooner than 30 ticks into step 2, then as soon as she is within 2
                // blocks, or at 120 ticks regardless.
                if (now - c.exitAt > 30 && (harley.distanceTo(captive) < 2 || now - c.exitAt > 120)) {
                    harley.getNavigation().stop();
                    harley.getLookControl().setLookAt(captive);
                    line(harley, hirer, threat(captive));
                    // Both branches of step 2 go straight to step 4; the switch has no case 3.
                    c.exitStep = 4;
                    c.exitAt = now;
                }
            }

            case 4 -> {
                // pause, then walk to the door and say goodbye
                if (now - c.exitAt < 50) return;
                walk(harley, DOOR_IN);
                if (harley.position().distanceTo(DOOR_IN) < 1.0 || now - c.exitAt > 200) {
                    harley.getNavigation().stop();
                    harley.getLookControl().setLookAt(hirer);
                    line(harley, hirer, "Oh, and don't break nothin'! Took me forever to decorate.");
                    c.exitStep = 5;
                    c.exitAt = now;
                }
            }

            case 5 -> {
                harley.getLookControl().setLookAt(hirer);
                // Keeps looking at the hirer, and after 70 ticks plays a door sound at her
                // position and removes her with the poof.
                if (now - c.exitAt > 70) {
                    room.playSound(null, harley.blockPosition(), net.minecraft.sounds.SoundEvents.WOODEN_DOOR_OPEN,
                        net.minecraft.sounds.SoundSource.BLOCKS, 1, 1);
                    leave(c, harley, room);
                }
            }
        }
    }

    /** parting warning for the captive, picked by profile. */
    private static String threat(CompanionEntity captive) {
        // Picks the line by the path part of the profile id, so the namespace makes no difference;
        // any other path gets the general line.
        String path = net.minecraft.resources.ResourceLocation.parse(captive.getProfileId()).getPath();
        return switch (path) {
            case "rem", "ram" -> "Be a good little maid for your new friend, sweetie. Or I come back. With the mallet.";
            case "furina" -> "Behave, your honour. Or the next trial's in my court.";
            case "emilia" -> "Aww, don't cry. Just be nice to 'em, okay? Harley's watchin'.";
            default -> "Be good for your new friend, sweetie. Or I'll come back for ya.";
        };
    }
}
