package com.lanvetix.wanderers.client.physics;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Per-bone damped spring that chases a force opposite the turn and direction of travel, plus a
 * pendulum gravity term.
 *
 * State is keyed on the entity and advanced once per entity tick; rendering lerps between the
 * last two ticks.
 */
@OnlyIn(Dist.CLIENT)
public final class SwingPhysics {
    private SwingPhysics() {}
	
	static final class Driver {
		int tick;
		boolean seeded;

		// degrees
		double yRotHead;
		double yRotBody;
		double forceHead;
		double forceBody;
		double downHeadX;
		double downBodyX;
		double moveAngle; // degrees: travel direction relative to the look
		double speed;
		double velX;
		double velZ;

		final Map<String, Bone> bones = new HashMap<>();
		final Map<String, Vector3f[]> collisionPoints = new HashMap<>();
	}

	static final class Bone {
		final double[] prev = new double[3]; // rot at the start of the last tick, degrees
		final double[] rot = new double[3];
		final double[] vel = new double[3]; // degrees per tick
	}

	/**
	 * Weak keys let a driver go once nothing else holds its entity; nothing here removes entries.
	 */
	private static final Map<CompanionEntity, Driver> DRIVERS = new WeakHashMap<>();
	private static final int MAX_CATCH_UP = 4;

	/**
	 * Drive the given swing bones from the entity's motion and write the result as a rotation
	 * delta, interpolated by {@code partialTick}.
	 */
	static void apply(CompanionEntity entity,
					  CompanionRig.Swing cfg,
					  List<GeoBone> bones,
					  Collection<GeoBone> allBones,
					  float partialTick) {
		Driver d = DRIVERS.computeIfAbsent(entity, e -> new Driver());
		// Seeding with the current yaw and velocity stops the first tick from reading a turn from
		// 0°, which would kick every bone.
		if (!d.seeded) {
			seed(d, entity.yHeadRot, entity.yBodyRot,
				 entity.getX() - entity.xo, entity.getZ() - entity.zo);
			// Also stops the first frame from running catch-up ticks.
			d.tick = entity.tickCount;
		}

		// Catch up on skipped ticks, capped so one long hitch cannot run an unbounded loop.
		int behind = entity.tickCount - d.tick;
		// When behind is zero or negative, only the interpolation below runs. When 10 ticks
		// behind, 4 run and the other 6 are dropped.
		if (behind > 0) {
			int n = Math.min(behind, MAX_CATCH_UP);
			for (int i = 0; i < n; i++) {
				// Every catch-up pass feeds the same entity values, so only the first pass sees a
				// turn; later passes get zero force.
				tickGlobals(d, entity.yHeadRot, entity.yBodyRot, entity.getXRot(),
							entity.isCrouching(), entity.getX() - entity.xo, entity.getZ() - entity.zo);
				if (cfg.colliders().isEmpty()) tickBones(d, cfg);
				else tickBonesColliding(d, cfg, allBones, entity);
			}
		}
		d.tick = entity.tickCount;

		for (GeoBone bone : bones) {
			// Config names are used as keys unchanged, so only lower-case names match here. Bones
			// without state are left untouched.
			Bone st = d.bones.get(bone.getName().toLowerCase(Locale.ROOT));
			if (st == null) continue;
			CompanionPhysics.applyRotScale(bone,
					(float) Math.toRadians(Mth.lerp(partialTick, st.prev[0], st.rot[0])),
					(float) Math.toRadians(Mth.lerp(partialTick, st.prev[1], st.rot[1])),
					(float) Math.toRadians(Mth.lerp(partialTick, st.prev[2], st.rot[2])),
					1f, 1f, 1f);
		}
	}

	// === Driver ==========================================================================

	static void seed(Driver d, double headYaw, double bodyYaw, double vx, double vz) {
		d.yRotHead = headYaw;
		d.yRotBody = bodyYaw;
		d.velX = vx;
		d.velZ = vz;
		d.seeded = true;
	}

	/** Once per tick, shared by every swing bone. */
	static void tickGlobals(Driver d,
							double headYaw, double bodyYaw, double pitch, boolean crouching,
							double vx, double vz) {
		// Uses the previous tick's velocity, so this must run before velX and velZ are
		// overwritten.
		d.moveAngle = moveAngle(d.velX, d.velZ, headYaw, pitch);
		d.velX = vx;
		d.velZ = vz;
		// The speed is scaled by 6. For example, 0.2 blocks a tick gives 1.2.
		d.speed = Math.sqrt(vx * vx + vz * vz) * 6.0;

		double lastHead = d.yRotHead;
		d.yRotHead = headYaw;
		// Wrapping stops a crossing of ±180 from reading as a full turn. For example, going from
		// 170 to -170 gives wrap(340) = -20, and -20 / 8 = -2.5.
		d.forceHead = Mth.wrapDegrees(lastHead - headYaw) / 8.0;
		d.downHeadX = pitch;

		double lastBody = d.yRotBody;
		d.yRotBody = bodyYaw;
		d.forceBody = Mth.wrapDegrees(lastBody - bodyYaw) / 8.0;
		// A crouch lowers the body's gravity target to 0.5 rad, about 28.6°.
		d.downBodyX = crouching ? Math.toDegrees(0.5) : 0.0;
	}

	/** Advance every configured bone by one tick. */
	static void tickBones(Driver d, CompanionRig.Swing cfg) {
		for (CompanionRig.SwingBone b : cfg.bones().values()) {
			Bone st = d.bones.computeIfAbsent(b.name(), k -> new Bone());
			// A root whose state does not exist yet gives null, so that bone falls back to
			// absolute gravity for the tick.
			tickBone(d, cfg, b, st, b.root() == null ? null : d.bones.get(b.root()));
		}
	}

	/** Collision pass over the swing tree; see {@link SwingCollision}. */
	private static void tickBonesColliding(Driver d,
										   CompanionRig.Swing cfg,
										   Collection<GeoBone> allBones,
										   CompanionEntity entity) {
		// Create every state up front so a parent is never null just because its key sorts later.
		for (CompanionRig.SwingBone b : cfg.bones().values()) d.bones.computeIfAbsent(b.name(), k -> new Bone());

		// Built once per tick, before any bone of this tick moves.
		SwingCollision collision = new SwingCollision(d, cfg, allBones);

		for (CompanionRig.SwingBone b : cfg.bones().values()) {
			Bone st = d.bones.get(b.name());
			tickBone(d, cfg, b, st, b.root() == null ? null : d.bones.get(b.root()));
			collision.resolve(b, st);
		}
		if (collision.pushed > 0 && entity.tickCount % 10 == 0) {
			DevHooks.client.note(String.format(Locale.ROOT,
					"swing collision: %d bones pushed out, deepest %.2f px", collision.pushed, collision.deepest * 16f));
		}
	}
	
	/** One tick of the simulation for a single bone. */
	static void tickBone(Driver d, CompanionRig.Swing cfg, CompanionRig.SwingBone b, Bone st, @Nullable Bone root) {
		// Copy before any change, so rendering lerps from where this tick began.
		System.arraycopy(st.rot, 0, st.prev, 0, 3);

		double force = b.body() ? d.forceBody : d.forceHead;
		double down = b.body() ? d.downBodyX : d.downHeadX;
		double[] r = st.rot;
		double[] v = st.vel;
		// NaN on the bone means it inherits the rig-wide gravity.
		double gravity = Double.isNaN(b.gravity()) ? cfg.gravity() : b.gravity();

		// Gravity, relative to the parent joint.
		double gx = (down - (root != null ? root.rot[0] : 0) - r[0]) * gravity;
		double gy = (0 - (root != null ? root.rot[1] : 0) - r[1]) * gravity;
		double gz = (0 - (root != null ? root.rot[2] : 0) - r[2]) * gravity;

		// Turn force, travel and centrifugal kick, split over the X and Z axes by the bone's direction.
		double sinDir = sin(b.dir());
		double cosDir = cos(b.dir());
		// The absolute value pushes the same way whichever way the entity turns.
		double kick = Math.abs(force) * cfg.centrifugal();

		v[0] += gx + (sinDir * force - cos(d.moveAngle) * d.speed + cosDir * kick);
		v[1] += gy; // no vertical axis coupling
		v[2] += gz + (cosDir * force + sin(d.moveAngle) * d.speed - sinDir * kick);

		// Friction grows with the bone's depth in the chain.
		double keep = 1.0 - cfg.friction() * Math.pow(1.5, b.depth());
		for (int i = 0; i < 3; i++) {
			v[i] *= keep;
			r[i] += v[i];
		}

		// Clamp to the per-axis limits, bouncing back at half speed.
		float[] lim = b.limits();
		// Limits are laid out as low/high pairs for X, Y, then Z. Null means the bone is
		// unclamped.
		if (lim == null) return;
		for (int axis = 0; axis < 3; axis++) {
			double low = lim[axis * 2];
			double high = lim[axis * 2 + 1];
			if (r[axis] < low) {
				r[axis] = low;
				v[axis] = -v[axis] / 2.0;
			}
			if (r[axis] > high) {
				r[axis] = high;
				v[axis] = -v[axis] / 2.0;
			}
		}
	}

	/**
	 * Angle between the travel direction and the look direction, in degrees.
	 */
	static double moveAngle(double vx, double vz, double yawDeg, double pitchDeg) {
		double yaw = Math.toRadians(yawDeg);
		double pitch = Math.toRadians(pitchDeg);
		double lx = -Math.sin(yaw) * Math.cos(pitch);
		double lz = Math.cos(yaw) * Math.cos(pitch);

		// atan covers only a half-plane, and adding 180 for negative x picks the other one. At
		// rest, 0/0 is NaN, which returns 0.
		double m = 90.0 + Math.toDegrees(Math.atan(vz / vx));
		if (vx < 0) m += 180.0;
		double l = 90.0 + Math.toDegrees(Math.atan(lz / lx));
		if (lx < 0) l += 180.0;

		// The result can be anywhere from -360 to 360 and is not wrapped. It is used only through
		// sin and cos.
		double ret = l - m;
		return Double.isNaN(ret) ? 0.0 : ret;
	}
	
	private static double sin(double deg) { return Math.sin(Math.toRadians(deg)); }
	private static double cos(double deg) { return Math.cos(Math.toRadians(deg)); }
}
