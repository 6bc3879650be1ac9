package com.lanvetix.wanderers.boss.hypostasis;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An updraft column: players standing in it are lifted upward until they reach its top,
 * and are given brief Slow Falling.
 */
public class WindUpdraft extends Entity {

    /**
     * Lifetime and height are synced so the client renderer can read them.
     */
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(WindUpdraft.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> HEIGHT =
            SynchedEntityData.defineId(WindUpdraft.class, EntityDataSerializers.FLOAT);

    public WindUpdraft(EntityType<? extends WindUpdraft> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /** Set by the summoner after placement. */
    void setLife(int ticks) {
        this.entityData.set(LIFE, ticks);
    }

    /** How far above its feet the column lifts you. */
    void setHeight(float blocks) {
        this.entityData.set(HEIGHT, blocks);
    }

    /** The tick count this column lives to. */
    public int life() {
        return this.entityData.get(LIFE);
    }

    public float height() {
        return this.entityData.get(HEIGHT);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // Defaults apply when the setters are not called: 80 ticks of life and 6 blocks of height.
        b.define(LIFE, 80);
        b.define(HEIGHT, 6.0F);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) return;
        // The column is removed on the tick after tickCount passes life().
        if (this.tickCount > this.life()) {
            this.discard();
            return;
        }

        // The column is a box 1.3 blocks out from the centre on each side, from just below
        // its feet up to its height. Only non-spectator players are caught.
        AABB column = new AABB(
                this.getX() - 1.3D, this.getY() - 0.5D, this.getZ() - 1.3D,
                this.getX() + 1.3D, this.getY() + this.height(), this.getZ() + 1.3D);
        for (Player p : this.level().getEntitiesOfClass(Player.class, column,
                pl -> !pl.isSpectator())) {
            // Players at or above the top are not lifted but still get Slow Falling, so they hover
            // down instead of dropping.
            if (p.getY() < this.getY() + this.height()) {
                Vec3 v = p.getDeltaMovement();
                // Rise at least at this vertical speed.
                p.setDeltaMovement(v.x, Math.max(v.y, 0.55D), v.z);
                p.fallDistance = 0.0F; // no fall damage from the lift
                p.hurtMarked = true;   // sync the new velocity to the client
            }
            // Short, with no particles or icon.
            p.addEffect(new MobEffectInstance(
                    MobEffects.SLOW_FALLING, 60, 0, false, false));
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
