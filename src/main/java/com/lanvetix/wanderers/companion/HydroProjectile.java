/*
 * Fires a gravity-free bolt from a companion's hand toward a target's bounding-box centre and
 * resolves its hits on the server only. An entity hit that passes Threat.canHarm broadcasts an
 * impact event, deals thrown damage, applies Hydro and discards the bolt; a block hit broadcasts a
 * different event and discards it. Clients turn those event bytes into particles in
 * handleEntityEvent. Damage is kept across save and load through NBT, and flight ends after
 * MAX_LIFE ticks.
 */
package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.client.fx.HydroImpactFx;
import com.lanvetix.wanderers.companion.combat.Element;
import com.lanvetix.wanderers.companion.combat.ElementSystem;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Hydro bolt from the casting hand. Flies straight to its target,
 * damages on hit, then dissolves.
 */
public class HydroProjectile extends ThrowableProjectile {
    /**
     * The server broadcasts these bytes, and handleEntityEvent on the client uses them to choose
     * the entity-hit or block-hit effect; any other byte goes to vanilla handling.
     */
    private static final byte HIT_ENTITY_EVENT = 100;
    private static final byte HIT_BLOCK_EVENT = 101;

    // Impact effects: the server notifies the tracking clients, who render
    // the particles.

    /** Hand offsets relative to the caster: sideways and forward. */
    private static final double HAND_SIDE = 0.326216875;
    private static final double HAND_AHEAD = 0.09375;
    /** Hand height above the feet. */
    private static final double HAND_HEIGHT = 0.819285;

    /** Launch speed of the bolt. */
    private static final float SPEED = 1.15f;
    /** Hard cap on the bolt's lifetime in ticks. */
    private static final int MAX_LIFE = 60;

    private float damage = 1.0f;

    /**
     * Damage keeps its default 1.0 here unless readAdditionalSaveData overwrites it.
     */
    public HydroProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * No synced fields: damage and hit logic live only on the server, and clients need only the
     * position to place effects.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public HydroProjectile(Level level, CompanionEntity shooter, Vec3 spawnPos, LivingEntity target, float damage) {
        super(ModEntities.HYDRO_PROJECTILE.get(), level);
        this.setNoGravity(true);
        this.setOwner(shooter);
        this.damage = damage;
        this.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        // shoot normalises this direction and scales it to SPEED with zero spread, so a near or
        // far target gets the same 1.15 blocks per tick.
        Vec3 dir = target.getBoundingBox().getCenter().subtract(spawnPos);
        this.shoot(dir.x, dir.y, dir.z, SPEED, 0f);
    }

    @Override
    public void tick() {
        super.tick();
        // Discarded once tickCount reaches 61, about three seconds at 20 ticks per second.
        if (this.tickCount > MAX_LIFE) {
            this.discard();
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (this.level().isClientSide) {
            return;
        }
        Entity hit = result.getEntity();
        Entity owner = this.getOwner();
        // If the owner is not a companion or the target cannot be harmed, nothing runs and the
        // bolt is not discarded, so it keeps flying.
        if (owner instanceof CompanionEntity caster && Threat.canHarm(caster, hit)) {
            // Dissolve burst first — the hit can end the hit entity's life.
            this.level().broadcastEntityEvent(this, HIT_ENTITY_EVENT);
            if (hit.isAlive()) {
                hit.hurt(this.damageSources().thrown(this, owner), this.damage);
                if (hit instanceof LivingEntity living) {
                    ElementSystem.applyElement(caster, living, Element.HYDRO, this.damage);
                }
            }
            this.discard();
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (!this.level().isClientSide) {
            this.level().broadcastEntityEvent(this, HIT_BLOCK_EVENT);
        }
        this.discard();
    }

    @Override
    public void handleEntityEvent(byte id) {
        if ((id != HIT_ENTITY_EVENT && id != HIT_BLOCK_EVENT) || !this.level().isClientSide) {
            super.handleEntityEvent(id);
            return;
        }
        HydroImpactFx.spawn(this.position(), id == HIT_ENTITY_EVENT);
    }

    /**
     * The right-hand muzzle position for the given caster, rotated by its
     * head yaw.
     */
    public static Vec3 rightHandPos(CompanionEntity c) {
        // At yaw 0 (cos 1, sin 0) the hand sits 0.326 toward -x and 0.094 toward +z; at yaw 90
        // (cos 0, sin 1) it moves to x -0.094, z -0.326.
        float yaw = c.getYHeadRot() * (float) (Math.PI / 180.0);
        double mx = -HAND_SIDE, mz = HAND_AHEAD;
        double cos = Math.cos(yaw), sin = Math.sin(yaw);
        return new Vec3(c.getX() + mx * cos - mz * sin,
                c.getY() + HAND_HEIGHT,
                c.getZ() + mx * sin + mz * cos);
    }

    /** Left-hand muzzle — mirrored side, same height/forward. */
    public static Vec3 leftHandPos(CompanionEntity c) {
        float yaw = c.getYHeadRot() * (float) (Math.PI / 180.0);
        // Same rotation as the right hand, with the sideways offset's sign flipped.
        double mx = HAND_SIDE, mz = HAND_AHEAD;
        double cos = Math.cos(yaw), sin = Math.sin(yaw);
        return new Vec3(c.getX() + mx * cos - mz * sin,
                c.getY() + HAND_HEIGHT,
                c.getZ() + mx * sin + mz * cos);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", this.damage);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing Damage key reads as 0, so such a bolt hits for no damage.
        this.damage = tag.getFloat("Damage");
    }
}
