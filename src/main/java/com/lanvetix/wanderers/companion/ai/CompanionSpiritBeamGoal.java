package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.combat.Threat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Fires the Spirit Beam when it is ready and the attack policy sanctions a foe in range.
 */
public class CompanionSpiritBeamGoal extends Goal {

    private final CompanionEntity companion;

    /** Reach of the beam and of the foe scan, in blocks. */
    private static final double SCAN = 16.0;

    public CompanionSpiritBeamGoal(CompanionEntity companion) {
        // No flags are set, so the beam fires while movement and looking goals keep running.
        this.companion = companion;
    }

    @Override
    public boolean canUse() {
        if (!companion.isRecruited() || !companion.isSpiritBeamReady()) return false;
        if (companion.isInteracting() || companion.isSleeping()) return false;
        AttackPolicy p = companion.getAttackPolicy();
        if (p == AttackPolicy.PASSIVE) return false;
        // The current target within range.
        LivingEntity t = companion.getTarget();
        // Unlike the storm, the current target needs no line of sight here, only the 16-block
        // range.
        if (t != null && t.isAlive() && companion.distanceToSqr(t) <= SCAN * SCAN) return true;
        // Otherwise any foe nearby, if the policy attacks hostiles.
        return (p == AttackPolicy.HOSTILES || p == AttackPolicy.BOTH) && !companion.level()
                .getEntitiesOfClass(LivingEntity.class, companion.getBoundingBox().inflate(SCAN),
                        e -> e.isAlive() && Threat.isFoeOf(companion, e)).isEmpty();
    }

    @Override
    public boolean canContinueToUse() {
        // The shot fires in start, and the goal ends at the next check.
        return false; // one instant shot; never holds
    }

    @Override
    public void start() {
        companion.castSpiritBeam();
    }
}
