package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Jumps to stay afloat in water deep enough to swim in, and in lava.
 * Suppressed while the companion wants to dive.
 */
public class CompanionFloatGoal extends Goal {
    private final CompanionEntity companion;

    public CompanionFloatGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Goal.Flag.JUMP));
        // Set once here, so paths may cross water from the moment the goal is built.
        companion.getNavigation().setCanFloat(true);
    }

    @Override
    public boolean canUse() {
        if (companion.wantsToDive()) return false;                  // dives manage their own depth
        // Water must be deeper than the jump threshold, so shallow water does not trigger jumping;
        // lava has no depth check.
        return (companion.isInWater() && companion.getFluidHeight(FluidTags.WATER) > companion.getFluidJumpThreshold())
                || companion.isInLava();
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        // Jumps on about 80% of ticks, not every tick.
        if (companion.getRandom().nextFloat() < 0.8F) companion.getJumpControl().jump();
    }
}
