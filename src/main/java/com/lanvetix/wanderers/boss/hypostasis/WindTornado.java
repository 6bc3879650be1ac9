package com.lanvetix.wanderers.boss.hypostasis;

import com.lanvetix.wanderers.registry.ModEntities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A wind tornado. A field tornado wanders along the ground near its home point, then collapses
 * into a field {@link WindOrb}; a centre tornado stays in place and simply vanishes after a
 * shorter life. Foes right inside it are hurt, those nearby are swirled inward.
 */
public class WindTornado extends Entity {

    /** How long a field tornado lives before collapsing into an orb. */
    static final int LIFE = 160;

    private static final EntityDataAccessor<Boolean> CENTRE =
            SynchedEntityData.defineId(WindTornado.class, EntityDataSerializers.BOOLEAN);

    private UUID ownerId;
    private Vec3 home = Vec3.ZERO;
    private Vec3 heading = Vec3.ZERO;
    /**
     * Server-only value. It must match life(), which clients compute from the synced CENTRE flag.
     */
    private int life = LIFE; // server-side lifetime, set from the kind in setup

    public WindTornado(EntityType<? extends WindTornado> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /** Set by the summoner after placement. */
    void setup(HypostasisEntity owner, Vec3 home, boolean centre) {
        this.ownerId = owner.getUUID();
        this.home = home;
        this.entityData.set(CENTRE, centre);
        // A centre tornado is short-lived; field ones live their full life.
        this.life = centre ? 82 : LIFE;
    }

    /** Whether this is the centre tornado — short-lived and doesn't wander. */
    public boolean isCentre() {
        return this.entityData.get(CENTRE);
    }

    /** The tick count this tornado lives to, by kind. */
    public int life() {
        // Derived from the synced flag so the client can read it as well.
        return this.isCentre() ? 82 : LIFE;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(CENTRE, false);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) return;
        ServerLevel level = (ServerLevel) this.level();
        Entity owner = this.ownerId == null ? null : level.getEntity(this.ownerId);
        if (!(owner instanceof HypostasisEntity boss) || !boss.isAlive()) {
            this.discard();
            return;
        }

        // Collapse; a field tornado leaves a field orb above where it stood.
        if (this.tickCount > this.life) {
            // The orb spawns 3.5 above the tornado's base.
            if (!this.isCentre()) { // the centre tornado just vanishes
                WindOrb orb = new WindOrb(ModEntities.WIND_ORB.get(), level);
                orb.setup(boss, WindOrb.FIELD);
                orb.setPos(this.getX(), this.getY() + 3.5D, this.getZ());
                level.addFreshEntity(orb);
            }
            this.discard();
            return;
        }

        // The field tornado wanders; the centre one stays in place.
        if (!this.isCentre()) {
            // The heading starts as Vec3.ZERO, so it is rolled on the first tick and then
            // re-rolled every 30 ticks.
            if (this.tickCount % 30 == 0 || this.heading.lengthSqr() < 1.0E-4D) {
                double a = this.random.nextDouble() * Math.PI * 2;
                this.heading = new Vec3(Math.cos(a), 0, Math.sin(a));
            }
            // Keep the drift within 22 blocks of home.
            Vec3 off = new Vec3(this.getX() - this.home.x, 0, this.getZ() - this.home.z);
            // Past 22 blocks from home, the heading points straight back toward home. A random
            // re-roll can turn it away again.
            if (off.length() > 22D) this.heading = off.normalize().scale(-1D);
            // 0.09 blocks per tick, which is 2.7 blocks between heading changes.
            double nx = this.getX() + this.heading.x * 0.09D;
            double nz = this.getZ() + this.heading.z * 0.09D;
            // Ride the ground surface.
            int gy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.floor(nx), Mth.floor(nz));
            // Y snaps to the top surface of the column the tornado moves into, so it climbs and
            // drops with the terrain.
            this.setPos(nx, gy, nz);
        }

        // Foes right inside it are hurt; those a bit further out are swirled inward.
        // hurtMarked sends the new velocity to the client.
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(3.0D, 2.0D, 3.0D), HypostasisEntity::foe)) {
            Vec3 d = new Vec3(this.getX() - t.getX(), 0, this.getZ() - t.getZ());
            double dist = d.length();
            // This check runs every tick while a foe stays inside. Centre tornadoes deal 1.5 and
            // field ones 4.5, passed to tornadoHit(). Foes more than 5 above the base are not
            // hurt.
            if (dist < 1.5D && t.getY() < this.getY() + 5D) {
                boss.tornadoHit(t, this.isCentre() ? 1.5F : 4.5F);
            } else if (dist < 3.2D && d.lengthSqr() > 1.0E-4D) {
                // Pull toward the centre, turned 1.2 radians about Y so it swirls, adding 0.05 per
                // tick. This applies between 1.5 and 3.2 blocks from the centre.
                t.setDeltaMovement(t.getDeltaMovement().add(d.normalize().yRot(1.2F).scale(0.05D)));
                t.hurtMarked = true;
            }
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
