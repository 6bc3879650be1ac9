/*
 * Throws the shield at the current target only when the companion is recruited, its shield throw
 * is ready, it isn't interacting, its policy isn't passive, and the target is alive, visible and
 * in range. Start passes that target to castShieldThrow, and the goal then runs for as long as the
 * entity reports a throw in progress.
 */
package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Throws the shield at a visible target between {@link #MIN_RANGE} and {@link #MAX_RANGE}
 * away. The throw itself is managed by the entity; this goal holds still and watches the
 * target while it lasts.
 */
public class CompanionShieldThrowGoal extends Goal {

    private static final double MIN_RANGE = 5.0;
    private static final double MAX_RANGE = 16.0;

    private final CompanionEntity companion;

    public CompanionShieldThrowGoal(CompanionEntity companion) {
        this.companion = companion;
        // Claiming MOVE and LOOK keeps other goals that need those controls from running during
        // the throw.
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!companion.isRecruited() || !companion.isShieldThrowReady()) return false;
        if (companion.isInteracting()) return false;
        if (companion.getAttackPolicy() == AttackPolicy.PASSIVE) return false;
        LivingEntity target = companion.getTarget();
        if (target == null || !target.isAlive() || !companion.hasLineOfSight(target)) return false;
        double distanceSqr = companion.distanceToSqr(target);
        // Distances are compared squared: a target 4 blocks away gives 16, below 25, and is
        // rejected; one exactly 16 away gives 256 and is accepted, since both bounds are
        // inclusive.
        return distanceSqr >= MIN_RANGE * MIN_RANGE && distanceSqr <= MAX_RANGE * MAX_RANGE;
    }

    @Override
    public boolean canContinueToUse() {
        // Range, sight and target are not rechecked here; the goal ends only when the entity stops
        // reporting a throw.
        return companion.isThrowingShield();
    }

    @Override
    public void start() {
        companion.castShieldThrow(companion.getTarget());
    }

    @Override
    public void tick() {
        // Repeated every tick rather than once in start, so any path set while the throw lasts is
        // cancelled.
        companion.getNavigation().stop();
        LivingEntity target = companion.getTarget();
        if (target != null && target.isAlive()) {
            companion.getLookControl().setLookAt(target, 30f, 30f);
        }
    }
}
