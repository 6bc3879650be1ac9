/*
 * Triggers the Shattering Blow when the companion is recruited, awake, not interacting and not
 * passive, has a living target and the ability is ready, and at least two living foes stand within
 * a box five blocks out on every side. start hands the current target to the cast, and the goal
 * runs until the companion stops reporting the cast.
 */
package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.combat.Threat;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Casts the Shattering Blow at the target when it is ready and enough foes crowd around the companion.
 */
public class CompanionShatteringBlowGoal extends Goal {

    /** How many living foes make the ground too small to stand on. */
    private static final int MIN_FOES = 2;
    private static final double FOE_RADIUS = 5.0;

    private final CompanionEntity companion;

    public CompanionShatteringBlowGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (!companion.isRecruited() || !companion.isShatteringBlowReady()) return false;
        if (companion.isInteracting() || companion.isSleeping()) return false;
        if (companion.getAttackPolicy() == AttackPolicy.PASSIVE) return false;
        LivingEntity target = companion.getTarget();
        if (target == null || !target.isAlive()) return false;
        // The target counts toward the two only if Threat.isFoeOf accepts it and it stands inside
        // the inflated box; a single foe, however strong, never triggers the cast.
        List<LivingEntity> foes = companion.level().getEntitiesOfClass(LivingEntity.class,
                companion.getBoundingBox().inflate(FOE_RADIUS),
                e -> e.isAlive() && Threat.isFoeOf(companion, e));
        return foes.size() >= MIN_FOES;
    }

    @Override
    public boolean canContinueToUse() {
        return companion.isCastingShatteringBlow();
    }

    @Override
    public void start() {
        companion.castShatteringBlow(companion.getTarget());
    }
}
