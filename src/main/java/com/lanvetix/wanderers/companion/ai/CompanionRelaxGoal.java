/*
 * Wanders the companion slowly around an anchor while its command mode is RELAX and it is not
 * interacting. canUse counts down a cooldown and waits for an idle navigator, start picks a random
 * reachable point and resets the cooldown, and the goal runs until that path finishes or relaxing
 * ends.
 */
package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CommandMode;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Relax mode — slow wander within {@link CommandMode#RELAX}'s radius around the restrict center
 * (or the companion's own position if unrestricted), pausing a randomized while between walks.
 */
public class CompanionRelaxGoal extends Goal {
    private final CompanionEntity companion;
    private final double speed;
    private int cooldown;

    public CompanionRelaxGoal(CompanionEntity companion, double speed) {
        this.companion = companion;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    private boolean relaxing() {
        return companion.getCommandMode() == CommandMode.RELAX && !companion.isInteracting();
    }

    @Override
    public boolean canUse() {
        if (!relaxing()) return false;
        // The post-decrement means a cooldown of 60 blocks 61 checks; it only counts down while
        // relaxing.
        if (cooldown-- > 0) return false;
        return companion.getNavigation().isDone();
    }

    @Override
    public boolean canContinueToUse() {
        return relaxing() && !companion.getNavigation().isDone();
    }

    @Override
    public void start() {
        final BlockPos anchor = companion.hasRestriction()
                ? companion.getRestrictCenter() : companion.blockPosition();
        final int radius = CommandMode.RELAX.radius;
        for (int t = 0; t < 10; t++) {
            final double ang = companion.getRandom().nextDouble() * Math.PI * 2.0;
            // The distance runs from 1 up to just under 1 + radius, so the target never sits on
            // the anchor itself.
            final double r = 1.0 + companion.getRandom().nextDouble() * radius;
            final double tx = anchor.getX() + 0.5 + Math.cos(ang) * r;
            final double tz = anchor.getZ() + 0.5 + Math.sin(ang) * r;
            // Up to ten random points are tried. If all fail the navigator stays done, so
            // canContinueToUse ends the goal at once.
            if (companion.getNavigation().moveTo(tx, anchor.getY(), tz, this.speed)) break;
        }
        // This gives 60 to 159 canUse checks before the next walk.
        this.cooldown = 60 + companion.getRandom().nextInt(100);
    }
}
