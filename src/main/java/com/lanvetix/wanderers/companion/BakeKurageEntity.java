package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.combat.CompanionDamage;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.companion.social.CompanionRelationEvents;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.lib.geckolib.animatable.instance.AnimatableInstanceCache;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimatableManager;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import com.lanvetix.wanderers.lib.geckolib.animation.PlayState;
import com.lanvetix.wanderers.lib.geckolib.animation.RawAnimation;
import com.lanvetix.wanderers.lib.geckolib.util.GeckoLibUtil;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Bake-Kurage: a stationary jellyfish that every {@link #HEAL_INTERVAL} ticks
 * pulses a heal of {@link #healPerPulse} to every friendly living thing within
 * {@link #healRadius} (the owner and the owner's companions). It dissolves
 * over its last {@link #DESPAWN_FX_TICKS} ticks and discards itself when its
 * lifetime runs out.
 *
 * <p>It cannot be pushed, never despawns, is invulnerable, and its cull
 * bounds are inflated to {@link #getHealRadius}.
 */
public class BakeKurageEntity extends PathfinderMob implements GeoEntity {

    /** Ticks between heal pulses. */
    public static final int HEAL_INTERVAL = 40;
    /** Effect lengths in ticks, stepped manually from {@link #tick()}. */
    private static final int SPAWN_FX_TICKS = 24;
    private static final int HEAL_FX_TICKS = 12;
    private static final int DESPAWN_FX_TICKS = 18;

    private static final EntityDataAccessor<Integer> DATA_HEAL_PULSE =
            SynchedEntityData.defineId(BakeKurageEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_DISSOLVE =
            SynchedEntityData.defineId(BakeKurageEntity.class, EntityDataSerializers.BOOLEAN);
    /** Heal radius, synced so the client can expand its cull box (see {@link #getBoundingBoxForCulling}). */
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(BakeKurageEntity.class, EntityDataSerializers.FLOAT);

        /** Spawn plays once, then loops. */
    private static final RawAnimation SPAWN_THEN_LOOP = RawAnimation.begin()
            .thenPlay("animation.bakekurage.spawn")
            .thenLoop("animation.bakekurage.loop");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Heal multiplier for targets below half health when triage is on. */
    private static final float TRIAGE_BONUS = 1.5F;

    /**
     * Overwritten by configure. This default only applies to a jellyfish that was never
     * configured.
     */
    private int remainingTicks = 240;
    /** Ticks left on the heal-wave effect; re-armed on every pulse. */
    private int healFxTicks = 0;
    /** Flat HP each pulse restores. */
    private float healPerPulse = 1.0F;
    /**
     * Server-side value. It matches the synced default of 8, so clients agree before configure
     * runs.
     */
    private double healRadius = 8.0;
    private boolean triage;
    private boolean overflowPulse;
    private @Nullable UUID ownerId;
    /** Caster profile id, for relation events and pulse sounds. */
    private @Nullable String casterProfileId;

    public BakeKurageEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Floats in place, and is kept with the chunk instead of despawning.
        this.setNoGravity(true);
        this.setPersistenceRequired();
        this.noPhysics = false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HEAL_PULSE, 0);
        builder.define(DATA_DISSOLVE, false);
        builder.define(DATA_RADIUS, 8.0F);
    }

    /** Pulse counter — bumps each heal sweep. */
    public int getHealPulseCounter() {
        return this.entityData.get(DATA_HEAL_PULSE);
    }

    public boolean isDissolving() {
        return this.entityData.get(DATA_DISSOLVE);
    }

    /** Heal radius in blocks; the client reads the synced value. */
    public double getHealRadius() {
        // The client learns the radius only through DATA_RADIUS, so it must not read the field.
        return this.level().isClientSide
                ? this.entityData.get(DATA_RADIUS) : this.healRadius;
    }

    private void setHealRadius(double radius) {
        this.healRadius = radius;
        // Keeps the synced copy in step so the client's cull box matches the server's radius.
        this.entityData.set(DATA_RADIUS, (float) radius);
    }

    /**
     * Inflates the cull box by the heal radius so the effect stays visible
     * across the whole ring.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        double r = this.getHealRadius();
        // Vertical inflation is a fixed 2 blocks; only the horizontal extent follows the radius.
        return this.getBoundingBox().inflate(r, 2.0, r);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    /** Configures the jellyfish; called right after spawn. */
    public void configure(@Nullable UUID ownerId, @Nullable String casterProfileId,
                          float healPerPulse, double healRadius, int lifetimeTicks, boolean triage,
                          boolean overflowPulse) {
        this.ownerId = ownerId;
        this.casterProfileId = casterProfileId;
        this.healPerPulse = healPerPulse;
        this.setHealRadius(healRadius);
        this.remainingTicks = lifetimeTicks;
        this.triage = triage;
        this.overflowPulse = overflowPulse;
    }

    @Override
    protected void registerGoals() {
        // Passive self-discarding presence — no behavior goals.
    }

    @Override
    public void tick() {
        super.tick();
        // Zeroed every tick so nothing moves it, together with the push overrides below.
        this.setDeltaMovement(0, 0, 0);

        // Timers, heals and effects run only on the server. Clients see the synced pulse counter
        // and dissolve flag.
        if (!(this.level() instanceof ServerLevel server)) {
            return;
        }
        // Grow the jellyfish into the world.
        if (this.tickCount <= SPAWN_FX_TICKS) {
                        KurageVfx.summonStep(server, this, this.tickCount, SPAWN_FX_TICKS);
        }

        // Heal-wave effect, counting down after each pulse.
        if (healFxTicks > 0) {
            // Progress runs 0 to 11 as healFxTicks counts down from 12 to 1.
            KurageVfx.healWaveStep(
                    server, this, HEAL_FX_TICKS - healFxTicks, HEAL_FX_TICKS);
            healFxTicks--;
        }

        // Counts down before the checks. A lifetime of 240 first reads 239 and pulses at 200, 160,
        // 120, 80 and 40, giving five pulses.
        remainingTicks--;
        if (remainingTicks <= 0) {
            KurageVfx.dissolveBurst(server, this);
            this.discard();
            return;
        }
        // The last 18 ticks only dissolve and never pulse. Progress runs 0 to 17.
        if (remainingTicks <= DESPAWN_FX_TICKS) {
            // Set once; later ticks skip the redundant sync.
            if (!this.entityData.get(DATA_DISSOLVE)) {
                this.entityData.set(DATA_DISSOLVE, true);
            }
                        KurageVfx.dissolveStep(server, this,
                    DESPAWN_FX_TICKS - remainingTicks, DESPAWN_FX_TICKS);
        } else if (remainingTicks % HEAL_INTERVAL == 0) {
            pulseHeal(server);
            // The synced counter lets clients react to each pulse. Its parity picks one of two
            // sound variants.
            int pulse = this.entityData.get(DATA_HEAL_PULSE) + 1;
            this.entityData.set(DATA_HEAL_PULSE, pulse);
            // Pulse sound, alternating between two variants.
            CompanionSounds.playFrom(this, casterProfileId, "sfx_skill_pulse", pulse % 2);
            healFxTicks = HEAL_FX_TICKS;
        }
    }

    /**
     * One heal sweep: heals every friendly living thing (owner and their
     * companions) within {@link #healRadius} that is missing health.
     */
    private void pulseHeal(ServerLevel server) {
        // The search box is inflated equally on all three axes, not a sphere, so its corners reach
        // farther than the radius.
        AABB box = this.getBoundingBox().inflate(this.healRadius);
        double spill = 0.0;
        for (LivingEntity target : server.getEntitiesOfClass(LivingEntity.class, box,
                this::isFriendly)) {
            // A downed companion can't be healed.
            if (target instanceof CompanionEntity downedCheck && downedCheck.isDowned()) {
                continue;
            }
            // Measured before healing, so overflow compares the boosted amount against the
            // pre-heal gap.
            float missing = target.getMaxHealth() - target.getHealth();
            float amount = this.healPerPulse;
            // Triage: boost the heal on anyone below half health.
            if (this.triage && target.getHealth() < target.getMaxHealth() * 0.5F) {
                amount *= TRIAGE_BONUS;
            }
            // Full-health targets get no heal or relation event but still feed the overflow.
            if (missing > 0.0F) {
                target.heal(amount);
                KurageVfx.healedTarget(server, target);
                if (this.casterProfileId != null && target instanceof CompanionEntity ally) {
                    CompanionRelationEvents
                            .healedAlly(server,
                                    ResourceLocation
                                            .parse(this.casterProfileId), ally);
                }
            }
            // Overflow: healing beyond what the target was missing is collected
            // and dealt to nearby foes.
            if (this.overflowPulse) {
                // Example: 4 per pulse on a target missing 1 adds 3, and a full-health ally spills
                // the whole 4. Downed companions add nothing.
                spill += Math.max(0.0F, amount - missing);
            }
        }
        if (this.overflowPulse && spill > 0) {
            eruptOverflow(server, box, spill);
        }
    }

    /**
     * Deals the collected overflow healing as magic damage to every living
     * foe of the owner inside the heal box.
     */
    private void eruptOverflow(ServerLevel server, AABB box, double spill) {
        // With no online owner, the damage is attributed to the jellyfish itself.
        Player owner =
                this.ownerId != null ? server.getPlayerByUUID(this.ownerId) : null;
        DamageSource src =
                CompanionDamage.magic(
                        this.level(), this, owner != null ? owner : this);
        boolean hit = false;
        for (LivingEntity foe : server.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && Threat
                        .isFoeOf(owner, e))) {
            // Every foe in the box takes the full pooled spill; it is not divided among them.
            foe.hurt(src, (float) spill);
            hit = true;
        }
        if (hit) {
            Vec3 c = this.getBoundingBox().getCenter();
            server.sendParticles(ParticleTypes.BUBBLE_POP, c.x, c.y, c.z, 12,
                    this.healRadius * 0.4, 0.3, this.healRadius * 0.4, 0.05);
        }
    }

    /** Whether {@code target} counts as the caster's side — the owner or one of their companions. */
    private boolean isFriendly(LivingEntity target) {
        // Without an owner nothing counts as friendly, so the jellyfish heals no one.
        if (this.ownerId == null || !target.isAlive()) {
            return false;
        }
        if (target instanceof Player player) {
            return player.getUUID().equals(this.ownerId);
        }
        if (target instanceof CompanionEntity companion) {
            return this.ownerId.equals(companion.getOwnerUUID());
        }
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity other) {
        // Passive conjured prop — never shoved.
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return true;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Remaining", this.remainingTicks);
        tag.putFloat("HealPerPulse", this.healPerPulse);
        tag.putDouble("HealRadius", this.healRadius);
        tag.putBoolean("Triage", this.triage);
        tag.putBoolean("OverflowPulse", this.overflowPulse);
        if (this.ownerId != null) {
            tag.putUUID("Owner", this.ownerId);
        }
        if (this.casterProfileId != null) {
            tag.putString("CasterProfile", this.casterProfileId);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.remainingTicks = tag.getInt("Remaining");
        this.healPerPulse = tag.getFloat("HealPerPulse");
        // Goes through the setter so a loaded jellyfish resyncs its radius to clients.
        this.setHealRadius(tag.getDouble("HealRadius"));
        this.triage = tag.getBoolean("Triage");
        this.overflowPulse = tag.getBoolean("OverflowPulse");
        this.ownerId = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        this.casterProfileId = tag.contains("CasterProfile") ? tag.getString("CasterProfile") : null;
    }

    // ---- Animation --------------------------------------------------------

        // Chained: the spawn animation plays once, then the loop takes over.
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", state -> {
            state.getController().setAnimation(SPAWN_THEN_LOOP);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
