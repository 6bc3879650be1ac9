package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Cooldown skill El-Fura: cast at the current target once it is ready.
 * Gates on recruited + El-Fura ready + target alive, within range and in
 * line of sight; not while interacting, sleeping or under the PASSIVE policy.
 * The companion stays still and faces the target while the cast runs.
 */
public class CompanionElFuraGoal extends Goal {
    private final CompanionEntity companion;

    /**
     * Compared squared, 196, to avoid a square root.
     */
    private static final double CAST_RANGE = 14.0;

    public CompanionElFuraGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!companion.isRecruited() || !companion.isElFuraReady()) return false;
        if (companion.isInteracting() || companion.isSleeping()) return false;
        if (companion.getAttackPolicy() == AttackPolicy.PASSIVE) return false;
        LivingEntity target = companion.getTarget();
        return target != null && target.isAlive()
                && companion.distanceToSqr(target) <= CAST_RANGE * CAST_RANGE
                && companion.hasLineOfSight(target);
    }

    @Override
    public boolean canContinueToUse() {
        // The goal lasts exactly as long as the cast; the readiness and range checks are not rerun
        // mid-cast.
        return companion.isCastingElFura();
    }

    @Override
    public void start() {
        // Cast at whatever target is current when the goal starts; canUse has just checked it is
        // alive, in range and visible.
        companion.castElFura(companion.getTarget());
    }

    @Override
    public void tick() {
        // Navigation is stopped every tick, not just at start, so the companion stays still for
        // the whole cast.
        companion.getNavigation().stop();
        LivingEntity target = companion.getTarget();
        if (target != null && target.isAlive())
            companion.getLookControl().setLookAt(target, 30, 30);
    }
}
