/*
 * Decides when Raiden's puppet cast starts and keeps her still through it. canUse admits a
 * transformation already underway at once; otherwise it checks recruitment, idleness, sleep and
 * RaidenKit's wish for the puppet. start casts only if no transformation is running, and the goal
 * lasts exactly as long as RaidenKit reports one.
 */
package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.RaidenKit;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Casts Raiden's puppet and holds her in place until the transformation finishes.
 */
public class CompanionRaidenPuppetGoal extends Goal {

    private final CompanionEntity companion;

    public CompanionRaidenPuppetGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (!RaidenKit.isHer(companion)) return false;
        // A cast once begun runs to its end.
        if (RaidenKit.isTransforming(companion)) return true;
        return companion.isRecruited() && !companion.isInteracting() && !companion.isSleeping()
                && RaidenKit.wantsPuppet(companion);
    }

    @Override
    public boolean canContinueToUse() {
        return RaidenKit.isTransforming(companion);
    }

    @Override
    public void start() {
        // canUse returns true for a transformation already in progress, so this guard keeps start
        // from casting a second puppet over it.
        if (!RaidenKit.isTransforming(companion)) {
            RaidenKit.faceTarget(companion);
            RaidenKit.castPuppet(companion);
        }
    }

    @Override
    public void tick() {
        companion.getNavigation().stop();
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }
}
