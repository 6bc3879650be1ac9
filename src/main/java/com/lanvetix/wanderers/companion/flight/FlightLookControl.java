package com.lanvetix.wanderers.companion.flight;

import com.lanvetix.wanderers.companion.ai.FocusLookControl;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/**
 * Look control for a flier.
 *
 * Pitch is left as it is rather than eased back to level every tick. The
 * head turns toward its look target while one is set, otherwise back toward
 * the body's heading, and is then kept within its yaw reach of the body.
 */
public class FlightLookControl extends FocusLookControl {

    public FlightLookControl(Mob mob) {
        super(mob);
    }

    /**
     * Pitch is not eased back to level each tick; the flier's pitch is whatever the move control
     * last set.
     */
    @Override
    protected boolean resetXRotOnTick() {
        return false;
    }

    @Override
    public void tick() {
        // Turn toward the look target while it lasts, otherwise ease the
        // head back to where the body points.
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            getYRotD().ifPresent(h -> mob.yHeadRot =
                rotateTowards(mob.yHeadRot, h, yMaxRotSpeed));
        } else {
            // With no look target the head swings back at most 10 degrees a tick.
            mob.yHeadRot = rotateTowards(mob.yHeadRot, mob.yBodyRot, 10.0f);
        }

        // And keep it within reach of where the body points.
        mob.yHeadRot = Mth.rotateIfNecessary(mob.yHeadRot, mob.yBodyRot,
            mob.getMaxHeadYRot());
    }
}
