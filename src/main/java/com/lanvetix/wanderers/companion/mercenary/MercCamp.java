package com.lanvetix.wanderers.companion.mercenary;

import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;

import java.util.Iterator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Harley's rests between travel: at night and after long stretches of travel she makes camp at a campfire near her
 * position, and the fires she leaves behind are cleaned up once nobody is around.
 */
@EventBusSubscriber(modid = "wanderers")
public final class MercCamp {
    /** Travel ticks between short rests. */
    static final long REST_EVERY = 12000L;
    /** Length of a short daytime rest. */
    static final long REST_SHORT = 2400L;
    /** Camp only if the nearest player is within SEEN_FROM but not within TOO_CLOSE. */
    static final double SEEN_FROM = 96.0;
    static final double TOO_CLOSE = 20.0;
    /** Beyond this distance no player sees her, so she can be removed. */
    static final double UNSEEN = 32.0;
    /** The target player coming inside this range wakes her. */
    static final double WAKE = 14.0;
    static final double ABANDON = 128.0;
    static final long LINGER = 20L * 60;
    static final long LEAVE_MAX = 20L * 30;
    static final double SEAT_OUT = 2.3;
    static final double SEAT_DROP = 0.5;

    private MercCamp() {
    }

    /** True while Harley is resting; whenever she is, she tries to make camp. */
    static boolean resting(MinecraftServer server, Contract c, long now) {
        if (now >= c.restUntil) {
            long day = server.overworld().getDayTime();
            long tod = Math.floorMod(day, 24000L);
            // Numbers nights so that one whole night shares one index: day 13000 and day 22999
            // both give 0, and day 37000 gives 1. This lets her take a night rest at most once per
            // night.
            long night = Math.floorDiv(day - 13000L, 24000L);
            if (tod >= 13000L && tod < 23000L && c.lastNightRest != night) {
                c.lastNightRest = night;
                // Rests until time of day 23000, so at tod 15000 this is 8000 ticks.
                c.restUntil = now + (23000L - tod);
                c.travelTicks = 0L;
            } else if (c.travelTicks >= REST_EVERY) {
                c.restUntil = now + REST_SHORT;
                c.travelTicks = 0L;
            } else {
                // Each call counts as 20 travel ticks, so REST_EVERY is reached after 600 calls
                // that end here.
                c.travelTicks += 20L;
                return false;
            }
        }
        // On a failed attempt nothing is recorded, so she tries again on the next call for as long
        // as the rest lasts.
        tryCamp(server, c, now);
        return true;
    }

    // region - make camp

    private static void tryCamp(MinecraftServer server, Contract c, long now) {
        ServerLevel level = MercJobs.levelOf(server, c.vDim);
        if (level == null) {
            return; // dimension not loaded
        }
        // camp only within sight of a player, but not right next to one
        double nearest = Double.MAX_VALUE;
        for (ServerPlayer p : level.players()) {
            if (!p.isSpectator()) {
                nearest = Math.min(nearest, Math.hypot(p.getX() - c.vx, p.getZ() - c.vz));
            }
        }
        // With no non-spectator player in the level, nearest stays at MAX_VALUE and no camp is
        // made.
        if (nearest > SEEN_FROM || nearest < TOO_CLOSE) {
            return;
        }
        BlockPos fire = fireSpot(level, c.vx, c.vz);
        if (fire == null) {
            return;
        }
        BlockPos seat = seatBeside(level, fire);
        if (seat == null) {
            return;
        }
        Vec3 fireAt = Vec3.atBottomCenterOf(fire);
        Vec3 out = Vec3.atBottomCenterOf(seat).subtract(fireAt).normalize();
        // Places her 2.3 blocks from the fire centre toward the seat, just past the seat block's
        // centre. It also drops her 0.5 down, which standUp lifts again.
        Vec3 at = fireAt.add(out.scale(SEAT_OUT)).add(0, -SEAT_DROP, 0);
        // Turns the angle from her to the fire into degrees and shifts it by 90 so that she faces
        // the fire.
        float yaw = (float) (Mth.atan2(fire.getZ() + 0.5 - at.z, fire.getX() + 0.5 - at.x) * 57.2957763671875) - 90.0F;

        // She is spawned before the fire is placed, so a failed spawn leaves no campfire behind.
        CompanionEntity harley = MercJobs.spawnHarley(level, at, yaw);
        if (harley == null) {
            return; // spawn failed
        }
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(fire, Blocks.CAMPFIRE.defaultBlockState(), 3);
        sitDown(harley, yaw);
        c.campPos = fire;
        c.campDim = c.vDim;
        c.body = harley.getUUID();
        c.campLeaving = false;
        c.phase = Contract.Phase.CAMP;
        c.phaseTick = now;
        Wanderers.LOGGER.info("[Wanderers] Harley made camp at {} (job #{})", fire, c.id);
    }

    /** The nearest standable surface spot within six blocks of (vx, vz) that has a seat beside it, or null. */
    @Nullable
    private static BlockPos fireSpot(ServerLevel level, double vx, double vz) {
        int cx = Mth.floor(vx);
        int cz = Mth.floor(vz);
        // Searches square rings of growing Chebyshev radius, from the spot itself (r = 0) out to
        // 6. The first match is therefore one of the nearest.
        for (int r = 0; r <= 6; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue; // ring only - nearest spots first
                    }
                    BlockPos column = new BlockPos(cx + dx, 0, cz + dz);
                    // Only loaded columns are considered.
                    if (!level.hasChunkAt(column)) {
                        continue;
                    }
                    // This is the first block above the highest motion-blocking block, with leaves
                    // ignored.
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
                    BlockPos p = new BlockPos(column.getX(), y, column.getZ());
                    if (standable(level, p) && seatBeside(level, p) != null) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /** Two clear blocks over solid ground, with no fluid in or below. */
    private static boolean standable(ServerLevel level, BlockPos p) {
        return level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir()
                && level.getFluidState(p).isEmpty() && level.getFluidState(p.below()).isEmpty()
                && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP);
    }

    /** A standable spot two blocks out from the fire, or null. */
    @Nullable
    private static BlockPos seatBeside(ServerLevel level, BlockPos fire) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos s = fire.relative(d, 2);
            if (standable(level, s)) {
                return s;
            }
        }
        return null;
    }

    private static void sitDown(CompanionEntity harley, float yaw) {
        harley.setNoAi(true);
        harley.setSitting(true);
        harley.setYRot(yaw);
        harley.yBodyRot = yaw;
        harley.setYHeadRot(yaw);
    }

    /** Undo {@link #sitDown} - lift her back up if she is still seated, then put her back on her feet. */
    static void standUp(CompanionEntity harley) {
        if (harley.isNoAi() && harley.isSitting()) {
            // Only a body still in the sitDown state is lifted back by the SEAT_DROP half block.
            harley.setPos(harley.getX(), harley.getY() + 0.5, harley.getZ());
        }
        harley.setNoAi(false);
        harley.setSitting(false);
    }

    // endregion - make camp
    // region - camp upkeep

    /** Camp upkeep: keeps her seated, wakes her for the target, and walks her off or removes her once the rest is over. */
    static void tick(MinecraftServer server, Contract c, long now) {
        CompanionEntity harley = MercJobs.body(server, c);
        if (harley == null) {
            dissolve(server, c, now, null); // body gone - back to travelling
            return;
        }
        if (!c.campLeaving && !harley.isSitting()) {
            // Only sitting is restored here. NoAi stays as sitDown left it.
            harley.setSitting(true); // a shove or a roll shouldn't leave her standing
        }
        if (now % 20 != 0) {
            return;
        }
        ServerLevel level = (ServerLevel) harley.level();
        net.minecraft.server.level.ServerPlayer target = c.targetPlayer == null
                ? null : server.getPlayerList().getPlayer(c.targetPlayer);
        if (!c.campLeaving && target != null && target.level() == level && !target.isSpectator()
                && target.distanceTo(harley) < WAKE) {
            wake(server, c, harley, target, now);
            return;
        }
        Player near = level.getNearestPlayer(harley.getX(), harley.getY(), harley.getZ(), ABANDON,
                e -> e instanceof Player p && !p.isSpectator());
        double dist = near == null ? Double.MAX_VALUE : near.distanceTo(harley);
        if (c.campLeaving) {
            // Removed once out of sight or after LEAVE_MAX (600 ticks) of walking, whichever comes
            // first.
            if (dist > UNSEEN || now - c.campLeaveTick > LEAVE_MAX) {
                dissolve(server, c, now, harley);
            } else {
                // walk straight away from the nearest player
                Vec3 away = harley.position().add(harley.position().subtract(near.position()).normalize().scale(40.0));
                harley.getNavigation().moveTo(away.x, away.y, away.z, 1.2);
            }
            return;
        }
        if (near == null) {
            dissolve(server, c, now, harley); // no player within range
            return;
        }
        if (now >= c.restUntil) {
            // After the rest ends she is removed at once if no one is within UNSEEN. Otherwise she
            // stays up to LINGER (1200 ticks) and then walks off.
            if (dist > UNSEEN) {
                dissolve(server, c, now, harley); // nobody near enough to see her go
            } else if (now - c.restUntil > LINGER) {
                leave(c, harley, now, "Well, this was fun. Places to be!");
            }
        }
    }

    /** Stand up and start hunting the target player. */
    static void wake(MinecraftServer server, Contract c, CompanionEntity harley, net.minecraft.server.level.ServerPlayer target, long now) {
        standUp(harley);
        harley.speak("Well, well! Saved me the walk, sugar.");
        c.campLeaving = false;
        MercJobs.startHunting(c, harley, target, now);
        // This is set after startHunting, so this value is the one that stands.
        c.approach = 3;
    }

    /** Stand her up, say the line and start walking her away from camp. */
    static void leave(Contract c, CompanionEntity harley, long now, String line) {
        // Repeated calls do nothing, so the line is spoken only once.
        if (c.campLeaving) {
            return;
        }
        standUp(harley);
        harley.speak(line);
        c.campLeaving = true;
        c.campLeaveTick = now;
    }

    /** Removes her body, if any, and returns the contract to travelling. */
    private static void dissolve(MinecraftServer server, Contract c, long now, @Nullable CompanionEntity harley) {
        if (harley != null) {
            // Travel resumes from where the body stood.
            c.vx = harley.getX();
            c.vz = harley.getZ();
            MercJobs.poof((ServerLevel) harley.level(), harley.position());
            harley.discard();
        }
        CompanionProgress.get(server.overworld()).setBodyUUID(Mercenary.HARLEY, MercJobs.AWAY);
        // The rest is cut short only when she walked off. A body that vanished or was removed
        // unseen keeps restUntil, so a rest that isn't over yet brings her back to making camp.
        if (c.campLeaving) {
            c.restUntil = now; // she has left - the rest is over
        }
        c.body = null;
        c.campLeaving = false;
        c.phase = Contract.Phase.TRAVEL;
        c.phaseTick = now;
    }

    /** Hurt at camp: wakes her if the target or one of the target's companions did it, otherwise she leaves. */
    static void onHurt(MinecraftServer server, Contract c, CompanionEntity harley, @Nullable Entity by, long now) {
        if (c.campLeaving) {
            return; // already leaving
        }
        net.minecraft.server.level.ServerPlayer target = c.targetPlayer == null
                ? null : server.getPlayerList().getPlayer(c.targetPlayer);
        // The attacker is on the target's side if it is the target or a companion owned by the
        // target.
        boolean hisSide = by != null && c.targetPlayer != null && (c.targetPlayer.equals(by.getUUID())
                || (by instanceof CompanionEntity m && c.targetPlayer.equals(m.getOwnerUUID())));
        // The target must be online and in her level to be hunted. Otherwise she leaves.
        if (hisSide && target != null && target.level() == harley.level()) {
            wake(server, c, harley, target, now);
        } else {
            leave(c, harley, now, "Hey! Not while I'm off the clock!");
        }
    }

    /** Whether this entity is Harley's body sitting at the active contract's camp. */
    public static boolean atCamp(CompanionEntity e) {
        if (e.level() instanceof ServerLevel level) {
            Contract c = MercData.get(level).active();
            // False while she is walking off, even though the phase is still CAMP.
            return c != null && c.phase == Contract.Phase.CAMP && !c.campLeaving
                    && e.getUUID().equals(c.body);
        }
        return false;
    }

    // endregion - camp upkeep
    // region - the tidy-up

    /** Every 40 ticks: removes the active contract's fire once she is no longer camping, and the fires of past contracts. */
    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % 40 != 0) {
            return;
        }
        MercData data = MercData.get(server.overworld());
        Contract c = data.active();
        // The fire of the active contract waits until she has stopped camping. campPos is cleared
        // only once removeFire reports it gone.
        if (c != null && c.campPos != null && c.phase != Contract.Phase.CAMP
                && removeFire(server, c.campDim, c.campPos)) {
            c.campPos = null;
            data.touch();
        }
        java.util.Iterator<String> it = data.staleCamps.iterator();
        while (it.hasNext()) {
            // Entries have the "dim|x|y|z" form written by forget. Any entry without exactly four
            // parts is dropped.
            String[] s = it.next().split("\\|");
            if (s.length == 4 && !removeFire(server, s[0],
                    new BlockPos(Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3])))) {
                continue; // chunk unloaded or a player near - try again later
            }
            it.remove();
            data.touch();
        }
    }

    /** Book the active contract's fire for cleanup. */
    static void forget(MercData data, Contract c) {
        if (c.campPos != null) {
            data.staleCamps.add(c.campDim + "|" + c.campPos.getX() + "|" + c.campPos.getY() + "|" + c.campPos.getZ());
            c.campPos = null;
            data.touch();
        }
    }

    /** Remove a fire nobody is near - true once it's gone (or can never be reached again). */
    private static boolean removeFire(MinecraftServer server, String dim, BlockPos pos) {
        ServerLevel level = MercJobs.levelOf(server, dim);
        if (level == null) {
            // Returning true drops the entry for good.
            return true; // gone with the dimension
        }
        if (!level.hasChunkAt(pos)) {
            return false; // unloaded - try again later
        }
        if (level.getNearestPlayer(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, UNSEEN,
                e -> e instanceof Player p && !p.isSpectator()) != null) {
            return false; // a player is near - keep it for now
        }
        // Only a block that is still a campfire is removed. True is returned either way, so a
        // replaced block is forgotten.
        if (level.getBlockState(pos).is(Blocks.CAMPFIRE)) {
            level.removeBlock(pos, false);
            Wanderers.LOGGER.info("[Wanderers] Harley's campfire at {} taken away", pos);
        }
        return true;
    }

    // endregion - the tidy-up
}
