package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.companion.combat.MoonlitMelancholy;
import com.lanvetix.wanderers.companion.combat.RoseAuthority;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.companion.flight.FlightLookControl;
import com.lanvetix.wanderers.companion.flight.WingedFlight;
import com.lanvetix.wanderers.companion.flight.WingedMoveControl;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CompanionEntity extends TamableAnimal implements GeoEntity {
	// <editor-fold desc="FIELDS">
	private static final EntityDataAccessor<Integer> AUTHORITY = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> AUTHORITY_COOLDOWN = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> FLIGHT_MODE = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> DOWNED = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
	private int wingCatchTicks = -1;
	private boolean wingsCarried = false;

	private int ultimateWings = 0;

	private int skillWings = 0;

	private int ultimateWingTick = 0;
	private int eternalTidesCastHold = 0;
	// Counts down toward closing the wings; -1 when no withdraw is pending.
	private int wingsLeaveIn = -1;
	// </editor-fold>



	// <editor-fold desc="MOVEMENT (SWIM, FLIGHT LOOK, STUCK DETECTION, BODY CONTROL)">
	private void tickSwim() {
		// Runs only on the server. Riding, sleeping, downed, spirit and water-walking states all
		// leave swimming to default movement.
		if (level() instanceof ServerLevel
			&& isInWater() && !isPassenger() && !isSpirit()
			&& !isDowned() && !isSleeping() && !walksOnWater()) {
			// Air supply is counted in ticks. Below 60 she stops chasing the target and looks for
			// air instead.
			boolean breathless = getAirSupply() < 60;
			// Follow the swim target while there is air; when out of breath and
			// submerged, head straight up instead.
			Vec3 target = breathless ? null : swimTarget();
			Vec3 to;
			if (target != null) to = target.subtract(position());
			else if (breathless && isUnderWater()) to = new Vec3(0, 1, 0); // thrust for the surface
			else return; // nothing to swim toward

			double length = to.length();
			if (length < 0.6) return; // at the target - don't jitter on top of it

			// Steer directly: turn toward the target, then thrust along that facing.
			getNavigation().stop();

			// Minecraft yaw has 0 facing +Z, so the atan2 angle is shifted by 90 degrees. Pitch
			// comes out negative when the target is above.
			float wantYaw = (float) (Mth.atan2(to.z, to.x) * (180D / Math.PI)) - 90.0F;
			float wantPitch = (float) -(Mth.atan2(to.y,
				Math.sqrt(to.x * to.x + to.z * to.z)) * (180D / Math.PI));
			// Turning is limited to 7 degrees per tick on both axes, so the heading eases round
			// rather than snapping.
			float yaw = rotateTowards(getYRot(), wantYaw, 7.0F);
			float pitch = rotateTowards(getXRot(), wantPitch, 7.0F);
			setYRot(yaw);
			setXRot(pitch);
			yBodyRot = yaw;
			yHeadRot = yaw;

			// Each tick accelerate along the facing, ease off as the target
			// closes, and cap the top speed.
			Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
			// Thrust scales down linearly inside 3 blocks. At 1.5 blocks it is 0.011 per tick; at
			// 3 or more it is 0.022.
			double thrust = 0.022 * (length < 3.0 ? length / 3.0 : 1.0);
			double cap = 0.16;
			// A distant target gets faster thrust and a higher ceiling.
			if (length > 10.0) { thrust *= 1.5; cap *= 1.5; }
			Vec3 moved = getDeltaMovement().add(forward.scale(thrust));
			// The clamp is applied after adding thrust, so carried momentum cannot push past the
			// cap. Beyond 10 blocks the cap is 0.24 instead of 0.16.
			if (moved.length() > cap) moved = moved.normalize().scale(cap);
			setDeltaMovement(moved);
		}
	}

	private static float rotateTowards(float from, float to, float max) {
		// wrapDegrees takes the short way round. From 170 to -170 the difference is 20, which is
		// clamped to a 7-degree step, giving 177.
		return from + Mth.clamp(Mth.wrapDegrees(to - from), -max, max);
	}

	private boolean flying = false;

	private PathNavigation groundNavigation;

	private MoveControl groundMoveControl;
	// Debounce so flight decisions don't thrash between air and ground.
	private int flightCheck = 0;
	private int flightCommit = 0;

	private static final double FLIGHT_SPEED_BONUS = 1.2;
	private static final ResourceLocation FLIGHT_SPEED_ID =
		ResourceLocation.fromNamespaceAndPath("wanderers", "columbina_flight_speed");
	private boolean orbiting = false;

	private static final double FLIGHT_STATION_HEIGHT = 3.0;

	private static final double FLIGHT_HOLD = 6.0;

	private static final int GROUND_STUCK_TICKS = 40;

	public void setOrbiting(boolean value) { this.orbiting = value; }

	private int groundStuckTicks = 0;

	private double groundStuckBest = Double.MAX_VALUE;

	private static final int FLIGHT_CHECK_INTERVAL = 20;
	private static final int FLIGHT_COMMIT_TICKS = 60;

	public boolean groundStuck() { return groundStuckTicks >= GROUND_STUCK_TICKS; }

	private void tickGroundProgress() {
		LivingEntity owner = getOwner();
		// Flying or having no owner resets the tracker, so a later stretch on the ground starts
		// fresh.
		if (flying || owner == null) { groundStuckTicks = 0; groundStuckBest = Double.MAX_VALUE; return; }
		double gap = distanceTo(owner);
		// Only a gain of more than half a block counts as progress. After 40 ticks without one,
		// groundStuck turns true.
		if (gap < groundStuckBest - 0.5) { groundStuckBest = gap; groundStuckTicks = 0; }
		else groundStuckTicks++;
	}

	private int flightLaunch = -1;
	private Vec3 flightTarget = Vec3.ZERO;
	private LookControl groundLookControl;
	private static final int COMBAT_AIR_MAX = 160;
	private static final int COMBAT_GROUND_TICKS = 100;

	// Height of the drop below, up to 24 blocks, stopping at blocks or water.
	private double dropBelow() {
		Vec3 from = position();
		HitResult hit = level().clip(new ClipContext(from, from.add(0, -24, 0),
			ClipContext.Block.COLLIDER, ClipContext.Fluid.WATER, this));
		// A miss means no collider or water within 24 blocks, so the full probe length is
		// reported.
		if (hit.getType() == HitResult.Type.MISS) return 24.0;
		return from.y - hit.getLocation().y;
	}

	private boolean dodgingPast(int from) {
		int t0 = getDodgeAnimTick();
		// Integer.MIN_VALUE marks that no dodge has been played.
		if (t0 == Integer.MIN_VALUE) return false;
		int into = animClock() - t0;
		// The window runs from the given tick up to, but not including, tick 55 of the dodge.
		return into >= from && into < 55;
	}

	private boolean wingsStillOut() {
		int t0 = getDodgeAnimTick();
		return t0 != Integer.MIN_VALUE && animClock() - t0 < 34;
	}

	public boolean isLaunching() { return flightLaunch >= 0; }
	public Vec3 getFlightTarget() { return flightTarget; }
	public void setFlightTarget(Vec3 target) { this.flightTarget = target; }
	public boolean reachedFlightTarget() {
		// This compares squared distance, so being within 2 blocks counts as reached.
		return flightTarget.distanceToSqr(getX(), getY(), getZ()) < 4.0;
	}

	@Override
	protected BodyRotationControl createBodyControl() {
		return new BodyRotationControl(this) {
			@Override
			public void clientTick() {
				if (flying) {
					// While flying the body follows the yaw and the head is
					// clamped around it.
					yHeadRot = getYRot()
						+ Mth.clamp(Mth.degreesDifference(getYRot(), yHeadRot),
							-getMaxHeadYRot(), getMaxHeadYRot());
					yBodyRot = getYRot();
				} else {
					super.clientTick();
				}
			}
		};
	}

	public boolean isFlying() { return entityData.get(FLIGHT_MODE) != 0; }
	public int getFlightMode() { return entityData.get(FLIGHT_MODE); }
	public boolean isFlyingCombat() { return orbiting; }

	private void updateFlightMode() {
		int mode = 0;
		if (flying) {
			mode = 2;
		}
		// The value is written only when it changes, so the synced entry is not marked dirty every
		// tick.
		if (entityData.get(FLIGHT_MODE) != mode) entityData.set(FLIGHT_MODE, mode);
	}

	private void tickFlight() {
		if (level().isClientSide()) return;
		tickGroundProgress();
		updateFlightMode();

		if (flying) {
			setNoGravity(true);
		}
		if (flightCommit > 0) flightCommit--;

		// Flying too long against a ground-bound foe: land and rest a while.
		LivingEntity airFoe = getTarget();
		if (flying && airFoe != null && airFoe.isAlive()
				&& !WingedFlight.trulyAerial(airFoe)) {
			combatAirTicks++;
			if (combatAirTicks > COMBAT_AIR_MAX) {
				combatAirTicks = 0;
				endFlight();
				// This is assigned after endFlight because endFlight sets its own shorter rest of
				// 40 ticks, which would otherwise win.
				flightRest = COMBAT_GROUND_TICKS;
				return;
			}
		} else if (!flying) combatAirTicks = 0;
		// Hold position while a cast is still playing out.
		if (eternalTidesCastHold > 0) {
			eternalTidesCastHold--;
			setFlightTarget(position()); // hold station, don't glide off mid-cast
			return;
		}
		// While escaping, the escape logic owns movement.
		tickEscape();
		if (isEscaping()) return;
		// Outside a launch or orbit, hold a point above the owner while following.
		if (flying && flightLaunch < 0 && !isFlyingCombat()) {
			if (!isFollowingOwner()) {
				// Not following the owner: land.
				endFlight();
				return;
			} else {
				LivingEntity owner = getOwner();
				if (owner != null) {
					// Close to the owner with no reason to stay airborne: land.
					if (distanceToSqr(owner) <= 36.0 && !WingedFlight.shouldFly(this)) {
						endFlight();
						return;
					} else {
					// Flying but not closing the gap to the owner: count it and
					// give up on flight once it lasts too long.
					double gap = distanceTo(owner);
					// Within 8 blocks counts as keeping up and resets the counter, whatever the
					// trend.
					if (gap <= 8.0) { airStuckBest = gap; airStuckTicks = 0; }
					else if (gap < airStuckBest - 0.5) { airStuckBest = gap; airStuckTicks = 0; }
					else if (++airStuckTicks > AIR_STUCK_TICKS) {
						// Land and walk; teleport to the owner if there is no ground path.
						airStuckTicks = 0;
						airStuckBest = Double.MAX_VALUE;
						endFlight();
						// endFlight has already restored the ground navigation, so this asks for a
						// walking path.
						if (getNavigation().createPath(owner, 0) == null) {
							teleportToOwnerSpot(owner);
						}
						return;
					}
					setFlightTarget(new Vec3(owner.getX(), owner.getY() + FLIGHT_STATION_HEIGHT, owner.getZ()));
					}
				}
			}
		}

		// Take-off and landing are only re-evaluated every FLIGHT_CHECK_INTERVAL ticks.
		if (--flightCheck > 0) return;
		flightCheck = FLIGHT_CHECK_INTERVAL;

		// The rest is spent 20 ticks per check. The default 40 skips two checks and the combat
		// rest of 100 skips five.
		if (flightRest > 0) { flightRest -= FLIGHT_CHECK_INTERVAL; return; }

		// flightCommit blocks landing here for 60 ticks after take-off, even when flight is no
		// longer wanted.
		boolean wants = WingedFlight.shouldFly(this);
		if (wants && !flying) beginFlight();
		else if (!wants && flying && flightCommit <= 0) endFlight();
	}

	private void beginFlight() {
		// The ground controllers are stashed so endFlight can put them back. This must happen
		// before any of them is replaced.
		groundNavigation = navigation;
		groundMoveControl = moveControl;
		groundLookControl = lookControl;
		lookControl = new FlightLookControl(this);

		installFlightControl();

		// 3D navigation for flight; doors are passed but not opened.
		FlyingPathNavigation nav = new FlyingPathNavigation(this, level());
		nav.setCanOpenDoors(false);
		nav.setCanFloat(true);
		nav.setCanPassDoors(true);
		navigation = nav;
		flightTarget = position();
		setXRot(0.0F);
		setNoGravity(true);

		flying = true; // synced via tickFlight's updateFlightMode call
		flightCommit = FLIGHT_COMMIT_TICKS;

		wingCatchTicks = -1;
		wingsCarried = false;
		wingsLeaveIn = -1;
		if (onGround()) {
			// Starting at 10 skips the first ten launch ticks when the wings are already out.
			flightLaunch = hasWingsOut() ? 10 : 0;
			setWingPhase(hasWingsOut() ? 2 : 1);
		} else {
			// Already airborne: no launch.
			flightLaunch = -1;
			setWingPhase(hasWingsOut() ? 3 : 2);
		}
	}

	private void tickLaunch() {
		if (flightLaunch < 0) return;
		getNavigation().stop();
		if (flightLaunch == 10) setWingPhase(2);
		Vec3 v = getDeltaMovement();
		// Launch timeline: through tick 17 she hovers with horizontal speed damped, ticks 18 to 29
		// rise at 0.25 per tick, and at 30 the launch ends.
		if (flightLaunch < 18) {
			setDeltaMovement(v.x * 0.6, 0.0, v.z * 0.6);
		} else if (flightLaunch < 30) {
			setDeltaMovement(v.x * 0.8, 0.25, v.z * 0.8);
		} else {
			flightLaunch = -1;
			setWingPhase(3); // launch done: wings held open
			return;
		}
		hasImpulse = true;
		flightLaunch++;
	}

	private void installFlightControl() {
		moveControl = new WingedMoveControl(this);
		getNavigation().stop();
	}

	private int combatAirTicks = 0;

	private static final int FLIGHT_REST_TICKS = 40;
	private int flightRest = 0;
	private static final int AIR_STUCK_TICKS = 100; // ~5s of flying no-progress
	private int airStuckTicks = 0;
	private double airStuckBest = Double.MAX_VALUE;

	private void teleportToOwnerSpot(LivingEntity owner) {
		Vec3 at = owner.position();
		teleportTo(at.x, at.y, at.z);
		getNavigation().stop();
	}

	private void endFlight() {
		// Controllers are restored only if beginFlight saved them, so calling this while grounded
		// leaves them alone.
		if (groundNavigation != null) {
			navigation = groundNavigation;
			moveControl = groundMoveControl;
			groundNavigation = null;
			groundMoveControl = null;
		}
		if (groundLookControl != null) { lookControl = groundLookControl; groundLookControl = null; }
		setXRot(0.0F);
		flightRest = FLIGHT_REST_TICKS;

		orbiting = false;
		setNoGravity(false);
		flying = false; // updateFlightMode syncs mode 0 at next tickFlight
		flightLaunch = -1; // a landing mid-launch must not leave her pointing skyward
		navigation.stop();
		// This pins the move target to where she stands, so the restored control does not head for
		// a stale point.
		getMoveControl().setWantedPosition(getX(), getY(), getZ(), 1.0);
		wingsCarried = true;
		setWingPhase(3); // descent: wings open and held
	}

	private void stowWings() {
		setWingPhase(4);
		// tickWingCatch counts this down and closes the wings once it drops below zero, on the
		// 33rd call.
		wingsLeaveIn = 32;
	}

	private void tickWingCatch() {
		if (level().isClientSide()) return;
		// The decrement comes before the test, so a value of 0 fires on this tick.
		if (wingsLeaveIn >= 0 && --wingsLeaveIn < 0) setWingPhase(0);

		// The ultimate's wing formation owns the wings while it runs on the
		// ground; in the air only the launch is ticked.
		if (ultimateWings > 0) {
			ultimateWings--;
			if (flying) { tickLaunch(); return; } // airborne: formation paused, not abandoned
			// Post-increment means since is 0 on the first ground tick of the formation.
			int since = ultimateWingTick++;
			ServerLevel wingServer = level() instanceof ServerLevel sl ? sl : null;
			// Ticks 0 to 19 gather, tick 20 forms the wings as phase 6, and from tick 41 the
			// dissolve runs with its own count starting at 0.
			if (since < 20) {
				if (wingServer != null) MoonlitMelancholy.gather(this, wingServer, since);
			} else if (getWingPhase() != 6) {
				wingsLeaveIn = -1; // the formation must not be withdrawn by a pending stow
				setWingPhase(6);
				if (wingServer != null) MoonlitMelancholy.formed(this, wingServer);
			} else if (since >= 41 && wingServer != null) {
				MoonlitMelancholy.dissolve(this, wingServer, since - 41);
			}
			if (ultimateWings == 0 && getWingPhase() == 6) {
				setWingPhase(0); // wings withdraw on release
				wingsLeaveIn = -1;
			}
			return;
		}
		// Skill wings: a 30-tick wings-out beat on the ground, stowed at the
		// end if she has landed.
		if (skillWings > 0 && !flying) {
			// This assumes skillWings starts at 30, so since counts 0 to 29.
			int since = 30 - skillWings;
			skillWings--;
			if (since == 0) {
				wingsLeaveIn = -1;
				setWingPhase(hasWingsOut() ? 3 : 1);
			} else if (since == 10 && getWingPhase() == 1) setWingPhase(3);
			// The wings are stowed only on the ground; if she is still airborne they stay as they
			// are.
			if (skillWings == 0 && onGround()) stowWings();
			return;
		}
		if (flying) { tickLaunch(); return; }

		boolean able = traitValue("no_fall_damage") > 0;
		boolean grounded = onGround() || isInWater() || isDowned() || isPassenger();
		if (!able) {
			// Without the trait there is no wing catch: fold any open wings.
			if (hasWingsOut() && wingsLeaveIn < 0) stowWings();
			wingCatchTicks = -1;
			wingsCarried = false;
			return;
		}

		// A dodge at least 29 ticks old, while airborne over a drop of more than 3 blocks, becomes
		// a catch that starts at the arc phase.
		if (wingCatchTicks < 0 && !grounded && dodgingPast(29)
			&& getWingPhase() != 2 && getWingPhase() != 3 && dropBelow() > 3.0) {
			wingsCarried = false;
			wingsLeaveIn = -1;
			wingCatchTicks = 10;
			setWingPhase(2);
		}

		if (wingCatchTicks < 0) {
			if (wingsCarried) {
				if (grounded) { wingsCarried = false; stowWings(); }
			} else if (!grounded && wingsStillOut() && getWingPhase() == 0) {
				wingsCarried = true;
				setWingPhase(3); // spread the dodge's wings; release on landing
			}
		}

		if (wingCatchTicks < 0) {
			if (grounded) return;
			// Rising or barely falling never triggers a catch.
			if (fallDistance < 0.6F || getDeltaMovement().y >= 0) return;
			// The fall so far plus the drop still ahead must exceed 3 blocks. For example, 1 block
			// fallen over a 2-block drop does not catch.
			if (fallDistance + dropBelow() <= 3.0) return;
			wingsCarried = false;
			wingsLeaveIn = -1; // the falling branch owns the wings now
			if (hasWingsOut()) {
				wingCatchTicks = 10;
				setWingPhase(2); // wings already out: arc the catch, don't flare
			} else {
				// With the wings closed the catch starts at 0, so ticks 0 to 9 play the flare
				// before the arc.
				wingCatchTicks = 0;
				setWingPhase(1);
			}
		}

		// Landed or caught for too long: end the catch and stow the wings.
		if (grounded || wingCatchTicks > 600) { wingCatchTicks = -1; stowWings(); return; }

		if (wingCatchTicks == 10) setWingPhase(2);
		else if (wingCatchTicks == 52) setWingPhase(3);

		Vec3 v = getDeltaMovement();
		// Once a stow or a post-flight rest is pending, the catch only glides down at 0.1 per
		// tick.
		boolean landing = wingsLeaveIn >= 0 || flightRest > 0;
		// Catch timeline: below tick 18 the fall speed halves each tick, ticks 18 to 29 lift at
		// 0.25, then a steady -0.1 glide follows.
		double y;
		if (landing) y = -0.1;
		else if (wingCatchTicks < 18) y = v.y * 0.5;
		else if (wingCatchTicks < 30) y = 0.25;
		else y = -0.1;
		setDeltaMovement(v.x, y, v.z);
		// Clearing fallDistance every tick keeps fall damage from building up while the catch
		// runs.
		fallDistance = 0;
		hasImpulse = true;
		wingCatchTicks++;
	}
	// </editor-fold>


	// <editor-fold desc="DOWNED + HEAL SUPPRESSION">
	public boolean isDowned() { return entityData.get(DOWNED); }

	@Override
	public void heal(float amount) { if (!isDowned()) super.heal(amount); }
	// </editor-fold>

	// <editor-fold desc="AUTHORITY">
	private static final Set<String> SITTERS = Set.of("columbina", "rose_quartz");

	private BlockPos sitTargetBlock;

	private static final double AUTHORITY_RANGE = 16.0;
	private static final int AUTHORITY_WINDUP = 12;
	private static final int AUTHORITY_OUT_TICKS = 12;
	private int authorityWindup;
	private int authorityCooldown;
	private static final int AUTHORITY_COOLDOWN_DEFAULT = 20 * 120; // 2 min
	// Length of the ultimate clip in ticks.
	public static final int ULTIMATE_CLIP_TICKS = 55;
	private int authorityDuration;
	private long authorityUntil;

	private static final double AUTHORITY_TOPUP_RANGE = 15.0;
	private static final float AUTHORITY_RESCUE_HEALTH = 0.3F;

	public boolean canSit() { return SITTERS.contains(profile().id().getPath()); }
	public BlockPos getSitTargetBlock() { return sitTargetBlock; }
	/**
	 * immutable() stops a mutable position passed in from changing the stored seat later.
	 */
	public void setSitTargetBlock(BlockPos seat) { this.sitTargetBlock = seat == null ? null : seat.immutable(); }
	public int authorityCooldownTicks() { return entityData.get(AUTHORITY_COOLDOWN); }
	public boolean isAuthorityBusy() { return authorityWindup > 0 || isAuthorityActive(); }

	public int authorityTicks() { return entityData.get(AUTHORITY); }

	public boolean isUltimateWithin(int ticks) {
		int since = animClock() - getUltimateAnimTick();
		// A negative since means the stored tick lies ahead of the clock, and it is not counted.
		return since >= 0 && since < ticks;
	}
	// True while the ultimate clip is still playing.
	public boolean isUltimateClipPlaying() {
		int since = animClock() - getUltimateAnimTick();
		return since >= 0 && since < ULTIMATE_CLIP_TICKS;
	}

	public boolean isAuthorityActive() { return authorityTicks() > 0; }

	public boolean beginAuthority(ServerLevel server) {
		// Each refusal returns before any state changes, so a refused call has no side effects.
		if (!hasAuthority() || isDowned() || isCasting() || authorityCooldown > 0) return false;
		int duration = (int) abilityParam("authority", "duration_ticks");
		int most = (int) abilityParam("authority", "max_converted");
		double ceiling = abilityParam("authority", "max_target_health");
		// Zero or negative parameters refuse the authority instead of running it with nothing to
		// do.
		if (duration <= 0 || most <= 0 || ceiling <= 0) return false;
		// Switch to the profile's first form for the authority.
		List<String> bodies = CompanionRegistry.formsOf(ResourceLocation.parse(getProfileId()));
		if (!bodies.isEmpty()) setForm(bodies.get(0));
		authorityWindup = AUTHORITY_WINDUP;
		authorityDuration = duration;
		playActionAnim("authority_in");
		setTarget(null);
		getNavigation().stop();
		return true;
	}

	// Centre of the authority: the owner when nearby in the same level,
	// otherwise herself.
	private Vec3 centreOfTheRoom() {
		LivingEntity owner = getOwner();
		// 256 is 16 squared, matching AUTHORITY_RANGE.
		return owner != null && owner.level() == level() && owner.distanceToSqr(this) <= 256.0
			? owner.position() : position();
	}

	// Converts nearby hostile mobs within the health ceiling, nearest first,
	// until the conversion limit is reached. Returns how many she now holds.
	private int speakToTheRoom(ServerLevel server,
							   double radius, Vec3 centre) {
		int most = (int) abilityParam("authority", "max_converted");
		double ceiling = abilityParam("authority", "max_target_health");
		int held = RoseAuthority.heldBy(this);
		// Mobs already held count toward the limit, so a repeated call only fills the remaining
		// slots.
		if (held >= most) return held;
		// Without an owner, null is passed as the party.
		UUID party = getOwner() != null ? getOwner().getUUID() : null;
		// The search volume is a cube of side 2 * radius around the centre, not a sphere.
		AABB room = new AABB(centre.x - radius, centre.y - radius, centre.z - radius,
			centre.x + radius, centre.y + radius, centre.z + radius);
		List<Mob> around = server.getEntitiesOfClass(Mob.class, room,
			m -> m.isAlive() && !(m instanceof CompanionEntity)
				&& m.getMaxHealth() <= ceiling
				&& !RoseAuthority.isListening(m)
				&& Threat.isFoeOf(this, m));
		// Nearest first.
		around.sort(Comparator.comparingDouble(m -> m.position().distanceToSqr(centre)));
		for (Mob mob : around) {
			if (held >= most) break;
			RoseAuthority.convert(mob, this, party, authorityUntil);
			held++;
		}
		return held;
	}

	private void takeAuthority(ServerLevel server) {
		int duration = authorityDuration;
		// The synced counter runs AUTHORITY_OUT_TICKS past the duration, so a duration of 200
		// keeps the authority active for 212 ticks.
		entityData.set(AUTHORITY, duration + AUTHORITY_OUT_TICKS);
		authorityUntil = server.getGameTime() + duration;
		// authorityUntil must be set before converting, because every convert call is passed it.
		int spoken = speakToTheRoom(server, AUTHORITY_RANGE, centreOfTheRoom());
		mendTheParty(server, duration);
		server.sendParticles(ParticleTypes.HEART, getX(), getY() + 1.2, getZ(), 24, 1.2, 0.8, 1.2, 0.02);
		// Different line when nothing was converted.
		speak(spoken == 0 ? "...Nothing here is small enough to listen."
			: "Enough. You don't have to do this \u2014 not today, not for me.");
	}
	// </editor-fold>
}
