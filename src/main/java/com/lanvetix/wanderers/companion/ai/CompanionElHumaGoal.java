package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Cooldown skill El-Huma: cast at the current target once it is ready and
 * the target is in line of sight between the skill's minimum and maximum
 * range. Not while interacting, sleeping or under the PASSIVE policy.
 */
public class CompanionElHumaGoal extends Goal {
    private final CompanionEntity companion;

    public CompanionElHumaGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!companion.isRecruited() || !companion.isElHumaReady()) return false;
        if (companion.isInteracting() || companion.isSleeping()) return false;
        if (companion.getAttackPolicy() == AttackPolicy.PASSIVE) return false;
        LivingEntity target = companion.getTarget();
        if (target == null || !target.isAlive() || !companion.hasLineOfSight(target)) return false;
        double d2 = companion.distanceToSqr(target);
        double min = companion.elHumaMinRange(), max = companion.elHumaRange();
        // Both bounds are compared squared and inclusive; a target closer than the minimum range
        // is never cast at.
        return d2 >= min * min && d2 <= max * max;
    }

    @Override
    public boolean canContinueToUse() {
        return companion.isCastingElHuma();
    }

    @Override
    public void start() {
        // Stopped only once at start; unlike El-Fura, tick does not stop navigation again.
        companion.getNavigation().stop();
        companion.castElHuma(companion.getTarget());
    }

    @Override
    public void tick() {
        LivingEntity target = companion.getTarget();
        // Facing follows the current target each tick without checking that it is still alive.
        if (target != null) companion.getLookControl().setLookAt(target, 30, 30);
    }
}
