package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.Emotion;
import com.lanvetix.wanderers.companion.Moodlet;
import com.lanvetix.wanderers.companion.home.BedFinder;
import com.lanvetix.wanderers.companion.memory.EpisodeKind;
import com.lanvetix.wanderers.companion.memory.MemoryEvents;
import com.lanvetix.wanderers.companion.social.CombatState;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Companion sleep: walk to a bed when it is her bedtime, lie down, and get up
 * again once bedtime is over.
 *
 * <p><b>Whose bed.</b> A recruit turns in when her owner is asleep, in a free
 * bed near her. A <em>wild</em> Wanderer only turns in at night when she has a
 * home, and only in her own bed, in the dimension it stands in.
 *
 * <p>Being hurt lately or fighting keeps her up, or wakes her;
 * {@link #canContinueToUse} re-checks everything each tick.
 */
public class CompanionSleepGoal extends Goal {

    /** Search range for a free bed when she is recruited. */
    private static final int TRAVEL_BED_RANGE = 10;
    /** Distance from her to the bed's centre that counts as "at the bed" for lying down. */
    private static final double REACH = 2.0;
    /** So short a kip is a faint, not a night: only a full one earns the good morning. */
    private static final int RESTED_TICKS = 200;

    private final CompanionEntity companion;
    private BlockPos bed;
    private int sleptTicks;

    /** How many beds may fail before she gives up on sleeping for a while. */
    private static final int MAX_FAILED_PATHS = 5;
    /** Ticks with no net closing before we declare the bed unreachable. */
    private static final int STALL_TICKS = 100;
    /** Closing the squared gap by less than this in a tick counts as no progress. */
    private static final double PROGRESS_STEP = 0.25;

    private int repathCooldown;
    private int failedPaths;
    /** Game time before which she will not try to turn in again. */
    private long giveUpUntil;

    /** Closest approach to the chosen bed — for stall detection. */
    private double bestGap;
    private int stalledTicks;
    /** Beds she already failed to reach tonight. */
    private final Set<BlockPos> failedTonight = new HashSet<>();
    /** How often to re-issue the path. */
    private static final int REPATH_GAP = 20;

    /** How long she stays up after giving up on every bed. */
    private static final int GIVE_UP_TICKS = 6000;
    /** Within this many ticks of getting hurt she will not lie down. */
    private static final int DISTURB_TICKS = 200;
    /** After waking mid-battle she can head back in shortly, but not the very next tick. */
    private static final int WOKEN_TICKS = 600;

    public CompanionSleepGoal(CompanionEntity companion) {
        this.companion = companion;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (!(companion.level() instanceof ServerLevel level)) return false;
        // Spirits never sleep.
        if (companion.isSpirit()) return false;
        // She is already in her bed (loaded from a save, or finally arrived) —
        // hold the pose.
        if (companion.isSleeping()) {
            BlockPos at = companion.getSleepingPos().orElse(null);
            // Cache the pose's position so canContinueToUse and tick have a bed to check; if the
            // saved pose carries no position, the goal does not run.
            bed = at;
            return at != null;
        }
        if (!bedtime(level)) {
            // Bedtime is over, so the beds she failed to reach are forgotten and may be tried
            // again next night.
            failedTonight.clear();
            return false;
        }
        // After giving up, or after being woken by a fight, she stays up until this game time even
        // though it is still bedtime.
        if (level.getGameTime() < giveUpUntil) return false;
        if (disturbed()) return false;
        BlockPos target = findBed(level);
        if (target == null) return false;
        bed = target;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (!(companion.level() instanceof ServerLevel level) || bed == null) return false;
        if (!bedtime(level)) return false;
        // Hurt or fighting — wake her, and keep her up for a little while.
        if (disturbed()) {
            // She is woken here and kept up for WOKEN_TICKS: 600 ticks, thirty seconds at 20 ticks
            // a second.
            giveUpUntil = level.getGameTime() + WOKEN_TICKS;
            return false;
        }

        // A bed broken or replaced while she walks ends the goal; once she is lying down only
        // bedtime and disturbance count.
        return companion.isSleeping() || BedFinder.isBedHead(level, bed);
    }

    @Override
    public void start() {
        sleptTicks = 0;
        repathCooldown = 0;
        // Failures are counted per activation, so each new turn-in may try up to MAX_FAILED_PATHS
        // beds.
        failedPaths = 0;
        aimAt(bed);
    }

    /** Point her at a bed and reset the path/stall trackers that go with it. */
    private void aimAt(BlockPos target) {
        bed = target;
        // Starting at MAX_VALUE means the first measured gap always counts as progress.
        bestGap = Double.MAX_VALUE;
        stalledTicks = 0;
        repathCooldown = 0;
        companion.setSleepTargetBed(target);
    }

    @Override
    public void tick() {
        if (bed == null) return;

        if (companion.isSleeping()) {
            // Counts only time actually lying down, not the walk to the bed, toward RESTED_TICKS.
            sleptTicks++;
            return;
        }

        companion.getLookControl().setLookAt(Vec3.atCenterOf(bed));
        // Squared distance, to compare with REACH squared without a square root: 2.0 blocks
        // becomes 4.0.
        double gap = companion.position().distanceToSqr(Vec3.atCenterOf(bed));

        if (gap <= REACH * REACH) {
            companion.getNavigation().stop();
            companion.startSleeping(bed);
            return;
        }

        // Progress must beat the best gap by 0.25 squared units; wobbling in place does not reset
        // the stall counter, and 100 such ticks give the bed up.
        if (gap < bestGap - PROGRESS_STEP) {
            bestGap = gap;
            stalledTicks = 0;
        } else if (++stalledTicks >= STALL_TICKS) {
            abandonBed("cannot get any nearer to");
            return;
        }

        // Path only when she has nowhere to go, and not more often than REPATH_GAP.
        if (companion.getNavigation().isDone() && --repathCooldown <= 0) {
            repathCooldown = REPATH_GAP;
            if (!companion.getNavigation().moveTo(bed.getX() + 0.5, bed.getY(), bed.getZ() + 0.5, 1.0D)) {
                abandonBed("can find no way to");
            }
        }
    }

    /**
     * Give up on one bed, not on sleeping: another may still be reachable.
     * Only after {@link #MAX_FAILED_PATHS} failures does she stay up for a while.
     */
    private void abandonBed(String why) {
        BlockPos lost = bed;
        // Added before findBed is called again below, so the search skips this bed.
        failedTonight.add(lost);
        Wanderers.LOGGER.debug("[Wanderers] {} {} her bed at {}.", companion.getProfileId(), why, lost);
        companion.getNavigation().stop();
        companion.setSleepTargetBed(null);
        failedPaths++;

        Level level = companion.level();
        if (failedPaths < MAX_FAILED_PATHS && level instanceof ServerLevel server) {
            BlockPos other = findBed(server);
            // Nothing else, or the same bed again, means there is no alternative and she gives up
            // on sleeping for now.
            if (other != null && !other.equals(lost)) {
                aimAt(other);
                return;
            }
        }
        // 6000 ticks, five minutes at 20 ticks a second.
        giveUpUntil = level.getGameTime() + GIVE_UP_TICKS; // she will not try again for a while
        bed = null;
        companion.addMoodlet(Moodlet.ofMinutes(Emotion.BORED, 4, 10, "Cannot reach a bed"));
    }

    @Override
    public void stop() {
        if (companion.isSleeping()) {
            companion.stopSleeping();
            // A decent night's kip, not a snatched faint — a warm, lasting mood.
            if (sleptTicks >= RESTED_TICKS) {
                companion.addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 4, 15, "A good night's rest"));
                rememberFirstNight();
            }
        }
        companion.getNavigation().stop();
        companion.setSleepTargetBed(null);
        bed = null;
        sleptTicks = 0;
    }

    @Override
    public boolean isInterruptable() {
        // Sleep is not cut short by other goals.
        return false;
    }

    /**
     * A wild Wanderer's first night in her home.
     *
     * <p>Only when she has a home base. The memory is tagged with the home id
     * and filed only once per home.
     */
    private void rememberFirstNight() {
        // Recruits and wild Wanderers without a home (id 0) file no first-night memory.
        if (companion.isRecruited() || companion.getHomeBaseId() == 0) return;
        if (!(companion.level() instanceof ServerLevel level)) return;
        String tag = String.valueOf(companion.getHomeBaseId());
        ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
        // Checked against progress saved at the level, so it stays filed once per home id across
        // reloads.
        if (MemoryEvents.hasEverFiled(CompanionProgress.get(level), id, EpisodeKind.HOME_FIRST_NIGHT, tag)) {
            return; // already filed for this home
        }
        MemoryEvents.rememberAtHome(companion, EpisodeKind.HOME_FIRST_NIGHT, tag);
    }

    /**
     * She has been hit lately or is in a fight right now — too keyed up to
     * turn in for the night.
     */
    private boolean disturbed() {
        // Her own recent damage (under 200 ticks) or an ongoing fight both count.
        return companion.ticksSinceDamage() < DISTURB_TICKS
                || CombatState.fighting(companion);
    }

    /**
     * Whether it IS her time for it. A recruit turns in when her owner sleeps;
     * otherwise it must be night and she must have a home.
     */
    private boolean bedtime(ServerLevel level) {
        if (companion.isRecruited()) {
            // A recruit's bedtime follows her owner only while the owner is a player and is
            // sleeping; an offline or absent owner never makes it bedtime.
            return companion.getOwner() instanceof Player p && p.isSleeping();
        }
        return level.isNight() && companion.getHomeBaseId() != 0;
    }

    /** A bed to head for, or null — any free one nearby for a recruit, her own bed otherwise. */
    private BlockPos findBed(ServerLevel level) {
        // Re-checked so a call from abandonBed after bedtime has ended finds nothing.
        if (!bedtime(level)) return null;
        ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
        if (companion.isRecruited()) {
            return BedFinder.findFree(level, companion.blockPosition(), TRAVEL_BED_RANGE, 10, id, companion, failedTonight);
        }
        BlockPos own = companion.bedPos(level);
        String dim = companion.bedDimension(level);
        // Her own bed counts only if it stands in the dimension she is in now; a bed elsewhere
        // yields null.
        if (own == null || !level.dimension().location().toString().equals(dim)) return null;
        // A wild Wanderer has one bed, so once it fails she gives up for the night.
        if (failedTonight.contains(own)) return null; // already failed to reach it tonight
        return BedFinder.isUsable(level, own, CompanionProgress.get(level), id) ? own : null;
    }
}
