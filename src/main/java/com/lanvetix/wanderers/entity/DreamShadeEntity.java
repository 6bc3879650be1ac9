package com.lanvetix.wanderers.entity;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * A dream mob bound to one specific sleeper. A zombie shell, but: no baby,
 * no sun burn, no water conversion, dash-leaping, a smoke trail, and it
 * only ever attacks its sleeper (owner gate via {@link #dreamOwner} +
 * targeting predicate). It dispels once its owner is no longer found.
 */
public class DreamShadeEntity extends Zombie {
    /** Ticks between dashes. */
    private static final int DASH_CD = 55;
    /**
     * Random first cooldown of 20 to 59 ticks so shades spawned together don't dash in step.
     */
    private int dashCd = 20 + random.nextInt(40);
    /** The sleeper; only they can be targeted. */
    private UUID dreamOwner;

    public DreamShadeEntity(EntityType<? extends DreamShadeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Zombie.createAttributes()
                .add(Attributes.MAX_HEALTH, 16.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3);
    }

    public void setDreamOwner(UUID owner) {
        this.dreamOwner = owner;
    }

    public boolean isDreamOwnedBy(UUID player) {
        // Null-safe: a shade with no owner matches nobody.
        return dreamOwner != null && dreamOwner.equals(player);
    }

    // Custom AI: melee the sleeper only — no auto-targeting of other
    // players; the targeting predicate accepts the owner and rejects
    // everyone else.
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new ZombieAttackGoal(this, 1.15, false));
        // Predicate keeps the goal from ever picking a player other than the sleeper.
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class,
                10, true, false, target -> isDreamOwnedBy(target.getUUID())));
    }

    // Shades never burn, and are always adults.
    @Override
    protected boolean isSunSensitive() {
        return false;
    }

    @Override
    public boolean isBaby() {
        // Forced false so nothing can make a baby shade; setBaby in finalizeSpawn is then
        // redundant but harmless.
        return false;
    }

    @Override
    protected boolean convertsInWater() {
        return false;
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, SpawnGroupData data) {
        // Skips Zombie's finalizeSpawn, so no random gear, baby or leader rolls are applied.
        setBaby(false);
        return data;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide) return;
        ServerLevel sl = (ServerLevel) level();

        // Fail-safe: sleeper gone → dispel.
        if (tickCount % 20 == 0 && (dreamOwner == null || sl.getPlayerByUUID(dreamOwner) == null)) {
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.5, getZ(),
                    8, 0.3, 0.4, 0.3, 0.02);
            discard();
            return;
        }
        // A thin trail of smoke.
        if (tickCount % 4 == 0) {
            sl.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 0.6, getZ(),
                    1, 0.2, 0.3, 0.2, 0.0);
        }

        // Dash-leap: when the target is more than 3 and less than 12 blocks
        // away with line of sight, burst toward it.
        if (dashCd > 0) {
            // While cooling down, nothing below runs that tick.
            dashCd--;
            return;
        }
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive()) return;
        double d = distanceTo(target);
        // Dash only between 3 and 12 blocks with sight; closer is left to the melee goal.
        if (d <= 3.0 || d >= 12.0 || !getSensing().hasLineOfSight(target)) return;
        dash(target, sl);
    }

    private void dash(LivingEntity target, ServerLevel sl) {
        // Horizontal only, so the jump comes from the fixed 0.35 upward push; normalize of a zero
        // vector yields zero.
        Vec3 dir = new Vec3(target.getX() - getX(), 0, target.getZ() - getZ()).normalize();
        setDeltaMovement(dir.x * 1.35, 0.35, dir.z * 1.35);
        // Marks the motion so it is synced to clients at once.
        hasImpulse = true;
        sl.sendParticles(ParticleTypes.SQUID_INK, getX(), getY() + 0.3, getZ(),
                10, 0.2, 0.1, 0.2, 0.02);
        sl.playSound(null, blockPosition(), SoundEvents.WARDEN_STEP,
                SoundSource.HOSTILE, 0.8f, 1.8f);
        dashCd = DASH_CD;
    }

    /** Spawn effect: ink, smoke and a soul sound. */
    public void shadeSpawnFx() {
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SQUID_INK, getX(), getY() + 0.5, getZ(),
                    24, 0.4, 0.6, 0.4, 0.02);
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.2, getZ(),
                    14, 0.3, 0.3, 0.3, 0.03);
            sl.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                    SoundSource.HOSTILE, 0.7f, 0.7f);
        }
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Unlike the teardrop's mobs, shades may despawn when far from every player.
        return true;
    }
}
