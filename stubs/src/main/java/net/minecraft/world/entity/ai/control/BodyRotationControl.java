// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.BodyRotationControl, written from the mod's calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Keeps the body within reach of the head: snaps to yaw while moving, follows the head when still. */
public class BodyRotationControl implements Control {
    private final Mob mob;

    public BodyRotationControl(Mob mob) { this.mob = mob; }

    public void clientTick() {
        double dx = mob.getX() - mob.xo, dz = mob.getZ() - mob.zo;
        if (dx * dx + dz * dz > 2.5E-7) {
            mob.yBodyRot = mob.getYRot();
            mob.yHeadRot = rotlerp(mob.yHeadRot, mob.yBodyRot, mob.getMaxHeadYRot());
        } else {
            float max = mob.getMaxHeadYRot();
            float d = ((mob.yHeadRot - mob.yBodyRot) % 360.0F + 540.0F) % 360.0F - 180.0F;
            if (d > max) mob.yBodyRot = mob.yHeadRot - max;
            if (d < -max) mob.yBodyRot = mob.yHeadRot + max;
        }
    }
}
