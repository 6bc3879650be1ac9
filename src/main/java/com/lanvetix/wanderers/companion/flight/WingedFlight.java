package com.lanvetix.wanderers.companion.flight;

import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The single "is this winged wanderer flying right now?" decision. Only
 * {@code wanderers:columbina} with the flight ability can fly.
 */
public final class WingedFlight {
    /** Distance past which an unreachable target or owner is worth flying to. */
    private static final double FAR = 7.0;
    /** While already flying, she keeps flying until the owner is this close. */
    private static final double ARRIVED = 4.5;
    /** Height gap to the owner needed before taking off to follow. */
    private static final double CLIMB = 6.0;
    /** Drop below the feet past which an off-ground body counts as airborne. */
    private static final double AERIAL = 3.0;
    /** How far down the drop probe looks. */
    private static final double PROBE = 6.0;

    private WingedFlight() {}

    /** Only Columbina with the flight ability is ever considered for flight. */
    public static boolean canFly(CompanionEntity c) {
        return "wanderers:columbina".equals(c.getProfileId()) && c.hasAbility("flight");
    }

    /** Whether {@code target} is genuinely in the air: players by their flight
     *  state, companions by their flying flag, anything else by being off the
     *  ground above a real drop. */
    public static boolean trulyAerial(LivingEntity target) {
        if (target instanceof Player p) {
            return p.getAbilities().flying || p.isFallFlying();
        }
        if (target instanceof CompanionEntity other) {
            return other.isFlying();
        }
        // off the ground alone is not enough: a jump or a step down is not flight
        return !target.onGround() && dropBelow(target) > AERIAL;
    }

    /** Distance to the first block beneath the feet, probed up to {@link
     *  #PROBE}; a miss counts as the full probe length. */
    private static double dropBelow(Entity e) {
        // Probe from the feet straight down, ignoring fluids, so water below counts as open drop.
        Vec3 from = e.position();
        HitResult hit = e.level().clip(new ClipContext(from, from.add(0, -PROBE, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
        return hit.getType() == HitResult.Type.MISS
                ? PROBE : from.y - hit.getLocation().y;
    }

    /** Whether {@code c}'s movement mode should currently be flight, decided
     *  fresh every call. */
    public static boolean shouldFly(CompanionEntity c) {
        // Downed, riding or swimming companions never fly, whatever the target or owner does.
        if (!canFly(c) || c.isDowned() || c.isPassenger() || c.isInWater()) return false;

        LivingEntity currentTarget = c.getTarget();
        // A dead or swimming target skips the target checks and falls through to the owner checks.
        if (currentTarget != null && currentTarget.isAlive() && !currentTarget.isInWater()) {
            if (trulyAerial(currentTarget)) return true;
            // A distant target with no walking path is a reason to take off.
            if (c.distanceTo(currentTarget) > FAR
                    && c.getNavigation().createPath(currentTarget, 0) == null) return true;
        }

        if (!c.isFollowingOwner()) return false;
        LivingEntity owner = c.getOwner();
        if (owner == null || owner.level() != c.level()) return false;

        double dist = c.distanceTo(owner);
        // A spectator owner never pulls her into the air, even while flying.
        if (owner instanceof Player op && !op.isSpectator()
                && (op.getAbilities().flying || op.isFallFlying())) return true;
        if (owner.getVehicle() != null && !c.isPassenger() && dist > FAR) return true;

        // Take-off needs the owner beyond FAR (7), but landing waits until within ARRIVED (4.5);
        // between the two the current mode holds, so she does not flip every tick.
        if (c.isFlying()) return dist > ARRIVED;
        if (dist < FAR) return false;
        // Only a much higher owner she is stuck below and cannot path to.
        if (Math.abs(owner.getY() - c.getY()) <= CLIMB) return false;
        return c.groundStuck()
                && c.getNavigation().createPath(owner, 0) == null;
    }
}
