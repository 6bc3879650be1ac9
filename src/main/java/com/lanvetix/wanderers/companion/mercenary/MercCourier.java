/*
 * Builds a one-off courier villager that brings a stored letter to one player. dispatch places it
 * behind the player and records the recipient, letter, visit flag and spawn time in the villager's
 * persistent data. Every server tick onTick runs a step counter: walk up, greet, look down, then
 * hand over. handOver or a player interaction delivers the letter through MercLetters and switches
 * the villager to leaving mode. If the courier can't finish, giveUp delivers the letter directly
 * or queues it in MercData, so it isn't lost when the villager is discarded.
 */
package com.lanvetix.wanderers.companion.mercenary;

import com.lanvetix.wanderers.network.EntitySpeechPayload;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Spawns a villager courier behind the player that walks up, greets them and
 * hands over a letter, then wanders off and despawns once out of sight.
 */
@EventBusSubscriber(modid = "wanderers")
public final class MercCourier {
    /**
     * Entity tag that marks courier villagers; both event handlers ignore any villager without it,
     * so ordinary villagers are untouched.
     */
    static final String TAG = "wanderers_courier";
    /**
     * Keys in the villager's persistent data: FOR is the recipient's UUID, LETTER the saved item
     * stack, VISIT a flag passed on to MercLetters, and BORN the spawn time, which is reset to the
     * hand-over time once the letter is given.
     */
    private static final String FOR = "WCourierFor";
    private static final String LETTER = "WCourierLetter";
    private static final String VISIT = "WCourierVisit";
    private static final String BORN = "WCourierBorn";
    private static final String LEAVING = "WCourierLeaving";
    /**
     * 1200 ticks, one minute at 20 ticks per second, measured from BORN; falling back to step 0
     * does not restart it.
     */
    private static final long GIVE_UP = 20 * 60;
    /**
     * STEP is the current phase (0 approach, 1 greet, 2 look down, 3 hand over) and AT is the game
     * time that phase began.
     */
    private static final String STEP = "WCourierStep";
    private static final String AT = "WCourierAt";
    /**
     * Leaving limits of 100 and 600 ticks (5 and 30 seconds) after the hand-over: the courier may
     * vanish after the first once unseen, and always vanishes after the second.
     */
    private static final long LEAVE_MIN = 100;
    private static final long LEAVE_MAX = 600;

    private MercCourier() {}

    /**
     * Returns false without spawning anything if the player is in a RoomBridge room, outside the
     * overworld, spectating, or no spot is found within 16 tries.
     */
    static boolean dispatch(ServerPlayer player, ItemStack letter, boolean visit) {
        ServerLevel level = player.serverLevel();
        if (RoomBridge.isIn(player) || level.dimension() != Level.OVERWORLD || player.isSpectator()) return false;
        BlockPos spot = spot(player);
        if (spot == null) return false;
        Villager v = EntityType.VILLAGER.create(level);
        if (v == null) return false;
        Vec3 at = Vec3.atBottomCenterOf(spot);
        // The courier takes the player's yaw, so it starts out facing the same way the player
        // does.
        v.moveTo(at.x, at.y, at.z, player.getYRot(), 0);
        v.setCustomName(Component.literal("Courier"));
        v.setCustomNameVisible(true);
        v.setInvulnerable(true);
        v.addTag(TAG);
        CompoundTag data = v.getPersistentData();
        data.putUUID(FOR, player.getUUID());
        data.put(LETTER, letter.save(level.registryAccess()));
        data.putBoolean(VISIT, visit);
        data.putLong(BORN, level.getGameTime());
        // The entity is added only after all its data is written, so its first tick already sees a
        // complete record.
        level.addFreshEntity(v);
        return true;
    }

    /**
     * Tries up to 16 random surface points 18 to 26 blocks behind the player and returns null if
     * none passes.
     */
    private static BlockPos spot(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        for (int tries = 0; tries < 16; tries++) {
            // In Minecraft yaw terms, yaw + 90 degrees points where the player faces, so the extra
            // 180 points behind them; the random term adds up to ±60 degrees, a 120-degree arc.
            double angle = Math.toRadians(player.getYRot() + 90f + 180f
                    + (level.getRandom().nextDouble() - 0.5) * 120);
            double r = 18 + level.getRandom().nextDouble() * 8;
            int x = (int) Math.floor(player.getX() + Math.cos(angle) * r);
            int z = (int) Math.floor(player.getZ() + Math.sin(angle) * r);
            // Points in unloaded chunks are skipped rather than loading them.
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos p = new BlockPos(x, y, z);
            // Rejects points more than 8 blocks above or below the player, and points whose ground
            // block holds fluid.
            if (Math.abs(y - player.getY()) > 8 || !level.getFluidState(p.below()).isEmpty()) continue;
            return p;
        }
        return null;
    }

    /**
     * Runs after each entity tick, server side only, and drives the courier through its steps.
     */
    @SubscribeEvent
    static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Villager v) || v.level().isClientSide()
                || !v.getTags().contains(TAG)) return;
        ServerLevel level = (ServerLevel) v.level();
        CompoundTag data = v.getPersistentData();
        long now = level.getGameTime();

        // The leaving check must come before the recipient check, because handOver removes FOR; in
        // the other order a leaving courier would be discarded at once instead of walking off.
        if (data.getBoolean(LEAVING)) {
            if (v.tickCount % 5 == 0) leaving(level, v, data, now);
            return;
        }

        // No recipient recorded: nothing left to deliver.
        if (!data.hasUUID(FOR)) { v.discard(); return; }

        ServerPlayer player = level.getServer().getPlayerList().getPlayer(data.getUUID(FOR));
        // The courier gives up if the recipient is offline, in another dimension or over 128
        // blocks away, or if it has spent more than GIVE_UP ticks since BORN at step 0.
        if (player == null || player.level() != level || player.distanceTo(v) > 128
                || (data.getInt(STEP) == 0 && now - data.getLong(BORN) > GIVE_UP)) {
            giveUp(level, v, player);
            return;
        }

        int step = data.getInt(STEP);
        float dist = player.distanceTo(v);
        // Step 0 walks toward the player at speed 0.65 and stops 2 blocks short; within 3 blocks
        // it moves to step 1 and halts.
        if (step == 0) {
            if (dist < 3) {
                next(v, data, now, 1);
                v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                say(v, player, "Excuse me... are you " + player.getGameProfile().getName() + "?");
            } else if (v.tickCount % 5 == 0) {
                // Repath every five ticks to keep up with a moving player.
                v.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                        new WalkTarget(player, 0.65F, 2));
                v.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(player, true));
            }
            return;
        }
        // If the player moves more than 7 blocks off during steps 1 to 3, the courier goes back to
        // approaching.
        if (dist > 7) { next(v, data, now, 0); return; }

        // Pathing is cancelled every tick during the dialogue steps so the courier stands still
        // while it talks.
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        v.getNavigation().stop();
        // Ticks spent in the current step, counted from the AT stamp set by next.
        long since = now - data.getLong(AT);
        switch (step) {
            case 1 -> {
                look(v, player);
                if (since > 55) {
                    say(v, player, "I've got something for you. Hold on...");
                    next(v, data, now, 2);
                }
            }
            case 2 -> {
                // A point 0.6 blocks ahead of the courier at floor height plus 0.1, with the
                // vertical part of its look flattened out, so it looks at the ground in front of
                // it.
                Vec3 down = v.position().add(v.getLookAngle().multiply(1, 0, 1).normalize().scale(0.6))
                        .add(0, 0.1, 0);
                v.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(down));
                v.getLookControl().setLookAt(down.x, down.y, down.z);
                if (since > 50) next(v, data, now, 3);
            }
            case 3 -> {
                look(v, player);
                if (since > 12) {
                    say(v, player, "Yep. This one's yours. From a... Miss Quinn. It smells of gunpowder.");
                    // After handOver sets LEAVING, the next tick takes the leaving branch, so step
                    // 3 does not repeat.
                    handOver(v, player);
                }
            }
            default -> {}
        }
    }

    /**
     * Every step change goes through here so AT always matches the step it times.
     */
    private static void next(Villager v, CompoundTag data, long now, int step) {
        data.putInt(STEP, step);
        data.putLong(AT, now);
    }

    private static void look(Villager v, ServerPlayer player) {
        v.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(player, true));
        v.getLookControl().setLookAt(player);
    }

    /**
     * The line shows as speech over the courier through EntitySpeechPayload and also reaches the
     * player's chat, so it can be read at a distance.
     */
    private static void say(Villager v, ServerPlayer player, String line) {
        EntitySpeechPayload.speak(v, line, 0xC9A86A);
        player.sendSystemMessage(Component.literal("<Courier> " + line));
    }

    /**
     * Called every fifth tick while leaving; since counts from the hand-over because handOver
     * reset BORN.
     */
    private static void leaving(ServerLevel level, Villager v, CompoundTag data, long now) {
        long since = now - data.getLong(BORN);
        Player near = level.getNearestPlayer(v, 64);
        // && binds tighter than ||, so the courier is unseen when no player is within 64 blocks,
        // or when the nearest one is over 20 blocks away and not looking at it.
        boolean unseen = near == null || v.distanceTo(near) > 20 && !inView(near, v);
        if ((since > LEAVE_MIN && unseen) || since > LEAVE_MAX) { v.discard(); return; }
        if (near != null) {
            // The walk target is 16 blocks straight away from the nearest player along the ground,
            // recomputed on each call.
            Vec3 away = v.position().add(v.position().subtract(near.position())
                    .multiply(1, 0, 1).normalize().scale(16));
            v.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(away, 0.55F, 1));
        }
    }

    /**
     * 0.34 is roughly the cosine of 70 degrees, so the courier counts as seen within about 70
     * degrees of the player's view direction, and only if a line of sight also exists.
     */
    private static boolean inView(Player p, Villager e) {
        Vec3 to = e.getEyePosition().subtract(p.getEyePosition()).normalize();
        return p.getLookAngle().dot(to) > 0.34 && p.hasLineOfSight(e);
    }

    /**
     * Right-clicking a courier is always cancelled, so no trade screen opens; only the recipient
     * gets the letter early this way.
     */
    @SubscribeEvent
    static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof Villager v) || !v.getTags().contains(TAG)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getEntity() instanceof ServerPlayer player
                && v.getPersistentData().hasUUID(FOR)
                && player.getUUID().equals(v.getPersistentData().getUUID(FOR))) {
            handOver(v, player);
        }
    }

    /**
     * Takes the letter out of the villager's data, puts the courier into leaving mode and gives
     * the letter to MercLetters; an empty or missing letter tag gives no item.
     */
    private static void handOver(Villager v, ServerPlayer player) {
        CompoundTag data = v.getPersistentData();
        ItemStack letter = ItemStack.parseOptional(v.level().registryAccess(), data.getCompound(LETTER));
        boolean visit = data.getBoolean(VISIT);
        // Removing FOR and LETTER means a later interaction or giveUp finds nothing to deliver, so
        // the letter is given only once.
        data.remove(FOR);
        data.remove(LETTER);
        data.putBoolean(LEAVING, true);
        data.putLong(BORN, v.level().getGameTime());
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        v.getLookControl().setLookAt(player);
        if (!letter.isEmpty()) MercLetters.handOver(player, letter, visit);
    }

    /**
     * Discards the courier in every case, but first saves the letter if it can: directly when the
     * recipient is online, even far away or in another dimension, or queued by UUID otherwise.
     */
    private static void giveUp(ServerLevel level, Villager v, ServerPlayer player) {
        CompoundTag data = v.getPersistentData();
        if (player != null && data.contains(LETTER)) {
            // Player is online: hand the letter over directly rather than lose it.
            ItemStack letter = ItemStack.parseOptional(level.registryAccess(), data.getCompound(LETTER));
            if (!letter.isEmpty()) MercLetters.handOver(player, letter, data.getBoolean(VISIT));
        } else if (data.hasUUID(FOR) && data.contains(LETTER)) {
            // Player is offline: queue the letter in the saved data.
            UUID to = data.getUUID(FOR);
            // The letter's tag is written out as text in the queued string.
            MercData.get(level).pendingBooks.add(
                    to + "|" + data.getBoolean(VISIT) + "|" + data.getCompound(LETTER));
            // Adding to the list does not mark the data dirty by itself, so touch is needed for
            // the entry to be saved.
            MercData.get(level).touch();
        }
        v.discard();
    }
}
