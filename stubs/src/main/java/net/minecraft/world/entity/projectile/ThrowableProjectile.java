// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrowableProjectile, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A projectile flying in a straight step per tick: hits the first block or entity on the way, then drag and gravity. */
public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) { super(type, level); }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ(), level);
        setOwner(shooter);
    }

    @Override
    protected double getDefaultGravity() { return 0.03; }

    @Override
    public void tick() {
        super.tick();
        HitResult hit = findHit();
        if (hit.getType() != HitResult.Type.MISS && !isRemoved()) onHit(hit);
        if (isRemoved()) return;
        Vec3 m = getDeltaMovement();
        setPos(getX() + m.x, getY() + m.y, getZ() + m.z);
        double h = m.horizontalDistance();
        if (h > 1.0E-7 || Math.abs(m.y) > 1.0E-7) {
            setYRot((float) (Math.atan2(m.x, m.z) * 180.0 / Math.PI));
            // The heading is set straight away, while the real class eases xRot and yRot toward it
            // each tick.
            setXRot((float) (Math.atan2(m.y, h) * 180.0 / Math.PI));
        }
        float drag = isInWater() ? 0.8F : 0.99F;
        setDeltaMovement(m.scale(drag));
        applyGravity();
    }

    /** The first thing between here and here + motion: an entity closer than the block hit wins. */
    protected HitResult findHit() {
        Vec3 from = position(), to = from.add(getDeltaMovement());
        HitResult result = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (result.getType() != HitResult.Type.MISS) to = result.getLocation();
        AABB sweep = expand(getBoundingBox(), getDeltaMovement()).inflate(1.0);
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        Vec3 bestAt = null;
        List<Entity> candidates = level().getEntities(this, sweep, this::canHitEntity);
        for (Entity e : candidates) {
            AABB box = e.getBoundingBox().inflate(0.3);
            var at = clipBox(box, from, to);
            if (at.isEmpty() && !box.contains(from)) continue;
            Vec3 p = at.orElse(from);
            double d = from.distanceToSqr(p);
            if (d < bestD) {
                bestD = d;
                best = e;
                bestAt = p;
            }
        }
        return best != null ? new EntityHitResult(best, bestAt) : result;
    }
}
