package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Keeps a spirit companion out of the fight — and out of the world — while she
 * rests.
 * <p>
 * At rest time she dissolves and stays invisible, still and without a target.
 * When rest time ends she reforms over about 0.8 seconds and becomes visible
 * again.
 */
public class CompanionSpiritRestGoal extends Goal {

    /** Ticks she takes to reform before returning — about 0.8 seconds. */
    private static final int REFORM_TICKS = 16;

    private final CompanionEntity companion;
    /**
     * -1 means still resting. From 0 upward it counts reform ticks toward REFORM_TICKS.
     */
    private int reforming = -1;
    private boolean finished;

    public CompanionSpiritRestGoal(CompanionEntity companion) {
        this.companion = companion;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        return companion.isSpirit()
                && companion.level() instanceof ServerLevel level
                && !companion.isSpiritResting()
                && restTime(level);
    }

    @Override
    public boolean canContinueToUse() {
        if (finished) return false;
        // Once reforming starts it runs to the end even if rest time comes back, so the reform is
        // never cut off partway.
        if (reforming >= 0) return true;
        return companion.level() instanceof ServerLevel level && restTime(level);
    }

    @Override
    public void start() {
        reforming = -1;
        finished = false;
        companion.getNavigation().stop();
        companion.setSpiritResting(true);
        companion.setInvisible(true);
        if (companion.level() instanceof ServerLevel level) {
            companion.spiritDissolveVfx(level);
        }
    }

    @Override
    public void tick() {
        companion.getNavigation().stop();
        companion.setDeltaMovement(0, 0, 0);
        // Done every tick so no other system can give her a target while she is hidden.
        companion.setTarget(null);
        if (!(companion.level() instanceof ServerLevel level)) return;

        if (reforming < 0 && !restTime(level)) {
            reforming = 0;
        }

        if (reforming < 0) return;

        // Becomes visible after 16 ticks, with gather progress going 0/16 up to 15/16. The
        // finished flag then ends the goal on the next check.
        if (reforming >= REFORM_TICKS) {
            companion.setInvisible(false);
            companion.setSpiritResting(false);
            companion.spiritReturnVfx(level);
            finished = true;
            return;
        }

        companion.spiritGatherVfx(level, reforming / (float) REFORM_TICKS);
        reforming++;
    }

    @Override
    public void stop() {
        // Stop always makes her visible and marks her not resting, even if she never finished
        // reforming, so she can't stay hidden.
        companion.setInvisible(false);
        companion.setSpiritResting(false);
        reforming = -1;
        finished = false;
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /** Whether it is time for her to rest. */
    private boolean restTime(ServerLevel level) {
        if (companion.isRecruited()) {
            return companion.getOwner() instanceof Player owner && owner.isSleeping();
        }
        return level.isNight() && companion.getHomeBaseId() != 0;
    }
}
