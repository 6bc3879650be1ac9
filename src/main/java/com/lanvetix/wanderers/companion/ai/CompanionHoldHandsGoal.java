package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a hand-held companion at its holder's side, on a randomly chosen flank, by steering its
 * velocity directly toward that spot each tick. The hold is released when the holder sneaks, the
 * companion gets a target, casts or rises, or the holder gets too far away.
 */
public class CompanionHoldHandsGoal extends Goal {
    /** How far off the player's flank the companion holds, in blocks. */
    private static final double SIDE_OFFSET = 0.85;
    /** Distance from the holder beyond which the hold is released. */
    private static final double SNAP_DISTANCE = 8.0;

    /** Fraction of the horizontal offset applied as velocity each tick. */
    private static final double PULL = 0.5;
    /** Horizontal error below which we don't touch velocity — so stopping leaves the companion at rest
     *  beside the player. */
    private static final double DEADZONE = 0.06;
    /** Height difference above which the companion jumps up to the holder's level. */
    private static final double STEP_UP = 0.55;
    /**
     * Upward velocity set on the jump when the holder stands more than 0.55 higher.
     */
    private static final double JUMP_POWER = 0.42;

    private final CompanionEntity companion;
    private Player holder;
    /**
     * +1 for one flank, -1 for the other; chosen once per hold in canUse.
     */
    private double side = 1.0;

    public CompanionHoldHandsGoal(CompanionEntity companion) {
        this.companion = companion;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    /** The living hand holder, or null if no hand is held or the holder is dead. */
    private Player holder() {
        Player p = companion.getHandHolder();
        return (p != null && p.isAlive()) ? p : null;
    }

    @Override
    public boolean canUse() {
        Player p = holder();
        if (p == null) return false;
        // Holder refreshed each check so tick() uses the current living holder.
        holder = p;
        side = companion.getRandom().nextBoolean() ? 1.0 : -1.0;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        Player p = holder();
        if (p == null) return false;
        holder = p;
        // Sneaking lets go; a target, a cast, rising or too great a distance also ends the hold.
        if (p.isShiftKeyDown()) { companion.releaseHand(); return false; }
        if (companion.getTarget() != null || companion.isCasting() || companion.isRising()) { companion.releaseHand(); return false; }
        // 64 is SNAP_DISTANCE squared (8 blocks).
        if (companion.distanceToSqr(p) > 64.0) { companion.releaseHand(); return false; }
        return true;
    }

    @Override
    public void stop() {
        holder = null;
        companion.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (holder == null) return;
        // Movement is driven directly through velocity, so keep the navigator idle.
        companion.getNavigation().stop();

        // Target: a point off the player's right or left side, at the player's height, recomputed each tick.
        float yaw = holder.getYRot() * ((float) Math.PI / 180f);
        // Unit vector perpendicular to facing; at yaw 0 it is (1, 0), so the spot sits 0.85 blocks
        // along x.
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        Vec3 spot = holder.position().add(rx * SIDE_OFFSET * side, 0.0, rz * SIDE_OFFSET * side);

        Vec3 toSpot = spot.subtract(companion.position());
        double horiz = Math.sqrt(toSpot.x * toSpot.x + toSpot.z * toSpot.z);
        double dy = spot.y - companion.getY();

        // Jumps only from the ground and within 1.6 blocks horizontally, so it never jumps while
        // still far off.
        if (dy > STEP_UP && companion.onGround() && horiz < 1.6) {
            // The holder is higher up nearby: jump while closing the horizontal gap.
            companion.setDeltaMovement(toSpot.x * PULL, JUMP_POWER, toSpot.z * PULL);
            // Marks the velocity as changed on purpose so it gets synced.
            companion.hasImpulse = true;
        } else if (horiz > DEADZONE) {
            // Vertical velocity kept, so gravity and falls still apply.
            companion.setDeltaMovement(toSpot.x * PULL, companion.getDeltaMovement().y, toSpot.z * PULL);
            companion.hasImpulse = true;
        }
        // (inside the deadzone → leave velocity alone)

        // Face the same way as the holder and look at them.
        companion.setYRot(holder.getYRot());
        companion.yBodyRot = holder.getYRot();
        companion.getLookControl().setLookAt(holder, 20.0f, 20.0f);
    }
}
