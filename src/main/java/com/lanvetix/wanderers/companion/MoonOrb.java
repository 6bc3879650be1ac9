package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.combat.Element;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.registry.ModEntities;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class MoonOrb extends ThrowableProjectile {

    private static final DustColorTransitionOptions CORE = new DustColorTransitionOptions(
            new Vector3f(0.76f, 0.62f, 0.95f), new Vector3f(0.97f, 0.97f, 1.0f), 1.1f);
    private static final DustColorTransitionOptions TRAIL = new DustColorTransitionOptions(
            new Vector3f(0.95f, 0.95f, 1.0f), new Vector3f(0.62f, 0.50f, 0.85f), 0.6f);

    private static final double SPEED = 0.62;       // launch speed
    private static final int MAX_LIFE = 90;         // a free orb fades after 90 ticks
    // Random spread added to the launch direction.
    private static final double SCATTER = 0.18;
    // How strongly a launched orb steers toward its target each tick.
    private static final double PURSUIT = 0.08;
    private static final int MAX_HOLD = 90;

    private float damage = 1f;
    private boolean holding = false;   // held in place as a pool of mist
    private Vec3 holdPos = Vec3.ZERO;
    private int holdTicks = 0;
    private int flightTicks = 0;
    private boolean homing = false;    // a launched orb drifts toward its struck foe
    private int homingTargetId = -1;

    public MoonOrb(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    public MoonOrb(Level level, CompanionEntity shooter, Vec3 spawnPos, float damage) {
        super(ModEntities.MOON_ORB.get(), level);
        setOwner(shooter);
        setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        this.damage = damage;
        setNoGravity(true);
    }

    /** Hold this orb as a pool of mist, drifting at {@code where}. */
    public void setHold(Vec3 where) {
        this.holding = true;
        this.holdPos = where;
    }

    /**
     * Let the orb loose at a struck foe. It launches along the line to the target, then
     * homes in until it hits or fades.
     */
    public void send(LivingEntity target) {
        holding = false;
        homing = true;
        homingTargetId = target.getId();
        Vec3 to = target.getBoundingBox().getCenter().subtract(position());
        // If the orb already sits at the target's centre the old velocity is kept, since a zero
        // vector cannot be normalised.
        if (to.lengthSqr() > 1.0E-6) {
            Vec3 aim = to.normalize().scale(SPEED);
            RandomSource r = level().getRandom();
            // a little scatter, so a salvo spreads out
            setDeltaMovement(aim.add(
                    (r.nextDouble() - 0.5) * SCATTER,
                    (r.nextDouble() - 0.5) * SCATTER * 0.5,
                    (r.nextDouble() - 0.5) * SCATTER));
        }
    }

    public Element element() {
        return Element.HYDRO;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.0; // mist doesn't fall
    }

    @Override
    public void tick() {
        // Steering runs on the server only; the client gets the motion through the projectile's
        // usual sync and runs just super.tick.
        if (!level().isClientSide()) {
            if (holding) {
                // drift as a loose pool at the held position — damped, soft follow
                Vec3 to = holdPos.subtract(position());
                double dist = to.length();
                // Within 0.03 blocks the orb stops pulling to avoid jitter; farther out the pull
                // is capped at 0.5 blocks per tick and is half the distance below that, e.g. 0.4
                // away gives 0.2, 3 away gives 0.5.
                Vec3 want = dist < 0.03 ? Vec3.ZERO : to.scale(Math.min(0.5, dist * 0.5) / dist);
                // Keeps 55% of the old velocity and blends in 45% of the wanted one, so the orb
                // eases toward the hold point instead of snapping to it.
                setDeltaMovement(getDeltaMovement().scale(0.55).add(want.scale(0.45)));
                // A held orb that is never sent is discarded after MAX_HOLD ticks; holdTicks
                // counts only while holding.
                if (++holdTicks > MAX_HOLD) discard();
            } else if (homing) {
                steer();
            }
        }

        // Movement and hit checks happen inside super.tick, so the velocity set above is the one
        // used this tick.
        super.tick();

        if (level() instanceof ServerLevel server) {
            Vec3 pos = position();
            Vec3 vel = getDeltaMovement();
            // a core, a cool trail a little behind it, and a faint sparkle
            Vec3 tail = vel.lengthSqr() > 1.0E-6 ? pos.subtract(vel.normalize().scale(0.3)) : pos;
            server.sendParticles(CORE, pos.x, pos.y, pos.z, 3, 0.04, 0.04, 0.04, 0);
            server.sendParticles(TRAIL, tail.x, tail.y, tail.z, 2, 0.06, 0.06, 0.06, 0);
            if (tickCount % 3 == 0) {
                server.sendParticles(ParticleTypes.END_ROD, tail.x, tail.y, tail.z, 1, 0.02, 0.02, 0.02, 0);
            }
        }

        // a launched orb that finds no foe fades on its own
        if (!holding && ++flightTicks > MAX_LIFE) discard();
    }

    /**
     * Bend the flight toward the orb's struck foe. A dead or unloaded foe leaves the
     * current drift as it is.
     */
    private void steer() {
        Entity entity = level().getEntity(homingTargetId);
        // The foe is found again by id each tick; when it is gone or dead the orb flies on
        // straight until it hits or fades.
        if (!(entity instanceof LivingEntity target) || !target.isAlive()) return;
        Vec3 to = target.getBoundingBox().getCenter().subtract(position());
        if (to.lengthSqr() < 1.0E-6) return;
        // Each tick keeps 92% of the drift and adds SPEED × PURSUIT = 0.62 × 0.08 ≈ 0.05 toward
        // the foe, so the path bends gradually instead of locking on.
        setDeltaMovement(getDeltaMovement().scale(0.92)
                .add(to.normalize().scale(SPEED).scale(PURSUIT)));
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (level().isClientSide()) return;
        Entity hit = result.getEntity();
        // Only a companion owner can deal damage; a hit that is unowned or on something the caster
        // may not harm leaves the orb in flight.
        if (getOwner() instanceof CompanionEntity caster && Threat.canHarm(caster, hit)) {
            // clear invulnerability frames so each orb's hit lands
            hit.invulnerableTime = 0;
            hit.hurt(level().damageSources().indirectMagic(this, caster), damage);
            burst();
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        if (!level().isClientSide()) burst();
    }

    private void burst() {
        if (level() instanceof ServerLevel server) {
            Vec3 p = position();
            server.sendParticles(CORE, p.x, p.y, p.z, 14, 0.18, 0.18, 0.18, 0.02);
            server.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, p.x, p.y, p.z, 6, 0.12, 0.12, 0.12, 0.03);
        }
        // Every hit that bursts the orb removes it, so one orb deals damage at most once.
        discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // no synced data
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", damage);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without "Damage" reads as 0, so such a reloaded orb deals no damage.
        this.damage = tag.getFloat("Damage");
    }
}
