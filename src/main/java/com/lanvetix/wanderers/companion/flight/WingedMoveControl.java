package com.lanvetix.wanderers.companion.flight;

import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

/**
 * Steers a flying companion toward its flight target.
 */
public class WingedMoveControl extends MoveControl {

    private final CompanionEntity companion;

    /** Distance over which speed is eased down near the target. */
    private static final double ARRIVAL_EASE = 5.0;

    /** Slowest speed it eases down to. */
    private static final double MIN_APPROACH = 0.08;
    private static final float MIN_APPROACH_F = (float) MIN_APPROACH;

    /** Closer than this to the target, and there is nothing to steer
     *  for: it holds attitude and settles. */
    private static final double HOVER = 1.6;

    /**
     * Within this horizontally of the target the heading is held: atan2 of
     * two almost-zero numbers is whatever noise was in them.
     */
    private static final double HEADING_DEADZONE = 1.5;

    /**
     * Turn radius, and the bounds on the per-tick turn it gives.
     */
    private static final double TURN_RADIUS = 2.5;
    private static final double MIN_TURN = 4.0;
    private static final double MAX_TURN = 22.0;

    private static final float TOP_SPEED = 3.2F;

    private float speed = 0.1F;
    private boolean wasColliding = false;

    public WingedMoveControl(CompanionEntity companion) {
        super(companion);
        this.companion = companion;
    }

    @Override
    public void tick() {
        // The move control does nothing while launching.
        if (this.companion.isLaunching()) return;

        // Clear the ground movement inputs so they do not push against the
        // steering below.
        mob.setXxa(0);
        mob.setYya(0);
        mob.setZza(0);
        mob.setSpeed(0);

        // Turn around on hitting a wall, once per collision.
        if (this.companion.horizontalCollision) {
            if (!this.wasColliding) {
                // The turn happens only on the first tick of a collision; the flag keeps a wall
                // held against from spinning it every tick.
                this.companion.setYRot(this.companion.getYRot() + 180.0F);
                speed = 0.1f;
            }
            wasColliding = true;
        } else {
            wasColliding = false;
        }

        Vec3 wanted = this.companion.getFlightTarget();
        double wantedDx = wanted.x - this.companion.getX();
        double wantedY = wanted.y - this.companion.getY();
        double wantedDz = wanted.z - this.companion.getZ();

        double wantedFlat = Math.sqrt(wantedDx * wantedDx + wantedDz * wantedDz);

        // Directly above or below the target there is no horizontal direction to steer by, so the
        // tick is skipped.
        if (Math.abs(wantedFlat) < 1.0e-5F) {
            return;
        }

        // Close enough: slow down and level off.
        if (Math.sqrt(wantedDx * wantedDx + wantedY * wantedY + wantedDz * wantedDz) < HOVER) {
            // Within HOVER the velocity shrinks by 40% a tick and pitch eases to level at 6
            // degrees a tick.
            this.companion.setDeltaMovement(this.companion.getDeltaMovement().scale(0.6));
            this.companion.setXRot(Mth.approachDegrees(
                this.companion.getXRot(), 0.0f, 6.0f));
            speed = Mth.approach(speed, (float) MIN_APPROACH, 0.05f);
            return;
        }

        double dy = wantedY;

        // With height to make up, the horizontal part is shrunk, down to a
        // tenth, so climbing and diving get a larger share of the speed.
        double bias = Math.max(0.1, 1.0 - Math.abs(dy * 0.7F) / wantedFlat);
        double dx = wantedDx * bias;
        double dz = wantedDz * bias;
        double flat = Math.sqrt(dx * dx + dz * dz);

        double range = Math.sqrt(dx * dx + dz * dz + dy * dy);

        {
            float prevYRot = this.companion.getYRot();

            // Entity yaw is offset by 90 degrees from the atan2 angle of the heading, so both are
            // compared in that frame.
            float yRotO = Mth.wrapDegrees(this.companion.getYRot() + 90);
            float yRotG = Mth.wrapDegrees((float)Mth.atan2(wantedDz, wantedDx) * (180F / (float)Math.PI));
            if (wantedFlat < HEADING_DEADZONE) {
                yRotG = yRotO;
            }
            // Turn no faster than the arc it can fly at this speed.
            float turn = (float) Mth.clamp(
                Math.toDegrees(speed / TURN_RADIUS), MIN_TURN, MAX_TURN);
            float turnDeg = Mth.approachDegrees(yRotO, yRotG, turn);
            this.companion.setYRot(turnDeg - 90);
            this.companion.yBodyRot = this.companion.getYRot();

            // Speed up while flying straight, slow down while turning.
            if (Mth.degreesDifferenceAbs(prevYRot, this.companion.getYRot()) < 3.0f) {
                // The step grows as speed falls (0.64 at speed 0.1, 0.02 at top), so acceleration
                // is quick from slow and gentle near the top. Speed is never zero here, because it
                // only approaches positive values.
                speed = Mth.approach(speed, TOP_SPEED, 0.02f * (TOP_SPEED / speed));
            } else {
                // Turning more than 3 degrees a tick pulls speed toward 0.45.
                speed = Mth.approach(speed, 0.45f, 0.05f);
            }
            // Arrival easing: the nearer the point, the slower she comes.
            float approach = (float) Mth.clamp(range / ARRIVAL_EASE,
                MIN_APPROACH, TOP_SPEED);
            speed = Math.min(speed, approach);

            float xRotN = (float) -(Mth.atan2(-dy, flat) * 180.0 / Mth.PI);
            this.companion.setXRot(xRotN);
        }

        float sin = speed * Mth.cos((this.companion.getYRot() + 90) * Mth.DEG_TO_RAD);
        float cos = speed * Mth.sin((this.companion.getYRot() + 90) * Mth.DEG_TO_RAD);
        float sin2 = speed * Mth.sin((this.companion.getXRot()) * Mth.DEG_TO_RAD);

        // Each axis scales by its share of the biased range, so the horizontal parts stay small
        // while there is a large climb.
        double xa = sin * Math.abs(dx / range);
        double za = cos * Math.abs(dz / range);
        double ya = sin2 * Math.abs(dy / range);

        // Blend a fifth of the way toward the wanted velocity each tick.
        Vec3 current = this.companion.getDeltaMovement();
        Vec3 targetVel = new Vec3(xa, ya, za);
        // Velocity moves 20% toward the wanted value each tick; momentum carries the rest.
        this.companion.setDeltaMovement(current.add(targetVel.subtract(current).scale(0.2)));
    }
}
