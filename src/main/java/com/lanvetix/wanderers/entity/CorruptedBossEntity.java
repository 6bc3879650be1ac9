/*
 * A large zombie boss whose server-side aiStep runs a fixed sequence each tick: discard a reloaded
 * siege boss, otherwise advance the emergence, refresh the boss bar, resolve a pending slam, then
 * tick cooldowns and pick at most one ability. Each ability has its own cooldown counter, and
 * every cast also sets a shared globalLock. The melee jab keeps a separate counter that ignores
 * the lock. beginEmerge must be called from outside to start a rise, during which AI and gravity
 * are off and hurt refuses damage. A static death listener heals the boss whenever he kills a
 * companion.
 */
package com.lanvetix.wanderers.entity;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.joml.Vector3f;

/**
 * The Corrupted — a towering zombie boss that can rise out of the ground.
 *
 * Fight kit (cooldowns gated by a global recovery so the boss can't chain-cast):
 *  - Orb Spit — a ranged orb that detonates into a poisoning splash.
 *  - Lunge    — a leap toward the target to close the gap.
 *  - Slam     — a high jump that lands with a damaging, knockback shockwave.
 *  - Scream   — Blindness + Slowness on every defender around him.
 * A melee jab runs alongside, outside the global recovery.
 */
@EventBusSubscriber(modid = "wanderers")
public class CorruptedBossEntity extends Zombie {

    /**
     * Used as the MAX_HEALTH attribute. The bar shows health as a fraction of the max.
     */
    public static final float MAX_HP = 350.0f;

    private static final int GLOBAL_LOCK = 16;      // recovery after any cast
    /**
     * Cooldowns are counted in ticks. At 20 ticks a second, SPIT_CD is 2.5 s and SCREAM_CD is 12
     * s.
     */
    private static final int SPIT_CD = 50;
    private static final int LUNGE_CD = 200;
    private static final int SLAM_CD = 150;
    private static final int SCREAM_CD = 240;
    private static final int JAB_CD = 18;

    /** Emerge timings: ticks to rise and starting depth below the surface. */
    private static final int EMERGE_TICKS = 34;
    /**
     * The rise starts this many blocks below surfaceY and is interpolated up to it over
     * EMERGE_TICKS.
     */
    private static final double EMERGE_DEPTH = 2.2;

    /**
     * Each boss owns its own bar, so two bosses show two bars.
     */
    private final ServerBossEventHolder bar = new ServerBossEventHolder();

    /** Countdown while emerging from the ground; 0 = free. */
    private int emerging;
    /**
     * Target height for the rise. tickEmerge snaps to it when the countdown ends.
     */
    private double emergeGroundY;

    private int globalLock;
    private int spitCd;
    /**
     * These three start non-zero, so a fresh boss cannot lunge, slam or scream immediately. Spit
     * and jab start at 0 and are ready at once.
     */
    private int lungeCd = 60;
    private int slamCd = 100;
    private int screamCd = 120;
    private int jabCd;
    /**
     * Ticks left before a slam is forced to land. 0 means no slam is in flight.
     */
    private int slamPending;

    /**
     * True for a boss summoned by a siege. The flag is saved, and a siege boss reloaded
     * from save is discarded.
     */
    private boolean siegeBoss;
    /**
     * Set only on load and never saved itself. aiStep discards the boss while it is true.
     */
    private boolean orphaned;

    public CorruptedBossEntity(EntityType<? extends CorruptedBossEntity> type, Level level) {
        super(type, level);
        // Persistence stops the boss from despawning when players move away.
        setPersistenceRequired();
        this.xpReward = 120;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Builds on the zombie attributes. SCALE 1.3 enlarges him, STEP_HEIGHT 1.0 lets him walk
        // up full blocks, and high knockback resistance keeps hits from shoving him far.
        return Zombie.createAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HP)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.FOLLOW_RANGE, 40)
                .add(Attributes.SCALE, 1.3)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new ZombieAttackGoal(this, 1.2, false));
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Target priorities: whoever hurt him first, then the nearest player, then the nearest
        // companion.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, CompanionEntity.class, true));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, SpawnGroupData data) {
        // super is not called, so nothing happens at spawn beyond clearing the baby flag, and the
        // incoming data is returned unchanged.
        this.setBaby(false); // he is never a child
        return data;
    }

    @Override
    protected boolean isSunSensitive() {
        return false; // never burns in daylight
    }

    @Override
    public boolean isBaby() {
        // Hard-wired false, so baby size and speed can never apply even if the flag were set.
        return false;
    }

    @Override
    protected boolean convertsInWater() {
        // False keeps him from ever converting when submerged.
        return false;
    }

    /** Marks this boss as summoned by a siege. */
    public void markSiegeBoss() {
        // The summoner must call this for the boss to be discarded when reloaded. The flag is
        // written in addAdditionalSaveData.
        this.siegeBoss = true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Rise state is written only mid-rise. Missing keys read back as 0, so a boss saved after
        // surfacing loads with emerging 0.
        if (emerging > 0) {
            tag.putInt("WawEmerging", emerging);
            tag.putDouble("WawEmergeGroundY", emergeGroundY);
        }
        if (siegeBoss) {
            tag.putBoolean("WawSiegeBoss", true);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.emerging = tag.getInt("WawEmerging");
        this.emergeGroundY = tag.getDouble("WawEmergeGroundY");
        // A boss loaded with no rise left but NoAi still set has AI and gravity restored, so he is
        // not left frozen in place.
        if (this.emerging <= 0 && this.isNoAi()) {
            this.setNoAi(false);
            this.setNoGravity(false);
        }
        this.siegeBoss = tag.getBoolean("WawSiegeBoss");
        // A siege boss reloaded from save has no siege left; collect him on his next tick.
        this.orphaned = this.siegeBoss;
    }

    @Override
    public void aiStep() {
        // Base zombie AI and movement run first. The abilities below layer on top of them.
        super.aiStep();
        // Once dead he casts nothing and keeps no bar while the death animation runs.
        if (level().isClientSide || isDeadOrDying()) {
            return;
        }
        ServerLevel level = (ServerLevel) level();

        // A reloaded siege boss has no siege left to do. Quietly collect him.
        if (orphaned) {
            // The smoke marks the vanishing. discard goes through remove, which also clears the
            // bar.
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.0, getZ(), 30, 0.5, 0.8, 0.5, 0.02);
            discard();
            return;
        }

        // Rising out of the ground: frozen solid until he's broken the surface.
        if (emerging > 0) {
            tickEmerge(level);
            return;
        }

        bar.update(this, level);

        // The aura is sent only on every third tick, to limit particle traffic.
        if (tickCount % 3 == 0) {
            level.sendParticles(new DustParticleOptions(new Vector3f(0.28F, 0.02F, 0.4F), 1.6F),
                    getX(), getY() + 1.2, getZ(), 3, 0.5, 0.7, 0.5, 0.0);
        }

        // While a slam is airborne, cooldowns and casts are skipped, so every counter, including
        // globalLock and jab, freezes until he lands.
        if (slamPending > 0) {
            slamPending--;
            // The slam lands on ground contact only once slamPending drops below 34, that is, from
            // the 7th tick after the jump, so the ground at take-off does not trigger it. After 40
            // ticks it lands regardless.
            if ((onGround() && slamPending < EMERGE_TICKS) || slamPending == 0) {
                doSlamImpact(level);
                slamPending = 0;
            }
            return;
        }

        tickCooldowns();
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        double dist = distanceTo(target);

        // Melee jab whenever in reach (ignores the global lock — it's just a swing).
        if (jabCd <= 0 && dist <= getBbWidth() + target.getBbWidth() + 1.5
                && getSensing().hasLineOfSight(target)) {
            swing(InteractionHand.MAIN_HAND);
            doHurtTarget(target);
            jabCd = JAB_CD;
        }

        if (globalLock > 0) {
            return;
        }

        // Close-range danger first.
        if (screamCd <= 0 && anyDefenderWithin(level, 8.0)) {
            castScream(level);
        } else if (slamCd <= 0 && dist <= 6.0) {
            beginSlam(level);
        } else if (lungeCd <= 0 && dist > 4.0 && dist < 14.0) {
            castLunge(target, level);
        } else if (spitCd <= 0 && dist > 5.0 && dist < 26.0 && getSensing().hasLineOfSight(target)) {
            castSpit(target, level);
        }
    }

    /**
     * Each counter stops at 0. Casts test for <= 0 to mean "ready".
     */
    private void tickCooldowns() {
        if (globalLock > 0) globalLock--;
        if (spitCd > 0) spitCd--;
        if (lungeCd > 0) lungeCd--;
        if (slamCd > 0) slamCd--;
        if (screamCd > 0) screamCd--;
        if (jabCd > 0) jabCd--;
    }

    // ===== The emergence =====

    /**
     * Starts the rise: the boss is placed beneath {@code surfaceY} and pushed up by
     * {@link #tickEmerge}.
     */
    public void beginEmerge(double surfaceY) {
        // Only Y is moved. The caller must have placed X and Z where the boss should rise.
        this.emergeGroundY = surfaceY;
        this.emerging = EMERGE_TICKS;
        this.setNoAi(true);
        this.setNoGravity(true);
        this.setPos(getX(), surfaceY - EMERGE_DEPTH, getZ());
        if (level() instanceof ServerLevel level) {
            level.playSound(null, blockPosition(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.4f, 0.5f);
        }
    }

    private void tickEmerge(ServerLevel level) {
        // Velocity is zeroed every tick so nothing drifts him off the interpolated path.
        setDeltaMovement(Vec3.ZERO);
        // Example: emerging 34 gives p = 0 and y = ground − 2.2. emerging 17 gives p = 0.5 and y =
        // ground − 1.1. The last call, at emerging 1, gives p ≈ 0.97, and the snap below finishes
        // the rise.
        float p = 1.0f - emerging / (float) EMERGE_TICKS; // 0 = buried, 1 = surfaced
        double y = Mth.lerp(p, emergeGroundY - EMERGE_DEPTH, emergeGroundY);
        setPos(getX(), y, getZ());

        // The ground he's rising through gives way under him.
        BlockPos below = blockPosition().below();
        BlockState state = level.getBlockState(below);
        // Block-break particles use the actual block under him, so they look like the material he
        // breaks through.
        if (!state.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    getX(), getY() + 0.1, getZ(), 12, 0.4, 0.1, 0.4, 0.15);
        }
        level.sendParticles(new DustParticleOptions(new Vector3f(0.28F, 0.02F, 0.4F), 1.8F),
                getX(), getY() + 0.6, getZ(), 4, 0.4, 0.6, 0.4, 0.0);

        // Decrementing before the test means exactly EMERGE_TICKS calls pass before AI and gravity
        // come back on.
        if (--emerging <= 0) {
            this.setNoAi(false);
            this.setNoGravity(false);
            setPos(getX(), emergeGroundY, getZ());
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 1.2f, 0.6f);
            level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.2, getZ(), 4, 0.6, 0.1, 0.6, 0.0);
        }
    }

    // ===== Immunity while rising =====

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Buried things feel nothing.
        if (emerging > 0) {
            // Returning false means the hit is ignored outright, with no damage and no knockback.
            return false;
        }
        return super.hurt(source, amount);
    }

    // ===== Abilities =====

    private void castSpit(LivingEntity target, ServerLevel level) {
        CorruptOrbEntity orb = new CorruptOrbEntity(level, this);
        double dx = target.getX() - getX();
        // dy is measured from the orb's spawn height to the target's mid-height.
        double dy = target.getY(0.5) - orb.getY();
        double dz = target.getZ() - getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Lift grows with horizontal range to offset the orb's gravity. A target 20 blocks away
        // adds 2 to the aim height. The speed is 1.4 and the spread is 1.0.
        orb.shoot(dx, dy + horiz * 0.1, dz, 1.4f, 1.0f);
        level.addFreshEntity(orb);
        level.playSound(null, blockPosition(), SoundEvents.WITHER_SHOOT, SoundSource.HOSTILE, 0.9f, 1.5f);
        spitCd = SPIT_CD;
        globalLock = GLOBAL_LOCK;
    }

    private void castLunge(LivingEntity target, ServerLevel level) {
        // The direction is flattened to the horizontal plane, so the leap distance does not depend
        // on height difference.
        Vec3 dir = new Vec3(target.getX() - getX(), 0, target.getZ() - getZ()).normalize();
        setDeltaMovement(dir.x * 1.6, 0.42, dir.z * 1.6);
        // hasImpulse flags the new velocity to be sent to clients.
        this.hasImpulse = true;
        level.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.8f, 1.4f);
        level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 0.1, getZ(), 20, 0.3, 0.05, 0.3, 0.05);
        lungeCd = LUNGE_CD;
        globalLock = GLOBAL_LOCK;
    }

    private void beginSlam(ServerLevel level) {
        // Horizontal speed is cut to 20% and he is thrown up hard. aiStep waits for the landing
        // through slamPending.
        setDeltaMovement(getDeltaMovement().x * 0.2, 0.95, getDeltaMovement().z * 0.2);
        this.hasImpulse = true;
        slamPending = 40;
        level.playSound(null, blockPosition(), SoundEvents.RAVAGER_STUNNED, SoundSource.HOSTILE, 1.0f, 0.8f);
        slamCd = SLAM_CD;
        globalLock = GLOBAL_LOCK;
    }

    private void doSlamImpact(ServerLevel level) {
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.2f, 0.6f);
        level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.2, getZ(), 6, 1.5, 0.2, 1.5, 0.0);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.30F, 0.03F, 0.42F), 2.6F),
                getX(), getY() + 0.3, getZ(), 60, 3.0, 0.4, 3.0, 0.0);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(5.0), this::isDefender)) {
            // The box is a cube, so squared distance over 25 trims it to a 5-block sphere.
            double d = victim.distanceToSqr(this);
            if (d > 25.0) continue;
            // Damage is a flat 6 with no falloff, credited as a melee attack by the boss.
            victim.hurt(damageSources().mobAttack(this), 6.0f);
            Vec3 push = new Vec3(victim.getX() - getX(), 0, victim.getZ() - getZ()).normalize();
            // The push is outward and upward. hurtMarked makes the velocity change reach a
            // player's client.
            victim.push(push.x * 0.9, 0.9, push.z * 0.9);
            victim.hurtMarked = true;
        }
    }

    private void castScream(ServerLevel level) {
        level.playSound(null, blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 1.2f, 1.2f);
        level.sendParticles(ParticleTypes.SONIC_BOOM, getX(), getY() + 1.2, getZ(), 2, 0.2, 0.2, 0.2, 0.0);
        // The 8-block box is not trimmed to a sphere, so defenders in the corners are also
        // affected.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(8.0), this::isDefender)) {
            victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 120, 0));
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 120, 1));
        }
        screamCd = SCREAM_CD;
        globalLock = GLOBAL_LOCK;
    }

    /** Defenders only — players and Wanderers. */
    private boolean isDefender(LivingEntity e) {
        // Unlike the orb's check, owned pets are not included, so slam and scream ignore them.
        return e != this && (e instanceof Player || e instanceof CompanionEntity);
    }

    private boolean anyDefenderWithin(ServerLevel level, double r) {
        return !level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(r), this::isDefender).isEmpty();
    }

    @Override
    public void die(DamageSource cause) {
        // Clears the bar as soon as he dies. remove clears it too, for removals that never pass
        // through die.
        super.die(cause);
        bar.removeAll();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // The bar is cleared before super, so players are dropped from it before the entity is
        // gone.
        bar.removeAll();
        super.remove(reason);
    }

    /**
     * When the boss kills a companion, it heals 100 HP. Listens globally because the kill
     * is only seen through the death event.
     */
    @SubscribeEvent
    static void onSiegeKill(LivingDeathEvent event) {
        // Only server-side companion deaths count.
        if (event.getEntity().level().isClientSide) return;
        if (!(event.getEntity() instanceof CompanionEntity)) return;
        // getEntity is the causing entity, so kills made by his orbs, credited to him as indirect
        // magic, also heal him.
        if (!(event.getSource().getEntity() instanceof CorruptedBossEntity boss) || !boss.isAlive()) return;
        // heal caps at max health, so a nearly full boss gains less than 100.
        boss.heal(100.0f);
        ServerLevel level = (ServerLevel) boss.level();
        level.playSound(null, boss.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.6f, 1.6f);
        level.sendParticles(ParticleTypes.HEART, boss.getX(), boss.getY() + 1.5, boss.getZ(),
                10, 0.5, 0.5, 0.5, 0.1);
    }

    private static final class ServerBossEventHolder {
        private final ServerBossEvent event = new ServerBossEvent(
                Component.literal("The Corrupted"),
                BossEvent.BossBarColor.PURPLE,
                BossEvent.BossBarOverlay.PROGRESS);

        void update(CorruptedBossEntity boss, ServerLevel level) {
            // Clamped at 0 because the progress must not go negative while health drops.
            event.setProgress(Math.max(0f, boss.getHealth() / boss.getMaxHealth()));
            // Players within 48 blocks (squared 2304) see the bar.
            List<ServerPlayer> near = level.getPlayers(p -> p.distanceToSqr(boss) < 48 * 48);
            for (ServerPlayer p : near) {
                event.addPlayer(p);
            }
            // Iterates a copy, because removePlayer changes the set being looped over.
            for (ServerPlayer p : new ArrayList<>(event.getPlayers())) {
                if (!near.contains(p)) {
                    event.removePlayer(p);
                }
            }
        }

        void removeAll() {
            // Drops every viewer at once. die and remove both call this.
            event.removeAllPlayers();
        }
    }
}
