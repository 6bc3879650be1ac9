package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.lib.geckolib.animatable.instance.AnimatableInstanceCache;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimatableManager;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import com.lanvetix.wanderers.lib.geckolib.animation.PlayState;
import com.lanvetix.wanderers.lib.geckolib.animation.RawAnimation;
import com.lanvetix.wanderers.lib.geckolib.util.GeckoLibUtil;
import com.lanvetix.wanderers.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Ethereal, invulnerable, content-less sprite that accompanies a companion
 * during their ultimate ability. Its only job is to show a looping animation
 * on the client so the summoning has visual presence.
 *
 * <p>Server-side it tracks the owning {@link CompanionEntity} and follows it
 * every tick (aligned to the companion's body yaw so its ring rotates
 * with it). When the companion's ultimate ends, or the companion dies, the
 * halo dissolves and despawns on its own.</p>
 *
 * <p>No AI, no physics, no collision, no hurtbox — it can only be seen.</p>
 */
public class UltimateHaloEntity extends PathfinderMob implements GeoEntity {

    /**
     * The animation name must match a key in the halo's animation file; the controller loops it
     * for as long as the entity exists.
     */
    private static final RawAnimation LOOP =
            RawAnimation.begin().thenLoop("animation.kokomi_ultimate_loop");

    /** Tick the dissolve started on, or -1 while the halo is holding its aura. */
    private static final EntityDataAccessor<Integer> DISSOLVE_START =
            SynchedEntityData.defineId(UltimateHaloEntity.class, EntityDataSerializers.INT);

    /** Length of the dissolve in ticks. */
    private static final int DISSOLVE_TICKS = 10;

    /** Tiny sparkle the halo body emits the whole time it's summoned. */
    private static final DustParticleOptions GLINT =
            new DustParticleOptions(new Vector3f(0.78f, 0.93f, 1.0f), 0.2f);

    /** The loop's mote points as body-local offsets (x, z, height) so they rotate with the halo. */
    private static final double[][] MOTE_POINTS = {
            {0, 0, 2.7}, {0.7, 0, 2.3}, {-0.7, 0, 2.3}, {1.1, 0, 1.9}, {-1.1, 0, 1.9},
            {0.4, 0.1, 2.5}, {-0.4, 0.1, 2.5},
    };

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Companion this halo is bound to; null only on a freshly-loaded orphan. */
    @Nullable
    private UUID companionUUID;

    /**
     * With no gravity and noPhysics set, the halo never falls or collides between the server
     * teleports in tick().
     */
    public UltimateHaloEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // -1 is the "holding its aura" sentinel; isDissolving and dissolveProgress both test for a
        // negative value.
        builder.define(DISSOLVE_START, -1);
    }

    /** Whether the halo is currently dissolving. */
    public boolean isDissolving() {
        return entityData.get(DISSOLVE_START) >= 0;
    }

    /** Linear 0→1 progress of the dissolve, partial-tick aware. 0 while still intact. */
    public float dissolveProgress(float partialTick) {
        int start = entityData.get(DISSOLVE_START);
        if (start < 0) return 0f;
        // Example: a start of 40, tickCount 45 and partialTick 0.5 give 5.5 / 10 = 0.55; the clamp
        // caps it at 1 once the server is about to discard.
        return Mth.clamp((tickCount - start + partialTick) / (float) DISSOLVE_TICKS, 0f, 1f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D);
    }

    /** Bind this halo to the companion it should follow. Set at spawn time. */
    public void configure(UUID companionUUID) {
        this.companionUUID = companionUUID;
    }

    @Override
    protected void registerGoals() {
        // No AI. On the server the position follows the companion in tick();
        // the client just receives the synced position.
    }

    @Override
    public void tick() {
        // The client and the server each run their own branch of tick().
        super.tick();
        boolean client = level().isClientSide();

        // Dissolving: sparkles on the client, despawn on the server.
        if (isDissolving()) {
            if (client) {
                spawnDissolveMotes();
            } else if (tickCount - entityData.get(DISSOLVE_START) >= DISSOLVE_TICKS) {
                // Only the server discards, DISSOLVE_TICKS after the synced start tick, so clients
                // play the full dissolve before the removal reaches them.
                discard();
            }
            // Returning here also stops the follow logic, so a dissolving halo stays where it was
            // when the dissolve began.
            return;
        }

        if (client) {
            // The halo body itself is a mote source while summoned.
            spawnHaloMotes();
            return;
        }

        // Server-side: keep glued to the companion. Body-yaw aligned so the
        // ring rotates with the companion's facing.
        ServerLevel sl = (ServerLevel) level();
        // companionUUID is never saved, so any halo loaded from disk lands here and dissolves on
        // its first server tick.
        if (companionUUID == null) {
            beginDissolve(sl);
            return;
        }
        Entity e = sl.getEntity(companionUUID);
        // The halo dissolves when the companion is unloaded (lookup returns null), dead, or no
        // longer in its ultimate.
        if (!(e instanceof CompanionEntity companion) || !companion.isAlive()
                || !companion.isUltimateActive()) {
            beginDissolve(sl);
            return;
        }
        this.teleportTo(companion.getX(), companion.getY(), companion.getZ());
        this.yBodyRotO = companion.yBodyRotO;
        this.yBodyRot = companion.yBodyRot;
        // Head and yaw are copied from the companion's body rotation, not its head rotation, so
        // the ring follows the body facing; the previous-tick values are copied too so the client
        // interpolates smoothly.
        this.yHeadRotO = companion.yBodyRotO;
        this.yHeadRot = companion.yBodyRot;
        this.yRotO = companion.yBodyRotO;
        this.setYRot(companion.yBodyRot);
    }

    /** Arm the dissolve — the sparkles and the despawn are timed from {@link #DISSOLVE_START}. */
    private void beginDissolve(ServerLevel sl) {
        // This guard makes repeat calls harmless, so the start tick and the one-off server
        // particle burst happen only once.
        if (isDissolving()) return;
        // tickCount is synced as the start tick; tickCount can differ between client and server,
        // and dissolveProgress is clamped to 0..1 for that reason.
        entityData.set(DISSOLVE_START, tickCount);
        double x = getX(), y = getY() + 1.7, z = getZ();
        sl.sendParticles(ParticleTypes.SPLASH, x, y, z, 34, 0.6, 0.7, 0.6, 0.12);
        sl.sendParticles(ParticleTypes.FALLING_WATER, x, y + 0.5, z, 22, 0.7, 0.5, 0.7, 0);
        sl.sendParticles(ParticleTypes.END_ROD, x, y, z, 14, 0.5, 0.6, 0.5, 0.03);
    }

    /** Two glints every other tick, each at one of the loop's points. */
    private void spawnHaloMotes() {
        // Halves the rate: two glints on even ticks only.
        if (tickCount % 2 != 0) return;
        RandomSource rng = getRandom();
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        for (int k = 0; k < 2; k++) {
            // Loop point (rotated to the body) with jitter for a softer look.
            double[] p = MOTE_POINTS[rng.nextInt(MOTE_POINTS.length)];
            double lx = p[0] + (rng.nextDouble() - 0.5) * 0.1;
            double lz = p[1] + (rng.nextDouble() - 0.5) * 0.1;
            // Standard 2D rotation of the local (lx, lz) offset by the body yaw; at a yaw of 0 the
            // point sits at (x + lx, z + lz).
            double x = getX() + lx * cos - lz * sin;
            double z = getZ() + lx * sin + lz * cos;
            double y = getY() + p[2] + (rng.nextDouble() - 0.5) * 0.1;
            level().addParticle(GLINT, x, y, z, 0, 0, 0);
        }
    }

    /** The dissolve: falling water through the body, with the occasional end-rod sparkle. */
    private void spawnDissolveMotes() {
        RandomSource rng = getRandom();
        for (int k = 0; k < 2; k++) {
            double x = getX() + (rng.nextDouble() - 0.5) * 1.8;
            double y = getY() + 1.3 + rng.nextDouble() * 1.3;
            double z = getZ() + (rng.nextDouble() - 0.5) * 1.8;
            level().addParticle(ParticleTypes.FALLING_WATER, x, y, z, 0, 0, 0);
            if (rng.nextInt(3) == 0) {
                level().addParticle(ParticleTypes.END_ROD, x, y, z, 0, -0.02, 0);
            }
        }
    }

    // --- Never collide, push, or be hurt -------------------------------------

    @Override public boolean isPushable() { return false; }
    /**
     * Left empty so this entity never shoves others.
     */
    @Override protected void doPush(Entity other) {}
    @Override public boolean isInvulnerableTo(DamageSource source) { return true; }
    /**
     * Kept when players are far away; removal comes only from the dissolve.
     */
    @Override public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }
    @Override public boolean canBeLeashed() { return false; }
    @Override public boolean isPickable() { return false; }

    // --- Persistence ---------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only vanilla data is saved; the missing companion UUID is what makes a reloaded halo
        // dissolve.
        super.addAdditionalSaveData(tag);
        // The companion binding is not saved; a reloaded halo dissolves.
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
    }

    // --- Spawning helpers ----------------------------------------------------

    /** Spawn a halo bound to the given companion at the owner's current position. */
    public static void spawnFor(ServerLevel sl, CompanionEntity companion) {
        // create may return null for this entity type, in which case nothing spawns.
        UltimateHaloEntity halo = ModEntities.ULTIMATE_HALO.get().create(sl);
        if (halo == null) return;
        halo.configure(companion.getUUID());
        halo.moveTo(companion.getX(), companion.getY(), companion.getZ(),
                companion.getYRot(), 0.0f);
        // The halo then follows the companion from the next server tick, as long as the companion
        // reports an active ultimate.
        sl.addFreshEntity(halo);
    }

    // --- GeckoLib ------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", state -> {
            state.getController().setAnimation(LOOP);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
