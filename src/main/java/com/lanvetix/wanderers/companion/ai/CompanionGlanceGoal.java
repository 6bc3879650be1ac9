package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Turns the companion's head toward its current glance target for as long as
 * {@code glanceTargetLive()} returns one. Only takes the LOOK flag, so movement is unaffected.
 */
public class CompanionGlanceGoal extends Goal {

    private final CompanionEntity companion;

    public CompanionGlanceGoal(CompanionEntity companion) {
        this.companion = companion;
        this.setFlags(EnumSet.of(Flag.LOOK));
    }

    /**
     * Runs only while a glance target exists; a null target ends it on the next check.
     */
    @Override
    public boolean canUse() {
        return companion.glanceTargetLive() != null;
    }

    @Override
    public boolean canContinueToUse() {
        return companion.glanceTargetLive() != null;
    }

    @Override
    public void tick() {
        Entity target = companion.glanceTargetLive();
        // Checked again because the target can lapse between canContinueToUse and tick.
        if (target != null) {
            // A 30-degree turn limit per tick gives a quick but not instant head turn.
            companion.getLookControl().setLookAt(target, 30.0f, 30.0f);
        }
    }
}
