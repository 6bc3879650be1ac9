package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CommandMode;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.OwnerPrefs;
import com.lanvetix.wanderers.companion.party.PartyFormation;
import com.lanvetix.wanderers.companion.social.CombatRole;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Moves a walking companion or spirit after its owner in FOLLOW mode. It paths to a formation
 * slot, boards the owner's vehicle when close, and teleports back when too far behind or stuck.
 * Flying companions never start or keep this goal.
 */
public class CompanionFollowGoal extends Goal {
	private static final float SPRINT_DISTANCE = 8.0F;

	private final CompanionEntity companion;
	private final LevelReader level;
	private final double speed;
	private final float startDistance;
	private final float stopDistance;
	private final float teleportDistance;
	private static final double FLYING_STATION = 2.5;
	private static final double FLYING_HEIGHT = 1.4;
	/// how far a walker may drift from its formation slot while the owner moves
	private static final double SLOT_ENGAGE = 3.5;

	/**
	 * Stuck checks run every 10 ticks, and each one without progress adds 10. Six such checks in a
	 * row, 60 ticks, trigger a teleport.
	 */
	private static final int STUCK_TICKS = 60;
	/// how much the gap to the owner must close each stuck-check to count as progress
	private static final double PROGRESS_EPSILON = 1.0;
	/// positional change that still counts as "moving" even when the gap isn't closing
	private static final double MOVED_EPSILON = 1.0;
	// ring placement around the vehicle, and the radius inside which a companion
	// can board instead of walking to it
	private static final double VEHICLE_SPREAD = 1.6;
	private static final double BOARD_RANGE = 4.0;

	private LivingEntity owner;
	private int timeToRecalcPath;
	/**
	 * Holds the water malus that was in place before start(), so stop() can put it back.
	 */
	private float oldWaterCost;
	/// stuck detection tracks the gap to the owner shrinking, not absolute distance
	private double lastDistance = Double.MAX_VALUE;
	/// true positional progress
	private Vec3 lastPos;
	private int noProgressTicks;
	private static final float CROUCH_START = 3.0F;
	private static final float CROUCH_STOP = 2.0F;

	public CompanionFollowGoal(CompanionEntity companion, double speed, float startDistance, float stopDistance, float teleportDistance) {
		this.companion = companion;
		this.level = companion.level();
		this.speed = speed;
		this.startDistance = startDistance;
		this.stopDistance = stopDistance;
		this.teleportDistance = teleportDistance;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	/**
	 * A crouching companion starts following at 3 blocks and stops at 2, tighter than the
	 * configured distances.
	 */
	private float startDistance() { return this.companion.isShiftKeyDown() ? CROUCH_START : this.startDistance; }
	private float stopDistance() { return this.companion.isShiftKeyDown() ? CROUCH_STOP : this.stopDistance; }

	/// follow is the movement baseline; never wrest the body from an interaction,
	/// and a downed companion stays where they fell
	private boolean active() {
		return this.companion.getCommandMode() == CommandMode.FOLLOW
				&& !this.companion.isInteracting() && !this.companion.isDowned();
	}

	@Override
	public boolean canUse() {
		// flying companions are not handled by this goal
		if (this.companion.isFlying()) return false;
		LivingEntity livingentity = this.companion.getOwner();
		if (livingentity == null || livingentity.isSpectator() || !this.active()) return false;
		// a companion already riding, or one on foot close to its riding owner, takes
		// the goal regardless of distance so boarding can be handled in tick()
		if (this.companion.isPassenger()
				|| (livingentity.isPassenger() && !this.companion.isSpirit()
					&& this.companion.distanceToSqr(livingentity) <= BOARD_RANGE * BOARD_RANGE)) {
			this.owner = livingentity;
			return true;
		}
		// Squared distances avoid a square root. Inside the start distance the goal still starts
		// if a moving owner has left the companion out of its slot.
		if (this.companion.distanceToSqr(livingentity) < this.startDistance() * this.startDistance() && !outOfPlace(livingentity)) return false;
		this.owner = livingentity;
		return true;
	}

	/// true when the owner is moving and this companion has fallen out of its formation slot
	private boolean outOfPlace(LivingEntity potentialOwner) {
		Vec3 motion = potentialOwner.getDeltaMovement();
		// 0.004 is squared horizontal speed, about 0.063 blocks per tick. Below that the owner
		// counts as standing and the slot is not enforced.
		if (motion.x * motion.x + motion.z * motion.z < 0.004) return false;
		return this.companion.position().distanceToSqr(PartyFormation.travelSlot(this.companion, potentialOwner)) > SLOT_ENGAGE * SLOT_ENGAGE;
	}

	@Override
	public boolean canContinueToUse() {
		if (!this.active() || this.companion.isFlying()) return false;
		// riding is wherever the vehicle is; the goal's job is only to not prematurely stop riding
		if (this.companion.isPassenger()) return true;
		// Once the path is finished the goal ends, and canUse decides afresh whether to start
		// again.
		if (this.companion.getNavigation().isDone()) return false;
		// Keep following while the owner is beyond stop distance or the slot is more than 1.6
		// blocks off. The goal ends only when both are met.
		return this.companion.distanceToSqr(this.owner) > this.stopDistance() * this.stopDistance() ||
				this.companion.position().distanceToSqr(PartyFormation.travelSlot(this.companion, this.owner)) > 1.6 * 1.6;
	}

	@Override
	public void start() {
		this.timeToRecalcPath = 0;
		// Water costs 2.0 while following. The previous malus is saved here and restored in
		// stop().
		this.oldWaterCost = this.companion.getPathfindingMalus(PathType.WATER);
		this.companion.setPathfindingMalus(PathType.WATER, 2.0F);
		// Seed the stuck baseline with the current gap. A null lastPos makes the first check count
		// as movement.
		this.lastDistance = this.owner != null ? this.companion.distanceTo(this.owner) : Double.MAX_VALUE;
		this.lastPos = null;
	}

	@Override
	public void stop() {
		// dismount only when following no longer applies at all
		if (this.companion.isPassenger()
				&& (this.companion.getCommandMode() != CommandMode.FOLLOW || this.companion.isDowned()
					|| this.companion.getOwner() == null)) {
			this.companion.stopRiding();
		}
		this.owner = null;
		this.companion.getNavigation().stop();
		this.companion.setSprinting(false);
		this.companion.setPathfindingMalus(PathType.WATER, this.oldWaterCost);
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void tick() {
		this.companion.getLookControl().setLookAt(this.owner, 10.0F, (float)this.companion.getMaxHeadXRot());
		// While a ride is in effect, no gait change or pathing happens.
		if (this.tickRiding()) return;
		this.updateGait();

		// timeToRecalcPath is 0 after start(), so the first tick paths at once, then every 10
		// ticks.
		if (--this.timeToRecalcPath > 0) return;
		this.timeToRecalcPath = this.adjustedTickDelay(10);

		double catchUp = this.catchUpDistance();
		// too far behind, or stuck: teleport to the owner unless that is suppressed
		if ((this.companion.distanceToSqr(this.owner) >= catchUp * catchUp || this.isStuck())
				&& !this.companion.followTeleportSuppressed()) {
			this.teleportToOwner();
			// Reset even if no landing spot was found, so a failed teleport starts a fresh stuck
			// window.
			this.noProgressTicks = 0;
		} else if (this.companion.isSpirit()) {
			// a spirit heads for a point just beside and above the owner's shoulder
			float yaw = this.owner.yBodyRot * (float)(Math.PI / 180.0);
			// At yaw 0 the offset is (0.8, -1.0): one block behind the owner and 0.8 to the side,
			// at the owner's height minus 0.2.
			double ox = 0.8, oy = 1.0;
			double dx = Math.sin(yaw) * oy + Math.cos(yaw) * ox;
			double dz = -Math.cos(yaw) * oy + Math.sin(yaw) * ox;
			double tx = this.owner.getX() + dx;
			double ty = this.owner.getY() + this.owner.getBbHeight() - 0.2;
			double tz = this.owner.getZ() + dz;
			this.companion.getNavigation().moveTo(tx, ty, tz, this.speed);
		} else if (!this.companion.isFlying()) {
			// a walker travels to its slot in the party's formation
			Vec3 slot = PartyFormation.travelSlot(this.companion, this.owner);
			if (!this.companion.getNavigation().moveTo(slot.x, slot.y, slot.z, this.speed)) {
				// can't reach the slot - try to reach the owner directly instead
				if (!this.companion.getNavigation().moveTo(this.owner, this.speed)) {
					// neither path worked: count it as a full stuck window
					this.noProgressTicks += STUCK_TICKS;
				}
			}
		}
	}

	/// true when the companion has neither closed the gap to the owner nor moved
	/// for a while - the signal that the navigator is stuck.
	private boolean isStuck() {
		// A crouching companion is never judged stuck, so it is never stuck-teleported.
		if (this.companion.isShiftKeyDown()) return false;
		double dist = this.companion.distanceTo(this.owner);
		Vec3 pos = this.companion.position();
		// lastDistance only falls, so drifting away and back does not count. The gap must beat its
		// best by more than a block.
		boolean closing = dist < this.lastDistance - PROGRESS_EPSILON;
		// Moved means more than one block since the previous check, ten ticks earlier.
		boolean moved = this.lastPos == null || pos.distanceToSqr(this.lastPos) > MOVED_EPSILON * MOVED_EPSILON;
		this.lastPos = pos;
		this.lastDistance = Math.min(this.lastDistance, dist);
		if (closing || moved) {
			this.noProgressTicks = 0;
			return false;
		}
		this.noProgressTicks += this.adjustedTickDelay(10);
		return this.noProgressTicks >= STUCK_TICKS;
	}

	/// pick up the pace when the owner is sprinting or far away
	private void updateGait() {
		// Beyond 8 blocks (64 when squared) the companion sprints even if the owner walks.
		boolean shouldSprint = this.owner.isSprinting() || this.companion.distanceToSqr(this.owner) > (double) SPRINT_DISTANCE * (double) SPRINT_DISTANCE;
		// Only write the flag when it changes.
		if (this.companion.isSprinting() != shouldSprint) this.companion.setSprinting(shouldSprint);
	}

	/// distance at which the companion is teleported back to the owner: the owner's
	/// preference for players, the goal's own setting otherwise
	private double catchUpDistance() {
		double catchUp = this.owner instanceof Player player
				? (double) OwnerPrefs.of(player.getUUID()).catchUpDistance()
				: this.teleportDistance;
		// melee roles fighting a live target get extra slack before being recalled
		CombatRole role = this.companion.classification().role();
		boolean grindClass = role == CombatRole.BRUISER
				|| role == CombatRole.TANK
				|| role == CombatRole.DUELIST
				|| role == CombatRole.PALADIN
				|| role == CombatRole.ASSASSIN;
		// Example: a catch-up preference of 24 becomes 36 for a TANK fighting a live target.
		if (grindClass && this.companion.getTarget() != null && this.companion.getTarget().isAlive()) catchUp += 12.0;
		return catchUp;
	}

	private void teleportToOwner() {
		// a riding owner: try to land beside their vehicle first
		if (this.owner.isPassenger() && this.teleportBesideVehicle()) return;
		BlockPos blockPos = this.owner.blockPosition();
		// arrive BEHIND the owner - offset along their body-facing axis - not on the owner's
		// block, or the teleport lands the companion standing inside the player
		float yawRad = this.owner.yBodyRot * (float) (Math.PI / 180.0);
		double behind = 2.0;
		// At yaw 0 (facing +Z) this is two blocks toward -Z, and at yaw 90 two blocks toward +X.
		// Rounding snaps to whole blocks.
		int bx = blockPos.getX() + (int) Math.round(Math.sin(yawRad) * behind);
		int bz = blockPos.getZ() - (int) Math.round(Math.cos(yawRad) * behind);

		// Try the owner's block height first, then one block lower.
		for (int i = 0; i <= 1; ++i) {
			if (this.maybeTeleportTo(bx, blockPos.getY() + (i == 0 ? 0 : -1), bz)) return;
		}

		// behind was blocked - random fallback so the companion still gets unstuck
		for (int i = 0; i < 10; ++i) {
			int dx = this.randomIntInclusive(-3, 3);
			int dy = this.randomIntInclusive(-1, 1);
			int dz = this.randomIntInclusive(-3, 3);
			if (this.maybeTeleportTo(blockPos.getX() + dx, blockPos.getY() + dy, blockPos.getZ() + dz)) return;
		}
	}

	/// per-tick riding handling. returns true when a ride is in effect so the caller
	/// stands down and doesn't move the rider.
	private boolean tickRiding() {
		if (this.companion.isPassenger()) {
			LivingEntity ridden = this.companion.getOwner();
			// The owner must still exist and share this level to keep riding.
			if (ridden != null && !ridden.isRemoved() && ridden.level() == this.companion.level()) {
				this.owner = ridden;
				// only stay aboard while sharing the owner's vehicle
				boolean seated = this.owner.getVehicle() != null && this.owner.getVehicle() == this.companion.getVehicle();
				if (!seated) {
					this.companion.stopRiding();
					return false;
				}
				return true;
			}

			// no owner to follow: dismount
			this.companion.stopRiding();
			return false;
		}
		// on foot beside a riding owner: board their vehicle when close and first in line
		if (!this.companion.isSpirit() && this.owner.isPassenger()) {
			Entity vehicle = this.owner.getVehicle();
			// startRiding can refuse, leaving the companion to follow on foot this tick.
			if (vehicle != null && this.companion.distanceToSqr(vehicle) <= BOARD_RANGE * BOARD_RANGE
					&& this.firstInLine(vehicle) && this.companion.startRiding(vehicle)) {
				this.companion.setSprinting(false);
				return true;
			}
			return false;
		}
		return false;
	}

	/// whether this companion boards before the owner's other following companions
	/// near the vehicle: higher affinity goes first, ties break by UUID.
	private boolean firstInLine(Entity vehicle) {
		// Without a player owner there is no queue.
		if (!(this.owner instanceof Player leader)) return true;
		// Companions already riding drop out of the queue, so the next in line can board once the
		// first has.
		for (CompanionEntity other : this.companion.level().getEntitiesOfClass(CompanionEntity.class,
				vehicle.getBoundingBox().inflate(BOARD_RANGE),
				c -> c != this.companion && c.isAlive() && !c.isDowned() && !c.isPassenger()
						&& c.getCommandMode() == CommandMode.FOLLOW && c.belongsTo(leader))) {
			int mine = this.companion.getAffinity();
			int theirs = other.getAffinity();
			if (theirs > mine) return false;
			// At equal affinity the lower UUID boards first.
			if (theirs == mine && other.getUUID().compareTo(this.companion.getUUID()) < 0) return false;
		}
		return true;
	}

	private boolean teleportBesideVehicle() {
		Entity vehicle = this.owner.getVehicle();
		if (vehicle == null) return false;
		// try eight spots in a ring around the vehicle
		for (int i = 0; i < 8; ++i) {
			// Angles step by 45 degrees (0, 45 … 315), each spot 1.6 blocks from the vehicle at
			// its height.
			double angle = i * (Math.PI / 4.0);
			double x = vehicle.getX() + Math.cos(angle) * VEHICLE_SPREAD;
			double y = vehicle.getY();
			double z = vehicle.getZ() + Math.sin(angle) * VEHICLE_SPREAD;
			AABB box = this.companion.getBoundingBox().move(x - this.companion.getX(), y - this.companion.getY(), z - this.companion.getZ());
			// A spot needs room for the companion's box and somewhere to land.
			if (this.level.noCollision(this.companion, box) && this.lands(x, y, z)) {
				this.companion.moveTo(x, y, z, this.companion.getYRot(), this.companion.getXRot());
				this.companion.getNavigation().stop();
				return true;
			}
		}
		return false;
	}

	// a spot counts as landing if it is in fluid, or over solid ground that isn't fluid
	private boolean lands(double x, double y, double z) {
		BlockPos at = BlockPos.containing(x, y, z);
		// Any fluid at the spot counts as landing.
		if (!this.level.getFluidState(at).isEmpty()) return true;
		BlockPos below = at.below();
		return !this.level.getBlockState(below).getCollisionShape(this.level, below).isEmpty()
				&& this.level.getFluidState(below).isEmpty();
	}

	private boolean maybeTeleportTo(int x, int y, int z) {
		// Blocks whose centre is within 2 of the owner on both x and z are rejected. For example,
		// an owner at x 10.5 rules out blocks 9 to 11.
		if (Math.abs(x + 0.5 - this.owner.getX()) < 2.0 && Math.abs(z + 0.5 - this.owner.getZ()) < 2.0) return false;
		if (!this.canTeleportTo(new BlockPos(x, y, z))) return false;
		// Centre the companion on the block.
		this.companion.moveTo(x + 0.5, y, z + 0.5, this.companion.getYRot(), this.companion.getXRot());
		this.companion.getNavigation().stop();
		return true;
	}

	private boolean canTeleportTo(BlockPos pos) {
		PathType pathtype = WalkNodeEvaluator.getPathTypeStatic(this.companion, pos.mutable());
		if (pathtype != PathType.WALKABLE) return false;
		// Leaves below are refused even when the spot is walkable.
		if (this.level.getBlockState(pos.below()).getBlock() instanceof LeavesBlock) return false;
		BlockPos offset = pos.subtract(this.companion.blockPosition());
		return this.level.noCollision(this.companion, this.companion.getBoundingBox().move(offset));
	}

	private int randomIntInclusive(int min, int max) {
		// Both ends are inclusive: (-3, 3) draws from nextInt(7), giving -3 to 3.
		return this.companion.getRandom().nextInt(max - min + 1) + min;
	}
}
