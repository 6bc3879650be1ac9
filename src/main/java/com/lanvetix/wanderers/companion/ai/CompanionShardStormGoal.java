package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.combat.Threat;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Casts the Shard Storm when it is ready and the attack policy sanctions a foe: either the current
 * target in range and sight, or, under a hostile-attacking policy, any visible foe nearby.
 */
public class CompanionShardStormGoal extends Goal {

    /**
     * Used both as the target range (squared, 256) and as the box the nearby-foe scan grows by.
     */
    private static final double SCAN = 16.0;

    private final CompanionEntity companion;

    public CompanionShardStormGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!companion.isRecruited() || !companion.isShardStormReady()) return false;
        if (companion.isInteracting() || companion.isSleeping()) return false;
        // The policy is tested last, after the cheaper readiness and state checks.
        return sanctionedFoe();
    }

    @Override
    public boolean canContinueToUse() {
        // The goal holds for as long as the storm is being cast, whatever happens to the target.
        return companion.isCastingShardStorm();
    }

    @Override
    public void start() {
        companion.castShardStorm();
    }

    @Override
    public void tick() {
        // Stand still while casting and keep looking at the target.
        companion.getNavigation().stop();
        LivingEntity t = companion.getTarget();
        // A dead or missing target leaves his look where it was.
        if (t != null && t.isAlive()) companion.getLookControl().setLookAt(t, 30.0F, 30.0F);
    }

    /** Whether the attack policy allows casting at a foe in reach. */
    private boolean sanctionedFoe() {
        AttackPolicy p = companion.getAttackPolicy();
        if (p == AttackPolicy.PASSIVE) return false;
        // The current target within range and sight.
        LivingEntity defending = companion.getTarget();
        // Under any non-passive policy the current target counts, even if Threat would not count
        // it as a foe.
        if (defending != null && defending.isAlive()
                && companion.distanceToSqr(defending) <= SCAN * SCAN
                && companion.hasLineOfSight(defending)) return true;
        // Otherwise any visible foe nearby, if the policy attacks hostiles.
        return (p == AttackPolicy.HOSTILES || p == AttackPolicy.BOTH) && hostileNearby();
    }

    /**
     * Every foe must also be in line of sight. The box reaches past 16 blocks at its corners.
     */
    private boolean hostileNearby() {
        return !companion.level().getEntitiesOfClass(LivingEntity.class,
                companion.getBoundingBox().inflate(SCAN),
                m -> m.isAlive() && Threat.isFoeOf(companion, m) && companion.hasLineOfSight(m)).isEmpty();
    }
}
