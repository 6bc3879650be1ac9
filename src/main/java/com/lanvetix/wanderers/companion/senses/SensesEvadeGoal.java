package com.lanvetix.wanderers.companion.senses;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/** Sudden stimulus is startling before it's informing: she moves off the spot
 * before looking. */
public class SensesEvadeGoal extends Goal {

	private final CompanionEntity companion;
	private int ticks;

	public SensesEvadeGoal(CompanionEntity companion) {
		this.companion = companion;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE));
	}

	@Override
	public boolean canUse() {
		Vec3 from = companion.senses().evadeFrom();
		if (from == null || companion.isDowned() || companion.isSleeping()
			|| companion.isFlying())
			return false;
		// Off the spot: a modest displacement, not a sprint to safety - she's
		// jumped, not bolted.
		Vec3 away = DefaultRandomPos.getPosAway(companion, 8, 4, from);
		if (away == null)
			return false;
		// evaded() is called as soon as a spot is found, even if moveTo then fails.
		companion.senses().evaded();
		return companion.getNavigation().moveTo(away.x, away.y, away.z, 1.4);
	}

	@Override
	public void start() {
		ticks = 0;
		companion.setSprinting(true);
	}

	@Override
	public boolean canContinueToUse() {
		// At most 30 ticks (1.5 seconds); stop() always clears the sprint.
		return ++ticks < 30 && !companion.getNavigation().isDone();
	}

	@Override
	public void stop() {
		companion.setSprinting(false);
	}
}
