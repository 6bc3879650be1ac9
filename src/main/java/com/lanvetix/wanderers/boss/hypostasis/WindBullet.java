package com.lanvetix.wanderers.boss.hypostasis;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A small wind bolt. It deals a little damage (a {@code mobProjectile} hit), gives a
 * horizontal shove with a slight lift, and bursts on contact or after 60 ticks of flight.
 *
 * <p>It has no gravity. It never hits a {@link HypostasisEntity} or another wind bullet —
 * see {@link #canHitEntity}.
 */
public class WindBullet extends ThrowableProjectile {

    public WindBullet(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // nothing we sync
    }

    @Override
    protected double getDefaultGravity() {
        return 0.0D; // flies straight where it was aimed
    }

    /**
     * The bolt is discarded on the first server tick with tickCount at 61.
     */
    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide && this.tickCount > 60) this.discard();
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Never the boss, and never another wind bullet.
        return super.canHitEntity(target)
                && !(target instanceof HypostasisEntity)
                && !(target instanceof WindBullet);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Damage and knockback are applied on the server only.
        if (this.level().isClientSide) return;
        Entity hit = result.getEntity();
        Entity owner = this.getOwner();
        // Attribute it to the shooter as a projectile hit; the boss scales the damage.
        hit.hurt(this.damageSources().mobProjectile(this,
                        owner instanceof LivingEntity living ? living : null),
                owner instanceof HypostasisEntity he ? he.dmg(4.5F) : 4.5F);
        // Shove the target along the bolt's horizontal path with a slight lift;
        // hurtMarked sends the new velocity to the client.
        Vec3 push = this.getDeltaMovement().multiply(1.0, 0.0, 1.0);
        // Skips the shove when the bolt has almost no horizontal speed (under 0.01), so a zero
        // vector is never normalized.
        if (push.lengthSqr() > 1.0E-4) {
            // Adds 1.10 of horizontal speed along the flight line, plus 0.35 upward.
            Vec3 shove = push.normalize().scale(1.10D).add(0.0, 0.35D, 0.0);
            hit.setDeltaMovement(hit.getDeltaMovement().add(shove));
            hit.hurtMarked = true;
        }
    }

    @Override
    protected void onHit(HitResult result) {
        // super.onHit() dispatches to onHitEntity or onHitBlock first. The burst and discard then
        // happen for every kind of hit.
        super.onHit(result);
        if (!this.level().isClientSide) {
            this.level().playSound(null, this.blockPosition(),
                    SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.HOSTILE, 1.0F, 1.2F);
            // Event id 3 is turned into the burst effect on clients in handleEntityEvent().
            this.level().broadcastEntityEvent(this, (byte) 3);
            this.discard();
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Any other event id keeps the default handling.
        if (id == 3) HypostasisFx.burstAt(this.position(), 1.6F);
        else super.handleEntityEvent(id);
    }
}
