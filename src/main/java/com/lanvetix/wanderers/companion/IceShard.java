package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.client.fx.IceImpactFx;
import com.lanvetix.wanderers.companion.combat.ChillSystem;
import com.lanvetix.wanderers.companion.combat.Element;
import com.lanvetix.wanderers.companion.combat.ElementSystem;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.registry.ModEntities;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ice shard projectile. Flies straight to its target and applies Chill
 * and the Cryo element on hit.
 *
 * Mode variants (set right after construction):
 *  - {@link #setHold}       : steers to a fixed point and hovers there
 *                              for up to 90 ticks.
 *  - {@link #setHoming}     : steers hard onto its target.
 *  - {@link #setPierce}     : passes through foes, striking each once.
 *  - {@link #setSkillBurst} : detonates into an area hit on impact.
 */
public class IceShard extends ThrowableProjectile {
    // ------------------------------------------------------ visuals
    /** Pale cool-white core. */
    private static final DustColorTransitionOptions CORE = new DustColorTransitionOptions(
            new Vector3f(0.75f, 0.92f, 1.0f), new Vector3f(0.92f, 0.98f, 1.0f), 1.2f);
    /** Pale blue frost band. */
    private static final DustColorTransitionOptions FROST = new DustColorTransitionOptions(
            new Vector3f(0.5f, 0.83f, 1.0f), new Vector3f(0.8f, 0.95f, 1.0f), 0.7f);

    /** Maximum flight time in ticks outside hold mode. */
    private static final int MAX_LIFE = 60;

    /** Left pivot offsets relative to the caster. */
    private static final double PIVOT_SIDE = 0.273091875;
    private static final double PIVOT_HEIGHT = 0.750535;
    private static final double PIVOT_AHEAD = 0.09375;

    private float damage = 1.0f;
    private int chillStacks = 0;

    /** Hard-homing steer. */
    private boolean homing = false;
    private int homingTargetId = -1;

    /** Hold mode. */
    private boolean holding = false;
    private Vec3 holdPos = Vec3.ZERO;
    private int holdTicks = 0;

    /** Ticks in flight, capped at MAX_LIFE. */
    private int flightTicks = 0;

    /** Piercing flight: each foe is struck once; {@link #knockback}
     *  shoves them back. */
    private boolean piercing = false;
    private boolean knockback = false;
    private final Set<Integer> pierced = new HashSet<>();

    /** Detonation radius; > 0 while set. */
    private float burstRadius = 0f;

    public IceShard(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public IceShard(Level level, CompanionEntity shooter, Vec3 spawnPos,
                    LivingEntity target, float damage, int chillStacks) {
        super(ModEntities.ICE_SHARD.get(), level);
        this.setNoGravity(true);
        this.setOwner(shooter);
        this.damage = damage;
        this.chillStacks = chillStacks;
        this.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        Vec3 dir = target.getBoundingBox().getCenter().subtract(spawnPos);
        // Targeted shards launch at 1.5 blocks per tick with zero spread. Homing keeps at least
        // 0.6.
        this.shoot(dir.x, dir.y, dir.z, 1.5f, 0f);
    }

    /** Raw constructor for shards launched without a target. */
    public IceShard(Level level, CompanionEntity shooter, Vec3 spawnPos,
                    Vec3 velocity, float damage, int chillStacks) {
        super(ModEntities.ICE_SHARD.get(), level);
        this.setNoGravity(true);
        this.setOwner(shooter);
        this.damage = damage;
        this.chillStacks = chillStacks;
        this.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        this.setDeltaMovement(velocity);
    }

    /**
     * Left-pivot world position for the given caster, rotated by its head yaw.
     */
    public static Vec3 leftPivotPos(CompanionEntity c) {
        // At yaw 0 the pivot sits at x + 0.273, y + 0.751, z + 0.094, on the opposite side from
        // HydroProjectile's right hand.
        float yaw = c.getYHeadRot() * (float) (Math.PI / 180.0);
        double mx = PIVOT_SIDE, mz = PIVOT_AHEAD;
        double cos = Math.cos(yaw), sin = Math.sin(yaw);
        return new Vec3(c.getX() + mx * cos - mz * sin,
                c.getY() + PIVOT_HEIGHT,
                c.getZ() + mx * sin + mz * cos);
    }

    /** Element applied on hit. */
    public Element element() {
        return Element.CRYO;
    }

    public void setHold(Vec3 holdPos) {
        this.holding = true;
        this.holdPos = holdPos;
    }

    public void setHoming(LivingEntity target) {
        // Clears hold, so homing wins when set after setHold. tick() checks holding first, so a
        // later setHold wins instead.
        this.holding = false;
        this.homing = true;
        this.homingTargetId = target.getId();
    }

    public void setPierce(boolean knockback) {
        this.piercing = true;
        this.knockback = knockback;
    }

    /** Detonate into an area hit within {@code radius}. */
    public void setSkillBurst(float radius) {
        this.burstRadius = radius;
    }

    /** Already pierced foes can't be struck twice. */
    @Override
    protected boolean canHitEntity(Entity target) {
        // Checked before onHitEntity, so a pierced foe is not even reported as a hit again.
        return super.canHitEntity(target) && !pierced.contains(target.getId());
    }

    @Override
    public void tick() {
        if (!this.level().isClientSide) {
            if (holding) {
                steerToHold();
                // holdTicks only advances on the server, so the 90-tick hold window is counted
                // there. Hold mode is exempt from the MAX_LIFE cap below.
                if (++holdTicks > 90) {
                    // Shards fade on their own after the hold window.
                    this.discard();
                }
            } else if (homing) {
                steerToTarget();
            }
        }
        super.tick();
        // Outside hold mode, cap the flight time so a shard that never
        // hits anything doesn't fly forever.
        if (!this.level().isClientSide && !holding && ++flightTicks > MAX_LIFE) {
            this.discard();
        }
    }

    /** Drag toward the hold point, steering hard against the velocity. */
    private void steerToHold() {
        Vec3 to = holdPos.subtract(this.position());
        double dist = to.length();
        // Desired speed is min(0.6, dist * 0.5): 0.6 at 2 blocks, 0.2 at 0.4 blocks. Within 0.03
        // it is zero, so the old velocity just decays by 0.55 each tick and the shard settles.
        Vec3 desired = dist < 0.03
                ? Vec3.ZERO
                : to.scale(Math.min(0.6, dist * 0.5) / dist);
        this.setDeltaMovement(this.getDeltaMovement().scale(0.55).add(desired.scale(0.45)));
    }

    /** Hard-home onto the target's centre, keeping at least bolt speed. */
    private void steerToTarget() {
        var t = this.level().getEntity(homingTargetId);
        // A missing or dead target leaves the velocity as it is, so the shard flies straight on.
        if (!(t instanceof LivingEntity target) || !target.isAlive()) {
            return;
        }
        Vec3 to = target.getBoundingBox().getCenter().subtract(this.position());
        // Skips normalising a near-zero vector when the shard is already at the centre.
        if (to.lengthSqr() < 1.0E-6) {
            return;
        }
        // Never steers slower than 0.6 blocks per tick. Each tick blends 60% old velocity with 40%
        // toward the target centre.
        double speed = Math.max(0.6, this.getDeltaMovement().length());
        Vec3 desired = to.normalize().scale(speed);
        this.setDeltaMovement(this.getDeltaMovement().scale(0.6).add(desired.scale(0.4)));
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (this.level().isClientSide) {
            return;
        }
        Entity hit = result.getEntity();
        Entity owner = this.getOwner();
        if (owner instanceof CompanionEntity caster && Threat.canHarm(caster, hit)) {
            // The burst path skips the single-target hit, shatter and knockback. Its damage comes
            // only from burst().
            if (burstRadius > 0) {
                // Detonate — one area hit.
                burst((ServerLevel) this.level(), hit.getBoundingBox().getCenter());
                this.discard();
                return;
            }
            // Impact effect first — the hit can end the hit entity's life.
            impactVfx((ServerLevel) this.level(), hit.getBoundingBox().getCenter());
            if (hit.isAlive() && hit instanceof LivingEntity living) {
                // Read before this hit's chill is applied, so only a target frozen beforehand can
                // shatter, not one this shard freezes.
                boolean wasFrozen = ChillSystem.isFrozen(living);
                living.hurt(this.damageSources().thrown(this, owner), this.damage);
                if (chillStacks > 0) {
                    ChillSystem.applyChill(caster, living, chillStacks);
                }
                // Shatter trait: a target that was already frozen before
                // this hit gets shattered.
                if (wasFrozen && caster.traitValue("shatter") > 0) {
                    caster.shatterFrozen(living);
                }
                ElementSystem.applyElement(caster, living, element(), this.damage);
                if (piercing && knockback) {
                    Vec3 v = this.getDeltaMovement();
                    // knockback pushes away from the given direction, so negating velocity shoves
                    // the foe along the shard's flight.
                    living.knockback(0.5, -v.x, -v.z);
                }
            }
            if (piercing) {
                // Recorded even for non-living or dead hits, so canHitEntity never returns them
                // again. A piercing shard is only ended by a block, the hold window or MAX_LIFE.
                pierced.add(hit.getId());
            } else {
                this.discard();
            }
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (this.level() instanceof ServerLevel server) {
            if (burstRadius > 0) {
                // Detonating into a block hits the surroundings instead.
                burst(server, this.position());
            } else {
                // The server notifies tracking clients; they render the
                // impact effect.
                this.level().broadcastEntityEvent(this, (byte) 101);
            }
        }
        this.discard();
    }

    /** Detonation — one area hit with chill around {@code center}. */
    private void burst(ServerLevel server, Vec3 center) {
        Entity owner = this.getOwner();
        CompanionEntity caster = owner instanceof CompanionEntity c ? c : null;
        for (LivingEntity foe : server.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(burstRadius),
                e -> e.isAlive() && Threat.isFoeOf(caster, e))) {
            // The inflated AABB is a cube. This trims it to a sphere, measured from the foe's
            // position (feet). With radius 3, a foe at a box corner (about 5.2 away) is skipped.
            if (foe.distanceToSqr(center) > burstRadius * burstRadius) {
                continue;
            }
            // Falls back to the shard as the source when the owner is gone. Chill and element need
            // a caster, so in that case they are skipped.
            foe.hurt(this.damageSources().thrown(this, owner != null ? owner : this), this.damage);
            if (caster != null) {
                if (chillStacks > 0) {
                    ChillSystem.applyChill(caster, foe, chillStacks);
                }
                ElementSystem.applyElement(caster, foe, element(), this.damage);
            }
        }
        burstVfx(server, center);
    }

    /** Burst effect, played by each tracking client (see
     *  {@link #handleEntityEvent}). */
    private void burstVfx(ServerLevel server, Vec3 c) {
        this.level().broadcastEntityEvent(this, (byte) 102);
    }

    /** Entity impact effect, played by each tracking client. */
    private void impactVfx(ServerLevel server, Vec3 c) {
        this.level().broadcastEntityEvent(this, (byte) 100);
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Other ids, and any call on the server, go to super.
        if ((id != 100 && id != 101 && id != 102) || !this.level().isClientSide) {
            super.handleEntityEvent(id);
            return;
        }
        // Burst largest, entity hit normal, block hit smallest.
        float scale = id == 102 ? 2.2f : (id == 100 ? 1.0f : 0.65f);
        IceImpactFx.spawn(this.position(), scale);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", this.damage);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without Damage loads as 0.
        this.damage = tag.getFloat("Damage");
    }
}
