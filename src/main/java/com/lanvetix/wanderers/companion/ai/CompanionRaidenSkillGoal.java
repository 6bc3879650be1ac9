/*
 * Casts Raiden's skill when canUse finds her recruited, awake, not interacting and not passive,
 * with the skill ready, RaidenKit wanting it, and a living target in reach and sight. start faces
 * the target and casts, and the goal then holds her navigation stopped for as long as RaidenKit
 * reports the skill casting.
 */
package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.RaidenKit;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Casts Raiden's skill at her target when it is ready, within twelve blocks and on a clear line of sight.
 */
public class CompanionRaidenSkillGoal extends Goal {

    /** Blocks. */
    private static final double CAST_RANGE = 12.0;

    private final CompanionEntity companion;

    public CompanionRaidenSkillGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!RaidenKit.isHer(companion) || !companion.isRecruited()) return false;
        if (companion.isInteracting() || companion.isSleeping()) return false;
        if (companion.getAttackPolicy() == AttackPolicy.PASSIVE) return false;
        if (!RaidenKit.skillReady(companion) || !RaidenKit.wantsEye(companion)) return false;
        LivingEntity target = companion.getTarget();
        // The squared distance is compared with 12 × 12 = 144, which avoids a square root; a
        // target 13 blocks off gives 169 and fails.
        return target != null && target.isAlive()
                && companion.distanceToSqr(target) <= CAST_RANGE * CAST_RANGE
                && companion.hasLineOfSight(target);
    }

    @Override
    public boolean canContinueToUse() {
        // If castSkill leaves nothing casting, this is false on the first check and the goal ends
        // at once.
        return RaidenKit.isCastingSkill(companion);
    }

    @Override
    public void start() {
        // Face the target before casting.
        RaidenKit.faceTarget(companion);
        RaidenKit.castSkill(companion);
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
