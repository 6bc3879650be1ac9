/*
 * Gates a one-shot cast: canUse checks readiness, state and policy and counts nearby foes, start
 * fires the cast, and canContinueToUse returning false ends the goal right after, so each
 * activation casts once.
 */
package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.combat.Threat;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/// Casts Frozen World when at least two foes are close by and the attack policy
/// allows engaging them.
public class CompanionFrozenWorldGoal extends Goal {
	private final CompanionEntity companion;

	private static final double SCAN = 5.0;
	private static final int MIN_FOES = 2;

	public CompanionFrozenWorldGoal(CompanionEntity companion) { this.companion = companion; }

	@Override
	public boolean canUse() {
		if (!companion.isRecruited() || !companion.isFrozenWorldReady() || companion.isInteracting()
				|| companion.isSleeping()) return false;
		// A passive policy bails out before the entity scan is paid for.
		if (companion.getAttackPolicy() == AttackPolicy.PASSIVE) return false;
		List<LivingEntity> foes = companion.level().getEntitiesOfClass(LivingEntity.class,
				companion.getBoundingBox().inflate(SCAN), e -> e.isAlive() && Threat.isFoeOf(companion, e));
		if (foes.size() < MIN_FOES) return false;
		AttackPolicy policy = companion.getAttackPolicy();
		// Under any other policy the cast needs the companion's current target among the nearby
		// foes, so two foes without a target among them are not enough.
		return policy == AttackPolicy.HOSTILES || policy == AttackPolicy.BOTH || foes.contains(companion.getTarget());
	}

	@Override
	public boolean canContinueToUse() { return false; }

	@Override
	public void start() { companion.castFrozenWorld(); }
}
