// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl, written from the mod's calls.
package net.minecraft.world.entity.ai.control;

import java.util.Optional;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Turns the mob's head toward a wanted point each tick, limited by max turn speeds. */
public class LookControl implements Control {
    protected final Mob mob;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX, wantedY, wantedZ;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Vec3 pos) { setLookAt(pos.x, pos.y, pos.z); }

    public void setLookAt(Entity target) { setLookAt(target.getX(), getWantedY(target), target.getZ()); }

    public void setLookAt(Entity target, float maxYaw, float maxPitch) { setLookAt(target.getX(), getWantedY(target), target.getZ(), maxYaw, maxPitch); }

    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, mob.getHeadRotSpeed(), mob.getMaxHeadXRot()); }

    public void setLookAt(double x, double y, double z, float maxYaw, float maxPitch) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        yMaxRotSpeed = maxYaw;
        xMaxRotAngle = maxPitch;
        lookAtCooldown = 2;
    }

    public void tick() {
        if (resetXRotOnTick()) mob.setXRot(0.0F);
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            // Vanilla turns the head and pitch through rotateTowards at these steps, so a subclass
            // override of it changes how the head turns. This tick calls rotlerp directly, so any
            // such override is skipped.
            getYRotD().ifPresent(y -> mob.yHeadRot = rotlerp(mob.yHeadRot, y, yMaxRotSpeed));
            getXRotD().ifPresent(x -> mob.setXRot(rotlerp(mob.getXRot(), x, xMaxRotAngle)));
        } else {
            mob.yHeadRot = rotlerp(mob.yHeadRot, mob.yBodyRot, 10.0F);
        }
        clampHeadRotationToBody();
    }

    protected void clampHeadRotationToBody() {
        if (!mob.getNavigation().isDone()) {
            float max = mob.getMaxHeadYRot();
            float d = ((mob.yHeadRot - mob.yBodyRot) % 360.0F + 540.0F) % 360.0F - 180.0F;
            if (d > max) mob.yHeadRot = mob.yBodyRot + max;
            if (d < -max) mob.yHeadRot = mob.yBodyRot - max;
        }
    }

    protected boolean resetXRotOnTick() { return true; }

    public double getWantedY() { return wantedY; }

    protected Optional<Float> getXRotD() {
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        return Math.abs(dy) <= 1.0E-5 && Math.abs(h) <= 1.0E-5 ? Optional.empty() : Optional.of((float) -(Math.atan2(dy, h) * 180.0 / Math.PI));
    }

    protected Optional<Float> getYRotD() {
        double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
        return Math.abs(dz) <= 1.0E-5 && Math.abs(dx) <= 1.0E-5 ? Optional.empty() : Optional.of((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
    }

    /** Turns from toward to by at most maxDelta degrees (shortest way). */
    protected float rotateTowards(float from, float to, float maxDelta) { return rotlerp(from, to, maxDelta); }

    private static double getWantedY(Entity e) { return e instanceof LivingEntity ? e.getEyeY() : (e.getBoundingBox().minY + e.getBoundingBox().maxY) / 2.0; }
}
