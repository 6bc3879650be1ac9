package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Cast-hold lock: while the companion is intangible it stands rooted in
 * place; holding the MOVE, LOOK and JUMP flags keeps other goals using
 * those flags from running meanwhile.
 */
public class CompanionCastHoldGoal extends Goal {
    private final CompanionEntity companion;

    public CompanionCastHoldGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    /**
     * Activation hinges only on the intangible flag; recruitment and target are not checked.
     */
    @Override
    public boolean canUse() { return companion.isIntangible(); }

    @Override
    public boolean canContinueToUse() { return companion.isIntangible(); }

    @Override
    public void start() { companion.getNavigation().stop(); }

    @Override
    public void tick() {
        // Stopping each tick cancels any path another system sets while the hold lasts.
        companion.getNavigation().stop();
        // Cancel horizontal drift so the companion stays in place.
        companion.setDeltaMovement(0.0, companion.getDeltaMovement().y, 0.0);
    }
}
