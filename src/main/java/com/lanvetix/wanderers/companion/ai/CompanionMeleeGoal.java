package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.RaidenKit;
import com.lanvetix.wanderers.companion.combat.HarleyKit;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/// Close the gap and swing at the target with the companion's basic attack combo,
/// routed through the companion's melee hits.
///
/// Chase speed is [CHASE_SPEED].
public class CompanionMeleeGoal extends Goal {
	private static final double CHASE_SPEED = 1.25;
	/// how often to repath toward the target while closing in
	private static final int REPATH_INTERVAL = 6;
	/// how long with no closing progress before giving up on a target
	private static final int GIVE_UP_INTERVAL = 60;
	/// how long a wrote-off target is ignored before it may be engaged again
	private static final int WRITE_OFF_INTERVAL = GIVE_UP_INTERVAL + 40;
	/// the squared distance must shrink by this much to count as progress
	private static final double PROGRESS_EPSILON = 0.25;

	/// basic combo timing; refreshed from the companion at the start of each swing
	private int[] hitTicks = {6, 15, 27};   // impact frames of a basic combo
	private int comboTicks = 34;            // total basic-attack duration
	private int comboTick = -1;             // -1 = not swinging
	private int nextHit = 0;
	private int cooldown = 0;
	private final CompanionEntity companion;
	private LivingEntity target;
	private int repath = 0;
	private double closestSqr = Double.MAX_VALUE;
	private int stuckTicks = 0;
	private boolean unreachable = false;
	/// target given up on, ignored until the timestamp passes
	private LivingEntity wroteOff = null;
	/**
	 * Starts far in the past, so no target is written off at first.
	 */
	private int wroteOffUntil = Integer.MIN_VALUE / 2;

	/// how far beyond the target's half-width to stand while swinging
	private static final double STAND_DISTANCE = 1.6;

	public CompanionMeleeGoal(CompanionEntity companion) {
		this.companion = companion;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	/// the target must be alive and not the owner, and the companion free to fight.
	/// Centralized so canUse/canContinue can't drift apart.
	private boolean valid(LivingEntity t) {
		if (t == null || !t.isAlive() || t == companion.getOwner()) return false;
		if (companion.getAttackPolicy() == AttackPolicy.PASSIVE) return false;
		if (companion.isInteracting() || companion.isCasting() || companion.isSleeping()
				|| companion.isDodging()) return false;
		return true;
	}

	@Override
	public boolean canUse() {
		// Harley never uses this goal
		if (HarleyKit.isHer(companion)) return false;
		if (!companion.isRecruited() || !companion.isMeleeFighter() || !companion.isArmedForMelee()) return false;
		LivingEntity t = companion.getTarget();
		if (!valid(t)) return false;
		// a wrote-off target stays wrote off until its timer runs out
		if (t == wroteOff && companion.tickCount < wroteOffUntil) return false;
		target = t;
		return true;
	}

	@Override
	public boolean canContinueToUse() {
		// Casting ends the goal even mid-combo. An unreachable target also ends it.
		if (companion.isCasting() || this.unreachable) return false;
		// a combo in flight always finishes
		return this.comboTick >= 0 || valid(companion.getTarget());
	}

	@Override
	public void start() {
		this.target = companion.getTarget();
		this.repath = 0;
		this.closestSqr = Double.MAX_VALUE;
		this.stuckTicks = 0;
		this.unreachable = false;
	}

	/// give up on a target: stop pathing and drop it. Only while on the ground or in
	/// water - an airborne companion isn't judged stuck.
	private void giveUp(LivingEntity t) {
		// Airborne, nothing happens here. stuckTicks stays at the limit, so giveUp is retried each
		// tick, with no pathing, until the companion lands.
		if (!companion.onGround() && !companion.isInWater()) return;
		if (companion.cartethyia() != null)
			companion.cartethyia().trace("melee goal gave up on " + t.getName().getString()
					+ String.format(" at %.1f blocks", companion.distanceTo(t)));
		this.unreachable = true;
		this.wroteOff = t;
		this.wroteOffUntil = companion.tickCount + WRITE_OFF_INTERVAL;
		companion.getNavigation().stop();
		// Clear the target only if it has not already changed.
		if (companion.getTarget() == t) companion.setTarget(null);
	}

	@Override
	public void stop() {
		if (this.comboTick >= 0 && companion.cartethyia() != null) {
			LivingEntity t = companion.getTarget();
			companion.cartethyia().trace("melee goal stopped mid-cut at tick " + this.comboTick
					+ ": casting " + companion.isCasting() + ", target " + (t == null ? "none" : t.isAlive() ? "alive" : "dead"));
		}
		target = null;
		this.comboTick = -1;
		this.nextHit = 0;
		companion.getNavigation().stop();
	}

	/// keep within standing distance of the target while swinging; the standoff
	/// radius grows with the target's hitbox.
	private void keepClose(LivingEntity t) {
		// A 0.6-wide target gives a 1.9-block standoff.
		double stand = STAND_DISTANCE + t.getBbWidth() * 0.5;
		if (companion.distanceToSqr(t) > stand * stand) {
			if (--this.repath <= 0) {
				this.repath = REPATH_INTERVAL;
				companion.getNavigation().moveTo(t, CHASE_SPEED);
			}
		} else companion.getNavigation().stop();
	}

	@Override
	public boolean requiresUpdateEveryTick() { return true; }

	@Override
	public void tick() {
		// a combo in flight finishes on the locked target
		LivingEntity t = this.comboTick >= 0 ? this.target : companion.getTarget();
		if (t == null) return;
		if (t != this.target) {
			this.closestSqr = Double.MAX_VALUE;
			this.stuckTicks = 0;
		}
		this.target = t;
		companion.getLookControl().setLookAt(t, 30.f, 30.f);
		// Default reach is 2.8 plus half the target's width, so 3.1 blocks against a 0.6-wide
		// target.
		double reach = companion.cartethyia() != null ? companion.cartethyia().swingReach(t)
				: RaidenKit.fightsAsPuppet(companion)
						? RaidenKit.puppetReach(companion, t)
				: CompanionEntity.MELEE_RANGE + t.getBbWidth() * 0.5;
		double reachSqr = reach * reach;
		// sword fighters keep stepping in while swinging instead of standing still
		boolean mobile = companion.fightsWithSword() && companion.cartethyia() == null;

		if (this.comboTick >= 0) {
			if (mobile) keepClose(t); else companion.getNavigation().stop();
			this.comboTick++;
			// A while loop, so several hit frames passed in one tick all land, in order.
			while (this.nextHit < this.hitTicks.length && this.comboTick >= this.hitTicks[this.nextHit]) {
				companion.meleeAttackHit(t, this.nextHit, this.hitTicks.length);
				this.nextHit++;
			}
			if (this.comboTick >= this.comboTicks) {
				this.comboTick = -1;
				this.nextHit = 0;
				// the cadence knob takes what the swing didn't, so blows leave the body at the stat's rate
				this.cooldown = Math.max(0, companion.basicAttackCadenceTicks() - this.comboTicks);
			}
			return;
		}
		// Cooldown only runs down between combos.
		if (this.cooldown > 0) { this.cooldown--; }

		double distSqr = companion.distanceToSqr(t);
		if (distSqr > reachSqr) {
			// reset the stuck clock when we close the range - progress is gaining ground, not being in melee range
			if (distSqr < this.closestSqr - PROGRESS_EPSILON) {
				this.closestSqr = distSqr;
				this.stuckTicks = 0;
			} else if (++this.stuckTicks >= GIVE_UP_INTERVAL) {
				this.giveUp(t);
				return;
			}
			if (--this.repath <= 0) {
				this.repath = REPATH_INTERVAL;
				// no path at all means the target is unreachable
				if (!companion.getNavigation().moveTo(t, CHASE_SPEED)) this.giveUp(t);
			}
		} else {
			// Being in reach counts as progress, so the baseline follows the current distance.
			this.closestSqr = distSqr;
			this.stuckTicks = 0;
			if (mobile) keepClose(t);
			else companion.getNavigation().stop();
			if (this.cooldown <= 0 && companion.hasLineOfSight(t)
					&& !RaidenKit.isSkillClipRunning(companion)) {
				// refresh the frames for this swing
				this.hitTicks = companion.basicAttackHitFrames();
				this.comboTicks = companion.basicAttackComboTicks();
				companion.startBasicAttack();
				this.comboTick = 0;
				this.nextHit = 0;
			}
		}
	}
}
