package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CommandMode;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Follow mode for a flying companion that trails an anchor companion. The
 * spirit hovers behind and beside the anchor at just under its height, with a
 * small bob whose phase depends on the spirit's id. If it falls too far behind
 * it teleports to the anchor.
 *
 * <p>Movement steers the spirit's own velocity (see
 * {@link CompanionEntity#steerFlightToward}) rather than its pathfinder. When
 * it runs into a wall it sidesteps toward an open side, or climbs if both
 * sides are blocked.</p>
 */
public class CompanionAnchorFollowGoal extends Goal {
    /** Number of recent target points kept; the oldest one is chased. */
    private static final int TRAIL_TICKS = 8;
    /**
     * Squared distance from the spirit to the chased point below which it counts as arrived; 0.6
     * blocks, compared as 0.36.
     */
    private static final double ARRIVE_TOLERANCE = 0.6;
    /**
     * Squared horizontal speed threshold, 0.04 blocks per tick; used both to decide the anchor is
     * moving and whether the spirit's own velocity is worth facing.
     */
    private static final double ANCHOR_MOVING_SQR = 0.0016;

    private final CompanionEntity spirit;
    private final double maxSpeed;
    private final float teleportDistance;
    private CompanionEntity anchor;

    /**
     * Recent target points, oldest first. Chasing the oldest one makes the
     * spirit lag slightly behind the anchor's movement.
     */
    private final Deque<Vec3> trail = new ArrayDeque<>();

    /** The anchor's body yaw in degrees, refreshed only while the anchor is moving. */
    private float offsetYaw;

    /** Ticks spent colliding since the dodge side was last chosen. */
    private int blockedTicks;

    /** Committed sidestep direction — ±1, or 0 for "climb". */
    private int dodgeSign;

    public CompanionAnchorFollowGoal(CompanionEntity spirit, double maxSpeed, float teleportDistance) {
        this.spirit = spirit;
        this.maxSpeed = maxSpeed;
        this.teleportDistance = teleportDistance;
        // Only MOVE is claimed, so a look goal may still run alongside; faceTravel sets yaw
        // directly each tick.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    /**
     * Follow stops as soon as the spirit is interacting or has a live target it is allowed to
     * attack, leaving room for combat goals.
     */
    private boolean active() {
        return spirit.getCommandMode() == CommandMode.FOLLOW
                && !spirit.isInteracting()
                && !hasAttackTarget();
    }

    private boolean hasAttackTarget() {
        return spirit.getAttackPolicy() != AttackPolicy.PASSIVE
                && spirit.getTarget() != null
                && spirit.getTarget().isAlive();
    }

    @Override
    public boolean canUse() {
        if (!active()) return false;
        // The anchor is re-resolved every check; canContinueToUse drops the goal if a different
        // companion becomes the anchor.
        CompanionEntity found = spirit.findAnchorCompanion();
        if (found == null) return false;
        anchor = found;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return anchor != null && anchor.isAlive() && active()
                && spirit.findAnchorCompanion() == anchor;
    }

    @Override
    public void start() {
        trail.clear();
        // Seeding the yaw from the anchor keeps the first offset point behind it even when the
        // anchor is standing still.
        offsetYaw = anchor != null ? anchor.yBodyRot : spirit.yBodyRot;
        blockedTicks = 0;
    }

    @Override
    public void stop() {
        anchor = null;
        trail.clear();
        spirit.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // Stopped every tick because movement here comes from steering velocity, and a leftover
        // path would fight it.
        spirit.getNavigation().stop();
        // Squared comparison; with teleportDistance 12 the spirit teleports at 144 squared blocks
        // or more.
        if (spirit.distanceToSqr(anchor) >= teleportDistance * teleportDistance) {
            spirit.moveTo(anchor.getX(), anchor.getY() + 1.0, anchor.getZ(),
                    spirit.getYRot(), spirit.getXRot());
            spirit.setDeltaMovement(Vec3.ZERO);
            // The trail holds points near the old position; clearing it stops the spirit from
            // flying back toward them after the teleport.
            trail.clear();
            return;
        }

        // Yaw updates only while the anchor moves, so an idle anchor turning its body does not
        // swing the spirit around it.
        if (anchor.getDeltaMovement().horizontalDistanceSqr() > ANCHOR_MOVING_SQR) {
            offsetYaw = anchor.yBodyRot;
        }

        // Target point: behind and beside the anchor relative to its stored
        // facing, just under its head height, with a gentle bob.
        float yaw = offsetYaw * Mth.DEG_TO_RAD;
        // Adding the entity id offsets the phase so several spirits do not bob in unison;
        // amplitude is ±0.1 blocks, period about 52 ticks.
        double bob = Math.sin((spirit.tickCount + spirit.getId()) * 0.12) * 0.1;
        double behind = 1.0, side = 0.6;
        // With yaw 0 this gives (x + 0.6, z - 1.0): 1 block behind along the facing and 0.6 to one
        // side.
        double tx = anchor.getX() + Math.sin(yaw) * behind + Math.cos(yaw) * side;
        double tz = anchor.getZ() - Math.cos(yaw) * behind + Math.sin(yaw) * side;
        // Desired height is the anchor's bounding-box height minus 0.1, lowered by hoverHeight if
        // that spot is blocked.
        double ty = hoverHeight(tx, anchor.getY(), tz, anchor.getBbHeight() - 0.1) + bob;

        // Keep only the newest TRAIL_TICKS target points.
        trail.addLast(new Vec3(tx, ty, tz));
        while (trail.size() > TRAIL_TICKS) {
            trail.pollFirst();
        }

        // Chase the oldest point so the spirit trails the anchor's movement.
        Vec3 target = trail.peekFirst();
        if (target != null) {
            if (spirit.position().distanceToSqr(target) > (ARRIVE_TOLERANCE * ARRIVE_TOLERANCE)) {
                spirit.steerFlightToward(target, maxSpeed);
                avoidObstacle(target);
            } else {
                // Close enough: slow down and reset the dodge state.
                spirit.setDeltaMovement(spirit.getDeltaMovement().scale(0.6));
                // Marks the velocity change so it is applied and synced this tick.
                spirit.hasImpulse = true;
                blockedTicks = 0;
                dodgeSign = 0;
            }
        }
        faceTravel();
    }

    /**
     * Highest free altitude at (x, z), starting at {@code feetY + desiredOffset}
     * and stepping down by 0.25; falls back to {@code feetY + 0.15}.
     */
    private double hoverHeight(double x, double feetY, double z, double desiredOffset) {
        Level level = spirit.level();
        // For an offset of 1.7 it tries 1.7, 1.45, 1.2, 0.95, 0.7, 0.45, 0.2, then falls back to
        // 0.15 even if that spot collides.
        for (double off = desiredOffset; off > 0.15; off -= 0.25) {
            double cy = feetY + off;
            AABB box = spirit.getBoundingBox().move(x - spirit.getX(), cy - spirit.getY(), z - spirit.getZ());
            if (level.noCollision(spirit, box)) {
                return cy;
            }
        }
        return feetY + 0.15;
    }

    /**
     * While colliding horizontally, push sideways toward the chosen side,
     * re-choosing it every 20 ticks; climb when both sides are blocked.
     */
    private void avoidObstacle(Vec3 target) {
        if (!spirit.horizontalCollision) {
            // Flying free — the next obstacle gets a fresh choice of side.
            blockedTicks = 0;
            dodgeSign = 0;
            return;
        }
        // Re-choosing after more than 20 blocked ticks lets a sidestep that is not getting
        // anywhere switch sides or fall back to climbing.
        if (dodgeSign == 0 || blockedTicks > 20) {
            dodgeSign = chooseDodgeSide(target);
            blockedTicks = 0;
        }
        blockedTicks++;

        Vec3 dm = spirit.getDeltaMovement();
        if (dodgeSign == 0) {
            // Both sides blocked: climb.
            spirit.setDeltaMovement(dm.x, Math.max(dm.y, 0.25), dm.z);
            return;
        }

        // Damp horizontal speed and push sideways toward the committed side.
        Vec3 fwd = horizNorm(target.subtract(spirit.position()));
        // Perpendicular to the heading, rotated 90 degrees; its length equals maxSpeed so the
        // sidestep is as fast as normal flight.
        Vec3 lateral = new Vec3(-fwd.z, 0, fwd.x).scale(dodgeSign * maxSpeed);
        spirit.setDeltaMovement(
                dm.x * 0.6 + lateral.x,
                dm.y,
                dm.z * 0.6 + lateral.z
        );
    }

    /**
     * Returns 1 or -1 for the open side next to the way ahead, or 0 when both
     * sides are blocked.
     */
    private int chooseDodgeSide(Vec3 target) {
        Vec3 fwd = horizNorm(target.subtract(spirit.position()));
        Vec3 leftDir = new Vec3(-fwd.z, 0, fwd.x);
        boolean leftOpen = probeOpen(fwd, leftDir);
        boolean rightOpen = probeOpen(fwd, leftDir.scale(-1));
        // 1 pushes along leftDir and -1 opposite, matching the sign used by avoidObstacle's
        // lateral vector.
        if (leftOpen && !rightOpen) return 1;
        if (rightOpen && !leftOpen) return -1;
        if (!leftOpen && !rightOpen) return 0;
        // Both open: keep the current side, else 1.
        return dodgeSign != 0 ? dodgeSign : 1;
    }

    private boolean probeOpen(Vec3 fwd, Vec3 dir) {
        // Probes half a block ahead and one block to the side at the spirit's current height;
        // vertical clearance is not shifted.
        Vec3 p = spirit.position().add(fwd.scale(0.5)).add(dir.scale(1.0));
        AABB box = spirit.getBoundingBox().move(p.x - spirit.getX(), 0, p.z - spirit.getZ());
        return spirit.level().noCollision(spirit, box);
    }

    private static Vec3 horizNorm(Vec3 v) {
        Vec3 h = new Vec3(v.x, 0, v.z);
        double len = h.length();
        // A zero horizontal vector, such as a target directly above, would divide by zero; +Z is
        // used as an arbitrary heading instead.
        return len < 1.0E-4 ? new Vec3(0, 0, 1) : h.scale(1.0 / len);
    }

    private void faceTravel() {
        Vec3 v = spirit.getDeltaMovement();
        if (v.x * v.x + v.z * v.z <= ANCHOR_MOVING_SQR) return;
        // Minecraft yaw 0 faces +Z, hence atan2 minus 90 degrees.
        float yaw = (float) (Mth.atan2(v.z, v.x) * (180.0 / Math.PI)) - 90.0f;
        spirit.setYRot(yaw);
        spirit.yBodyRot = yaw;
    }
}
