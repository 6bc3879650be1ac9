package com.lanvetix.wanderers.entity;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.registry.ModAttachments;
import com.lanvetix.wanderers.registry.ModEntities;
import com.lanvetix.wanderers.registry.ModItems;
import com.lanvetix.wanderers.world.ColumbinaArrival;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The siege summoner. It rises above the owner's ground, summons <i>waves</i>
 * of corrupt zombies and skeletons that attack the owner and their
 * companions, and once every wave is dead plays its birth effect and hands
 * off to {@link ColumbinaArrival}.
 *
 * <p>Every summoned monster is persistent and tagged with an ownership
 * attachment holding this entity's id.
 *
 * <p>Phases: {@link #RISING} (climb up to altitude) → {@link #SIEGE} (stay at
 * altitude, spawn waves, keep the horde close) → {@link #BIRTH} (sparks
 * converging on the hovering body, 70 ticks) → hand-off to
 * {@link ColumbinaArrival}.
 */
public class CorruptedTeardropEntity extends PathfinderMob {
    /**
     * Synced to clients so the birth ramp and any renderer can follow the phase without a separate
     * packet.
     */
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(CorruptedTeardropEntity.class, EntityDataSerializers.INT);

    public static final int RISING = 0;
    public static final int SIEGE = 1;
    public static final int BIRTH = 2;

    /** Blocks above the player's ground it climbs to and hangs at. */
    private static final double RISE_TO = 6.5D;
    /**
     * Blocks climbed per tick; at 0.06 the full 6.5-block climb takes about 109 ticks.
     */
    private static final double RISE_SPEED = 0.06D;
    /** Spawn ring radius for the minion horde. */
    private static final double SPAWN_RADIUS = 20.0D;
    /** Total waves per siege. */
    private static final int TOTAL_WAVES = 5;
    /** Wave size ramps up: 4, 6, 8, 10, 12. */
    private static final int WAVE_MIN = 4;
    /**
     * Wave n (0-based) holds WAVE_MIN + n * WAVE_GROWTH mobs, so five waves send 40 in all.
     */
    private static final int WAVE_GROWTH = 2;
    /**
     * Minimum ticks between waves, counted from the end of RISING for the first wave.
     */
    private static final int WAVE_GAP = 180;
    /** No new wave is sent while this many minions are alive. */
    private static final int MAX_ALIVE = 16;

    /**
     * Ground height captured at configure time; rise target, spawn lookups, ring height and recall
     * point all hang off it, so it must be set before the first tick.
     */
    private double groundY;
    /**
     * Null only if configure was never called; owner() then returns null and the next server tick
     * aborts.
     */
    private UUID ownerUUID;
    private int wavesSent;
    /**
     * In tickCount units, which restart on reload, but a loaded host is discarded anyway.
     */
    private int lastWaveTick;

    /** Tick at which the birth phase began; -1 until then (server). */
    private int birthTick = -1;
    /** Client-side mirror of {@link #birthTick}, tracked from the PHASE sync. */
    private int clientBirthStart = -1;

    /** Search radius around this entity in which the horde is looked up. */
    private static final double FIELD = 60.0D;

    /**
     * No AI, gravity, physics or damage: the body is moved only by tickRising through setPos.
     */
    public CorruptedTeardropEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        setNoAi(true);
        setNoGravity(true);
        noPhysics = true;
        setInvulnerable(true);
        setPersistenceRequired();
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 20.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PHASE, RISING);
    }

    public int getPhase() {
        return entityData.get(PHASE);
    }

    private void setPhase(int phase) {
        entityData.set(PHASE, phase);
    }

    /**
     * Must run before the entity ticks on the server, or the owner lookup fails and the siege
     * aborts at once.
     */
    public void configure(Player owner, double groundY) {
        this.ownerUUID = owner.getUUID();
        this.groundY = groundY;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    private ServerPlayer owner(ServerLevel level) {
        return ownerUUID == null ? null : level.getServer().getPlayerList().getPlayer(ownerUUID);
    }

    @Override
    public void tick() {
        super.tick();
        // Client path only mirrors the phase; all siege logic runs on the server.
        if (!(level() instanceof ServerLevel level)) {
            // Mirror the synced PHASE so the client can run the birth ramp
            // locally. The birth begins the instant PHASE arrives as BIRTH.
            if (getPhase() == BIRTH) {
                // Latch the first tick BIRTH is seen so later syncs don't restart the ramp.
                if (clientBirthStart < 0) clientBirthStart = this.tickCount;
            } else {
                clientBirthStart = -1;
            }
            return;
        }

        // Clear motion every tick so nothing can drift the hovering body.
        setDeltaMovement(Vec3.ZERO);
        setYRot(this.tickCount * 3.0f);

        ServerPlayer owner = owner(level);
        // Owner gone, dead or in another dimension: abort (kill the horde,
        // owe the relic) rather than keep the siege running.
        if (owner == null || !owner.isAlive() || owner.level() != level) {
            abort(level);
            return;
        }

        switch (getPhase()) {
            case RISING -> tickRising(level);
            case SIEGE -> tickSiege(level, owner);
            case BIRTH -> tickBirth(level);
            default -> {
            }
        }
    }

    private void tickRising(ServerLevel level) {
        if (getY() < groundY + RISE_TO) {
            // setPos bypasses physics; the last step may overshoot the target by up to RISE_SPEED.
            setPos(getX(), getY() + RISE_SPEED, getZ());
            level.sendParticles(ParticleTypes.WITCH, getX(), getY(), getZ(), 2, 0.2, 0.2, 0.2, 0.01);
            return;
        }
        // Planted: the siege begins. Storm and wither horn.
        setPhase(SIEGE);
        // Zero clear time, 8000 ticks of rain, thundering.
        level.setWeatherParameters(0, 8000, true, false);
        level.playSound(null, blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.8f, 1.4f);
        // Start the wave timer here so the first wave comes WAVE_GAP ticks after the siege begins.
        lastWaveTick = this.tickCount;
    }

    private void tickSiege(ServerLevel level, ServerPlayer owner) {
        if (this.tickCount % 6 == 0) {
            ringVfx(level);
        }
        if (this.tickCount % 10 == 0) herd(level, owner);

        // Counted once per tick and reused by both the wave and the end check.
        int alive = aliveHorde(level);
        // A wave is held back while MAX_ALIVE or more are up, so a slow player delays waves rather
        // than being flooded.
        if (wavesSent < TOTAL_WAVES && this.tickCount >= lastWaveTick + WAVE_GAP && alive < MAX_ALIVE) {
            spawnWave(level, owner);
            lastWaveTick = this.tickCount;
            // The count above predates this wave; the end check waits for the next tick.
            return;
        }

        // Every wave is dead → we're done. Kick off BIRTH.
        if (wavesSent >= TOTAL_WAVES && alive == 0) {
            setPhase(BIRTH);
            // Server start of the birth window that tickBirth measures against.
            birthTick = this.tickCount;
            stopRain(level);
            level.playSound(null, blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 0.9f, 1.5f);
        }
    }

    /** BIRTH phase: sparks converge on the hovering body, then the body
     * flashes and hands off to {@link ColumbinaArrival}. */
    private void tickBirth(ServerLevel level) {
        long into = this.tickCount - birthTick;
        // Progress capped at 1 so the spark ring stops growing at radius 2.6 after BIRT ticks.
        double t = Math.min(1.0D, into / (double) BIRT);
        // Lilac sparks: a ring whose radius grows with t.
        for (int i = 0; i < 6; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double r = t * 2.6;
            level.sendParticles(
                    new DustParticleOptions(new org.joml.Vector3f(0.72f, 0.45f, 1.0f), 1.4f),
                    getX() + Math.cos(a) * r, getY() + (level.random.nextDouble() - 0.5) * 2.0,
                    getZ() + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
        // Hand-off waits the full BIRT ticks; until then only sparks are sent.
        if (into < BIRT) return;

        // Central flash, release sound, hand off the descent, then vanish.
        level.sendParticles(ParticleTypes.FLASH, getX(), getY(), getZ(), 1, 0, 0, 0, 0);
        level.playSound(null, blockPosition(), SoundEvents.TOTEM_USE, SoundSource.HOSTILE, 1.0f, 0.7f);
        // Called before discard so ColumbinaArrival can still read this entity's position.
        ColumbinaArrival.descend(level, this, ownerUUID);
        discard();
    }

    private void spawnWave(ServerLevel level, ServerPlayer owner) {
        // Uses wavesSent before the increment: first wave 4, fifth 12.
        int count = WAVE_MIN + wavesSent * WAVE_GROWTH;
        wavesSent++;
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double x = getX() + Math.cos(angle) * SPAWN_RADIUS;
            double z = getZ() + Math.sin(angle) * SPAWN_RADIUS;
            // Place it on the surface below the ring point.
            BlockPos at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    BlockPos.containing(x, groundY, z));

            Mob mob;
            // About 60% corrupt zombies, 40% skeletons.
            if (random.nextFloat() < 0.6f) {
                mob = com.lanvetix.wanderers.registry.ModEntities.CORRUPT_ZOMBIE.get().create(level);
            } else {
                mob = EntityType.SKELETON.create(level);
            }
            // A failed create skips that mob; the wave still counts as sent.
            if (mob == null) continue;
            mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, random.nextFloat() * 360.0f, 0);
            // Tag ownership before adding the mob to the level.
            mob.setData(ModAttachments.SIEGE_OWNER.get(), this.getId());
            // Persistence keeps the horde from despawning mid-siege, which would count as kills.
            mob.setPersistenceRequired();
            // finalizeSpawn can make a zombie a baby, so setBaby(false) must come after it.
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.EVENT, null);
            if (mob instanceof Zombie shambler) {
                // Adults only.
                shambler.setBaby(false);
            }
            mob.setTarget(nearestDefender(level, owner, mob));
            level.addFreshEntity(mob);
        }
    }

    /** Keep the horde close: recall anything beyond the spawn ring to the
     * centre, and re-aim anything that lost its target. */
    private void herd(ServerLevel level, ServerPlayer owner) {
        for (Mob mob : horde(level)) {
            double dx = mob.getX() - getX(), dz = mob.getZ() - getZ();
            // Squared distances compared to skip a square root.
            boolean outOfField = dx * dx + dz * dz > SPAWN_RADIUS * SPAWN_RADIUS;
            if (outOfField) {
                // Target cleared first so the mob's AI does not pull it straight back out of the
                // ring.
                mob.setTarget(null);
                mob.getNavigation().moveTo(getX(), groundY, getZ(), 1.15);
            } else if (mob.getTarget() == null || !mob.getTarget().isAlive()) {
                mob.setTarget(nearestDefender(level, owner, mob));
            }
        }
    }

    /** Nearest live defender (player or their companion) to a siege mob. */
    private LivingEntity nearestDefender(ServerLevel level, ServerPlayer owner, Mob mob) {
        LivingEntity best = owner;
        // Owner is the default; a companion wins only if strictly closer.
        double bestDist = mob.distanceToSqr(owner);
        for (com.lanvetix.wanderers.companion.CompanionEntity c : level.getEntitiesOfClass(
                com.lanvetix.wanderers.companion.CompanionEntity.class,
                mob.getBoundingBox().inflate(40), candidate ->
                        candidate.isAlive() && !candidate.isDowned()
                                && candidate.belongsTo(owner))) {
            double d = mob.distanceToSqr(c);
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }
        return best;
    }

    private List<Mob> horde(ServerLevel level) {
        return level.getEntitiesOfClass(Mob.class, getBoundingBox().inflate(FIELD),
                m -> m.getData(ModAttachments.SIEGE_OWNER.get()) == this.getId());
    }

    /**
     * Only mobs within FIELD blocks count; any that wander farther no longer hold back the BIRTH
     * check.
     */
    private int aliveHorde(ServerLevel level) {
        return horde(level).size();
    }

    /** Owner vanished: purge our minions, stop the storm, owe the relic. */
    private void abort(ServerLevel level) {
        for (Mob mob : horde(level)) mob.discard();
        stopRain(level);
        // The relic is owed so an interrupted siege still leaves the owner a way forward.
        if (ownerUUID != null) ColumbinaArrival.oweRelic(ownerUUID);
        discard();
    }

    private void stopRain(ServerLevel level) {
        // 6000 ticks of clear weather, no rain or thunder.
        level.setWeatherParameters(6000, 0, false, false);
    }

    /** Violet ring at the spawn radius — the territory line. */
    private void ringVfx(ServerLevel level) {
        DustParticleOptions dust = new DustParticleOptions(new org.joml.Vector3f(0.62f, 0.14f, 0.85f), 1.5f);
        int points = 44;
        double ringY = groundY + 1.4;
        // Rotates the ring 0.03 radians per tick.
        double spin = this.tickCount * 0.03;
        for (int i = 0; i < points; i++) {
            double a = (Math.PI * 2.0 / points) * i + spin;
            level.sendParticles(dust,
                    getX() + Math.cos(a) * SPAWN_RADIUS, ringY, getZ() + Math.sin(a) * SPAWN_RADIUS,
                    1, 0, 0, 0, 0.0);
        }
    }

    /** Invulnerable: ignores all damage. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Every saved host is marked, so it is cleaned up on load.
        tag.putBoolean("WawOrphaned", true);
        if (ownerUUID != null) tag.putUUID("WawOwner", ownerUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Owner must be read first so the relic is owed to them below.
        if (tag.hasUUID("WawOwner")) ownerUUID = tag.getUUID("WawOwner");
        // A flagged host has no siege to resume: owe the relic and remove it.
        if (tag.getBoolean("WawOrphaned")) {
            // Same outcome as abort, except minions are not purged here.
            if (ownerUUID != null) ColumbinaArrival.oweRelic(ownerUUID);
            discard();
        }
    }

    // ------------------------------------------------------------------
    // Client-side birth ramp
    // ------------------------------------------------------------------

    /** Length of the birth phase in ticks, shared by client and server. */
    private static final int BIRT = 70;

    /** 0..1 progress of the birth phase: ramps 0→1 across the
     * {@link #BIRTH} window and stays there. 0 in every other phase. */
    public float getBirthProgress(float partialTick) {
        if (getPhase() != BIRTH || clientBirthStart < 0) return 0f;
        // partialTick smooths between ticks; e.g. 35 ticks in gives 0.5.
        return Mth.clamp((this.tickCount - clientBirthStart + partialTick) / (float) BIRT, 0f, 1f);
    }

    /** Item stack showing the teardrop. */
    public static ItemStack sprite() {
        return new ItemStack(ModItems.CORRUPTED_TEARDROP.get());
    }
}
