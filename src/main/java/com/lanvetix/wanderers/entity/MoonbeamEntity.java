package com.lanvetix.wanderers.entity;

import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.lib.geckolib.animatable.instance.AnimatableInstanceCache;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimatableManager;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import com.lanvetix.wanderers.lib.geckolib.animation.PlayState;
import com.lanvetix.wanderers.lib.geckolib.animation.RawAnimation;
import com.lanvetix.wanderers.lib.geckolib.util.GeckoLibUtil;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Short-lived strike visual. It stays where it is spawned, cannot be hit or pushed, and is
 * discarded by the server once it reaches LIFETIME ticks. The clip to play is chosen through the
 * synced STRIKE slot.
 */
public class MoonbeamEntity extends PathfinderMob implements GeoEntity {

    /** Synced strike slot selecting which of the three clips plays. */
    private static final EntityDataAccessor<Integer> STRIKE =
            SynchedEntityData.defineId(MoonbeamEntity.class, EntityDataSerializers.INT);
    /** The three strike clips, indexed by {@link #getStrike()}. Each holds its last frame. */
    private static final RawAnimation[] STRIKES = {
            RawAnimation.begin().thenPlayAndHold("strike_1"),
            RawAnimation.begin().thenPlayAndHold("strike_2"),
            RawAnimation.begin().thenPlayAndHold("strike_3"),
    };

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Discard after 16 ticks (~0.8 s). */
    public static final int LIFETIME = 16;

    /** Whether the HQ effect has started. */
    public boolean hqStarted;

    public MoonbeamEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // No AI, no gravity and no physics, so nothing but the spawn position decides where the
        // beam sits.
        setNoAi(true);
        setNoGravity(true);
        noPhysics = true;
        setInvulnerable(true);
        setSilent(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STRIKE, 0);
    }

    /** The resolved strike slot (0..2) into {@link #STRIKES}. */
    public int getStrike() {
        // floorMod keeps even a negative value in 0..2, for example -1 gives 2 and 4 gives 1.
        return Math.floorMod(this.entityData.get(STRIKE), STRIKES.length);
    }

    /** Set the strike slot (0..2), wrapped into range. */
    public void setStrike(int strike) {
        // The value is wrapped before it is stored, so the synced value is always 0..2. For
        // example, setStrike(5) stores 2.
        this.entityData.set(STRIKE, Math.floorMod(strike, STRIKES.length));
    }

    /** Minimal living-entity attribute block with {@code MAX_HEALTH} of 1. */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 1.0);
    }

    @Override
    public void tick() {
        super.tick();
        // Strip velocity each tick so the beam stays in place.
        this.setDeltaMovement(Vec3.ZERO);
        // Velocity is cleared before this check so client and server both hold the beam still.
        // Only the server counts down the lifetime.
        if (level().isClientSide()) {
            return;
        }
        // With LIFETIME 16, the discard happens on the first server tick where tickCount reaches
        // 16.
        if (this.tickCount >= LIFETIME) {
            discard();
        }
    }

    // Nothing can damage, push, or collide with a moonbeam.
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPushable() { return false; }
    @Override protected void pushEntities() { }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public void push(Entity entity) { }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Sets the selected strike clip each frame and continues; the clip holds its last frame.
        controllers.add(new AnimationController<>(this, "vfx", state -> {
            // Wraps the raw synced value like getStrike, so any stored int picks a valid clip.
            state.setAndContinue(STRIKES[Math.floorMod(this.entityData.get(STRIKE), STRIKES.length)]);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
