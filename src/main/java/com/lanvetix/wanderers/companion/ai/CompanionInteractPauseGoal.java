package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * While the companion is interacting it stands still and looks at the interacting player. The goal
 * takes the MOVE, LOOK and JUMP flags and stops navigation every tick.
 */
public class CompanionInteractPauseGoal extends Goal {
    private final CompanionEntity companion;

    public CompanionInteractPauseGoal(CompanionEntity companion) {
        this.companion = companion;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    /**
     * Holds all three flags so lower-priority movement, look and jump goals can't run while
     * interacting.
     */
    @Override
    public boolean canUse() {
        return companion.isInteracting();
    }

    @Override
    public boolean canContinueToUse() {
        return companion.isInteracting();
    }

    @Override
    public void start() {
        // Stop immediately in case a path was already set.
        companion.getNavigation().stop();
    }

    @Override
    public void tick() {
        // Keep path cleared even if something else tried to set one.
        companion.getNavigation().stop();
        LivingEntity player = companion.getInteractingPlayer();
        if (player != null) {
            // Pitch is capped by the companion's own head limit.
            companion.getLookControl().setLookAt(player, 20f, companion.getMaxHeadXRot());
        }
    }
}
