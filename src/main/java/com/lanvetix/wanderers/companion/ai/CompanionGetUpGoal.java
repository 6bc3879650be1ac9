package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Holds movement and jumping while the companion is getting up, so no other goal moves it.
 */
public class CompanionGetUpGoal extends Goal {
    private final CompanionEntity companion;

    public CompanionGetUpGoal(CompanionEntity companion) {
        this.companion = companion;
        // MOVE and JUMP block other goals that use those flags while getting up.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        return companion.isGettingUp();
    }

    @Override
    public boolean canContinueToUse() {
        return companion.isGettingUp();
    }

    @Override
    public void start() {
        // Clears any path left from before, so the companion stays put.
        companion.getNavigation().stop();
    }
}
