package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * While the companion is revealing it holds still and carries no attack
 * target. The goal claims the {@code MOVE}, {@code LOOK} and {@code JUMP}
 * flags so no other movement goal runs meanwhile.
 */
public class CompanionClairvoyanceGoal extends Goal {

    private final CompanionEntity companion;

    public CompanionClairvoyanceGoal(CompanionEntity companion) {
        this.companion = companion;
        // JUMP is claimed too so no goal can make the companion jump while revealing.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        return companion.isRevealing();
    }

    @Override
    public boolean canContinueToUse() {
        return companion.isRevealing();
    }

    @Override
    public void start() {
        companion.getNavigation().stop();
    }

    @Override
    public void tick() {
        companion.getNavigation().stop();
        // Cleared every tick so no target picked up elsewhere survives the reveal.
        companion.setTarget(null);
    }

    @Override
    public boolean isInterruptable() {
        // Nothing else may take over while revealing.
        return false;
    }
}
