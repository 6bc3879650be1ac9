/*
 * A thrown orb that, on the server, trails particles each tick and on impact damages and poisons
 * living entities within 3 blocks before removing itself. canHitEntity limits direct collisions to
 * players, companions and owned pets. The burst in onHit uses its own filter, which spares only
 * the boss and corrupt zombies. The thrower constructor records the thrower as owner, and the
 * burst uses that owner as the source of its magic damage.
 */
package com.lanvetix.wanderers.entity;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.registry.ModEntities;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3f;

/**
 * The Corrupted's ranged attack: a thrown orb that detonates on impact, splashing a
 * little magic damage and a poison.
 */
public class CorruptOrbEntity extends ThrowableProjectile {

    private static final float BURST_RADIUS = 3.0f;
    private static final float BURST_DAMAGE = 6.0f;
    private static final int POISON_TICKS = 100;

    public CorruptOrbEntity(EntityType<? extends CorruptOrbEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Constructor the boss uses when it spits. The thrower becomes the owner that onHit reads back
     * through getOwner.
     */
    public CorruptOrbEntity(Level level, LivingEntity thrower) {
        super(ModEntities.CORRUPT_ORB.get(), thrower, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected double getDefaultGravity() {
        // Low per-tick gravity keeps the arc flat across the boss's spit range of up to 26 blocks.
        return 0.012;
    }

    /** Only defenders can be struck directly. */
    @Override
    protected boolean canHitEntity(Entity entity) {
        // The base rules are checked first. Anything they reject, or that is not a defender, is
        // flown through rather than struck.
        if (!super.canHitEntity(entity)) {
            return false;
        }
        return isDefender(entity);
    }

    /**
     * An OwnableEntity counts only when it has an owner UUID, so tamed pets stop the orb but wild
     * animals of the same type do not. The boss's own isDefender has no such pet case.
     */
    private static boolean isDefender(Entity e) {
        return e instanceof Player
                || e instanceof CompanionEntity
                || (e instanceof OwnableEntity pet && pet.getOwnerUUID() != null);
    }

    @Override
    public void tick() {
        super.tick();
        // Trail particles and the lifetime cap run only on the server, which owns the entity.
        if (level().isClientSide) {
            return;
        }
        ServerLevel level = (ServerLevel) level();
        level.sendParticles(new DustParticleOptions(new Vector3f(0.35F, 0.05F, 0.45F), 1.2F),
                getX(), getY(), getZ(), 2, 0.05, 0.05, 0.05, 0.0);
        level.sendParticles(ParticleTypes.SMOKE, getX(), getY(), getZ(), 1, 0.02, 0.02, 0.02, 0.0);
        // The orb is removed after 120 ticks. This path discards it without calling onHit, so an
        // orb that never lands produces no burst.
        if (this.tickCount > 120) {
            discard();
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (level().isClientSide) {
            return;
        }
        ServerLevel level = (ServerLevel) level();
        Entity caster = getOwner();
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(BURST_RADIUS))) {
            // Only the boss and his zombies are spared. Other mobs, hostile or not, take the
            // burst.
            if (victim instanceof CorruptedBossEntity || victim instanceof CorruptZombieEntity) {
                continue;
            }
            // The inflated box is a cube, so this squared-distance test trims it to a 3-block
            // sphere. Comparing squares avoids a square root for entities that fall outside it.
            double d = victim.distanceToSqr(this);
            if (d > BURST_RADIUS * BURST_RADIUS) {
                continue;
            }
            // Falloff is 1 at the centre and 0 at the rim. For example, d = 2.25 gives a distance
            // of 1.5, a falloff of 0.5, and 6 × (0.4 + 0.3) = 4.2 damage. The damage is 6 at the
            // centre and never below 2.4 inside the radius.
            float falloff = 1.0f - (float) Math.sqrt(d) / BURST_RADIUS;
            // When the thrower is a living entity, the damage is credited to it as indirect magic.
            // Otherwise it is sourceless magic.
            victim.hurt(caster instanceof LivingEntity le
                            ? damageSources().indirectMagic(this, le)
                            : damageSources().magic(),
                    BURST_DAMAGE * (0.4f + 0.6f * falloff));
            // Poison II for 100 ticks is applied at full strength whatever the distance. Only the
            // damage falls off.
            victim.addEffect(new MobEffectInstance(MobEffects.POISON, POISON_TICKS, 1));
        }
        level.sendParticles(new DustParticleOptions(new Vector3f(0.30F, 0.03F, 0.42F), 2.4F),
                getX(), getY(), getZ(), 40, 1.5, 1.5, 1.5, 0.0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(), getZ(), 20, 0.6, 0.6, 0.6, 0.02);
        level.sendParticles(ParticleTypes.WITCH, getX(), getY(), getZ(), 12, 0.6, 0.6, 0.6, 0.05);
        level.playSound(null, blockPosition(), SoundEvents.WITHER_BREAK_BLOCK, SoundSource.HOSTILE, 0.8f, 1.4f);
        // Discarding here ensures one impact yields exactly one burst.
        discard();
    }
}
