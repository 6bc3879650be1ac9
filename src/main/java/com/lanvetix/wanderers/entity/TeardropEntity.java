/*
 * Runs a stationary crystal that drives a siege encounter through four phases held in synced
 * entity data. A player's click in mobInteract claims the crystal and starts the siege. Server
 * ticks then pin its height, spawn waves of mobs tagged with the crystal's entity id, and send
 * idle zombies back to it. Corrupt zombie hits during SIEGE count toward fail, which shatters it.
 * Deaths of tagged mobs reach registerKill through the static death handler, which finds the
 * crystal by that stored id. Enough kills summon the guardian, whose death calls purify, and the
 * owner's next click grants the reward and removes the crystal.
 */
package com.lanvetix.wanderers.entity;

import com.lanvetix.wanderers.BuildFlags;
import com.lanvetix.wanderers.companion.ColumbinaQuest;
import com.lanvetix.wanderers.registry.ModAttachments;
import com.lanvetix.wanderers.registry.ModEntities;
import com.lanvetix.wanderers.registry.ModItems;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The Teardrop of the Moon — the Crystal Siege.
 *
 *   FLOATING  — hovering bait. Fades if nobody starts the siege in time.
 *   SIEGE     — waves of corrupted mobs spawn on the ring. Corrupt zombies striking the
 *               crystal 14 times shatter it; 12 siege kills summon the corrupted guardian.
 *   BOSS      — the guardian walks; the crystal waits for its death.
 *   PURIFIED  — the guardian is broken. The crystal cleanses, the storm clears, and the
 *               owner can take the reward.
 *
 * groundY, the owner and the phase are kept in the entity's own save data; an active siege
 * reloads as FLOATING.
 */
@EventBusSubscriber(modid = "wanderers")
public class TeardropEntity extends PathfinderMob {

    /**
     * Phase codes kept in the synced PHASE value; only FLOATING and PURIFIED are ever written to
     * save data.
     */
    public static final int FLOATING = 0;
    public static final int SIEGE = 1;
    public static final int BOSS = 2;
    public static final int PURIFIED = 3;

    /**
     * Synced so client particles and getPurifyProgress can read the phase; server code changes it
     * through setPhase so phaseStartTick moves with it.
     */
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(TeardropEntity.class, EntityDataSerializers.INT);
    /**
     * Corrupt zombie strikes in the current siege, reset by startSiege and not saved.
     */
    private static final EntityDataAccessor<Integer> HITS =
            SynchedEntityData.defineId(TeardropEntity.class, EntityDataSerializers.INT);
    /**
     * The hit that brings the count to this value makes registerHit call fail.
     */
    public static final int MAX_HITS = 14;

    // ---- tuning -------------------------------------------------------------------------

    /** Ticks before the bait fades untended (5 minutes). */
    private static final int FLOAT_TIMEOUT = 20 * 60 * 5;
    /**
     * Radius of both the spawn circle and the particle ring; the zombie retarget scan widens it by
     * 8 and the horde count by 6.
     */
    private static final double SPAWN_RADIUS = 12.5;
    /**
     * Also the divisor in getPurifyProgress and the window in which purgeVfx runs and the crystal
     * is held high.
     */
    private static final int PURGE_TICKS = 70; // 3.5 s defeat→cleanse
    /**
     * Each wave spawns WAVE_MIN to WAVE_MAX mobs inclusive, so 3 or 4.
     */
    private static final int WAVE_MIN = 3;
    private static final int WAVE_MAX = 4;
    /**
     * Siege kills that trigger spawnBoss; the guardian itself never counts, since the phase is
     * BOSS by then.
     */
    private static final int KILLS_TO_BOSS = 12;
    /**
     * A wave only starts while fewer than this many tagged mobs are near; a wave starting at 9 can
     * still push the count to 13.
     */
    private static final int MAX_ALIVE = 10;
    /**
     * Chance that a spawned zombie targets the owner instead of the crystal; with no owner found
     * it always goes for the crystal.
     */
    private static final float HUNTER_SHARE = 0.40f;

    // ---- state --------------------------------------------------------------------------

    private double groundY;
    /**
     * Claiming player; while null, owner() falls back to the nearest player and mobInteract lets a
     * stage-2 player claim the crystal.
     */
    @Nullable private UUID ownerUUID;

    /**
     * Siege kill count, in memory only and reset by startSiege.
     */
    private int killCount;
    /**
     * siegeTick spawns a wave once tickCount reaches lastWaveTick plus waveDelay.
     */
    private long lastWaveTick;
    private int waveDelay = 80;
    /**
     * UUID of the spawned guardian, which registerKill compares to tell its death from an ordinary
     * siege kill; not saved.
     */
    @Nullable private UUID bossUUID;

    /** Tick the current phase began — drives the display hover + purification timing. */
    private long phaseStartTick;

    /**
     * No gravity, no collision physics and no AI, and the crystal is kept when chunks unload;
     * serverTick sets its height directly each tick instead.
     */
    public TeardropEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.noPhysics = true;
        this.setNoAi(true);
        this.setPersistenceRequired();
    }

    /**
     * Attributes registered for the type: a large health pool and zero movement speed.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1024.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // New crystals start FLOATING with no hits.
        super.defineSynchedData(builder);
        builder.define(PHASE, FLOATING);
        builder.define(HITS, 0);
    }

    // ---- config / accessors -------------------------------------------------------------

    public void configure(Player owner, double groundY) {
        // Records the owner and the ground level that every hover height is measured from; a
        // phaseStartTick of 0 makes FLOATING's phase time equal tickCount.
        this.ownerUUID = owner.getUUID();
        this.groundY = groundY;
        this.phaseStartTick = 0;
    }

    public int getPhase() {
        return entityData.get(PHASE);
    }

    private void setPhase(int phase) {
        entityData.set(PHASE, phase);
        // Every phase change restarts the phase timer that serverTick reads for hover and purge
        // timing.
        this.phaseStartTick = this.tickCount;
    }

    public int getHits() {
        return entityData.get(HITS);
    }

    // ---- damage -------------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only server-side hits from corrupt zombies during SIEGE count, one per hit whatever the
        // amount; all other sources and phases are ignored.
        if (!level().isClientSide && getPhase() == SIEGE
                && source.getEntity() instanceof CorruptZombieEntity) {
            registerHit();
        }
        return false; // the crystal never takes real damage
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
        // Sit inside the ring without shoving the defenders around.
    }

    // ---- ticking ------------------------------------------------------------------------

    @Override
    public void tick() {
        // The client keeps its own purification start because phaseStartTick is only set on the
        // server. It is recorded on the first client tick that sees PURIFIED and cleared in any
        // other phase.
        super.tick();
        if (level().isClientSide) {
            if (getPhase() == PURIFIED) {
                if (clientPurifyStart < 0) clientPurifyStart = tickCount;
            } else {
                clientPurifyStart = -1;
            }
            clientAmbientParticles();
            return;
        }
        serverTick((ServerLevel) level());
    }

    private void serverTick(ServerLevel level) {
        // Ticks spent in the current phase; a reload calls setPhase, so this restarts from the
        // load tick.
        long inPhase = tickCount - phaseStartTick;

        // Display: a slow bob while floating; the crystal lowers during the siege and boss,
        // rises for the cleanse, then sinks once purified.
        double hover;
        switch (getPhase()) {
            // FLOATING bobs between 1.85 and 2.15 above groundY.
            case FLOATING -> hover = 2.0 + Math.sin(tickCount * 0.06) * 0.15;
            case SIEGE -> {
                // SIEGE eases down from 2.0 to 0.7 over 40 ticks while the bob fades in; at 20
                // ticks in, t is 0.5 and the base height is 1.35.
                float t = Math.min(1f, inPhase / 40f);
                hover = Mth.lerp(t, 2.0, 0.7) + Math.sin(tickCount * 0.08) * 0.08 * t;
            }
            case BOSS -> hover = 0.7 + Math.sin(tickCount * 0.08) * 0.08;
            // Rise during the cleanse, then sink slowly once purified.
            case PURIFIED -> {
                // The crystal rises from 0.7 to 2.0 over the first 15 ticks and holds there until
                // PURGE_TICKS. It then sinks to 0.15 over 30 ticks; at 85 ticks in the factor is
                // 0.5 and the height is 1.075.
                if (inPhase < PURGE_TICKS) {
                    hover = Mth.lerp(Math.min(1f, inPhase / 15f), 0.7, 2.0);
                } else {
                    hover = Mth.lerp(Math.min(1f, (inPhase - PURGE_TICKS) / 30f), 2.0, 0.15);
                }
            }
            default -> hover = 2.0;
        }
        // Position is set directly and velocity cleared each tick; only X and Z keep their
        // previous values.
        setPos(getX(), groundY + hover, getZ());
        setDeltaMovement(Vec3.ZERO);

        switch (getPhase()) {
            // The fade check uses total tickCount, not time in phase, and tickCount restarts when
            // the entity reloads.
            case FLOATING -> {
                // The bait is not made to wait forever — an untended crystal fades away.
                if (tickCount > FLOAT_TIMEOUT) {
                    level.sendParticles(ParticleTypes.WITCH, getX(), getY(), getZ(), 20, 0.3, 0.4, 0.3, 0.02);
                    discard();
                }
            }
            case SIEGE -> siegeTick(level);
            case PURIFIED -> {
                // Cleanse particles play only during the PURGE_TICKS window; afterwards the
                // purified crystal just waits for its owner.
                if (inPhase < PURGE_TICKS) purgeVfx(level, inPhase);
            }
            default -> {
            }
        }
    }

    // ---- siege --------------------------------------------------------------------------

    private void siegeTick(ServerLevel level) {
        // Ring particles every 8 ticks; zombie retargeting once per second.
        if (tickCount % 8 == 0) ringVfx(level);

        // Siege zombies without a living target turn back to the crystal.
        if (tickCount % 20 == 0) {
            // Only zombies tagged with this crystal's entity id within SPAWN_RADIUS + 8 are
            // touched; skeletons are left alone.
            for (CorruptZombieEntity z : level.getEntitiesOfClass(CorruptZombieEntity.class,
                    this.getBoundingBox().inflate(SPAWN_RADIUS + 8),
                    z -> z.getData(ModAttachments.SIEGE_OWNER.get()) == this.getId())) {
                LivingEntity current = z.getTarget();
                if (current == null || !current.isAlive()) z.setTarget(this);
            }
        }

        // Both the delay and the horde cap must allow a wave. A blocked wave is retried every
        // tick, and lastWaveTick does not advance until one spawns.
        if (tickCount >= lastWaveTick + waveDelay && aliveHorde(level) < MAX_ALIVE) {
            spawnWave(level);
            lastWaveTick = tickCount;
            // nextInt(120) gives 0–119, so the next wave comes 80–199 ticks later.
            waveDelay = 80 + this.random.nextInt(120); // 4–10s
        }
    }

    /** A corrupt zombie struck the crystal. */
    public void registerHit() {
        // The hit is counted and synced before the shatter check, so the 14th hit reaches fail.
        // The level is cast to ServerLevel, and the shown caller, hurt, only calls this on the
        // server.
        int hits = getHits() + 1;
        entityData.set(HITS, hits);
        ((ServerLevel) level()).sendParticles(new DustParticleOptions(new Vector3f(0.55f, 0.15f, 0.75f), 1.4f),
                getX(), getY(), getZ(), 12, 0.3, 0.3, 0.3, 0.0);
        level().playSound(null, blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 0.7f, 1.4f);
        if (hits >= MAX_HITS) fail((ServerLevel) level());
    }

    /**
     * The count comes from nextInt(2), giving 3 or 4 mobs. Each lands at a random angle on the
     * SPAWN_RADIUS circle, at the highest motion-blocking non-leaf block there.
     */
    private void spawnWave(ServerLevel level) {
        // Each wave mixes corrupt zombies and skeletons spawned on the ring.
        int count = WAVE_MIN + this.random.nextInt(WAVE_MAX - WAVE_MIN + 1);
        for (int i = 0; i < count; i++) {
            double angle = this.random.nextDouble() * Math.PI * 2;
            double x = getX() + Math.cos(angle) * SPAWN_RADIUS;
            double z = getZ() + Math.sin(angle) * SPAWN_RADIUS;
            BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    BlockPos.containing(x, this.groundY, z));

            // 60% zombies and 40% skeletons; a zombie then hunts the owner with a further 40%
            // chance, so about 24% of all spawns are owner-hunting zombies.
            if (this.random.nextFloat() < 0.6f) {
                // A corrupt zombie: some hunt the owner, the rest go for the crystal.
                CorruptZombieEntity zombie = ModEntities.CORRUPT_ZOMBIE.get().create(level);
                // If create returns null, that slot of the wave is skipped.
                if (zombie != null) {
                    place(level, zombie, surface);
                    Player owner = owner(level);
                    zombie.setTarget(this.random.nextFloat() < HUNTER_SHARE && owner != null ? owner : this);
                }
            } else {
                Skeleton skeleton = EntityType.SKELETON.create(level);
                if (skeleton != null) {
                    place(level, skeleton, surface);
                    Player owner = owner(level);
                    // With no owner found, the skeleton is left without a set target.
                    if (owner != null) skeleton.setTarget(owner);
                }
            }
        }
    }

    private void place(ServerLevel level, Mob mob, BlockPos pos) {
        // The mob is centred on the block with a random yaw and tagged with this crystal's id,
        // which aliveHorde, the retarget scan and the death handler all rely on. Forcing adults
        // after finalizeSpawn overrides any baby roll from the spawn.
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, this.random.nextFloat() * 360f, 0f);
        mob.setData(ModAttachments.SIEGE_OWNER.get(), this.getId());
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.EVENT, null);
        if (mob instanceof Zombie z) z.setBaby(false);
        level.addFreshEntity(mob);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, pos.getX() + 0.5, pos.getY() + 0.2, pos.getZ() + 0.5,
                8, 0.2, 0.2, 0.2, 0.02);
    }

    // ---- boss ---------------------------------------------------------------------------

    public void registerKill(LivingEntity dead) {
        // The guardian's death purifies the crystal; during the siege each kill counts toward it.
        if (getPhase() == BOSS && bossUUID != null && bossUUID.equals(dead.getUUID())) {
            purify((ServerLevel) level());
            return;
        }
        // Outside SIEGE, ordinary deaths are ignored, including tagged mobs still alive after the
        // guardian appears.
        if (getPhase() != SIEGE) return;
        // Pre-increment: the 12th kill makes killCount 12 and spawns the boss once, because
        // spawnBoss moves the phase out of SIEGE.
        if (++killCount >= KILLS_TO_BOSS) {
            spawnBoss((ServerLevel) level());
        }
    }

    private void spawnBoss(ServerLevel level) {
        // The phase changes first, so waves and kill counting stop even if the guardian cannot be
        // created.
        setPhase(BOSS);
        CorruptedBossEntity brute = ModEntities.CORRUPTED_BOSS.get().create(level);
        if (brute == null) return;
        double angle = this.random.nextDouble() * Math.PI * 2;
        // The guardian appears 6 blocks out at a random angle, half the wave ring radius, on the
        // surface.
        BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.containing(getX() + Math.cos(angle) * 6, this.groundY, getZ() + Math.sin(angle) * 6));
        brute.moveTo(surface.getX() + 0.5, surface.getY(), surface.getZ() + 0.5, 0f, 0f);
        brute.finalizeSpawn(level, level.getCurrentDifficultyAt(surface), MobSpawnType.EVENT, null);
        // Tagged before addFreshEntity so its death reaches registerKill through the death
        // handler.
        brute.setData(ModAttachments.SIEGE_OWNER.get(), this.getId());
        brute.markSiegeBoss();
        Player owner = owner(level);
        if (owner != null) brute.setTarget(owner);
        level.addFreshEntity(brute);
        brute.beginEmerge(surface.getY());
        // Stored after the spawn so registerKill can match the guardian's death.
        bossUUID = brute.getUUID();
    }

    // ---- cleanse ------------------------------------------------------------------------

    private void purify(ServerLevel level) {
        // setPhase resets the phase timer, which starts the rise and the purge particles in
        // serverTick.
        setPhase(PURIFIED);
        level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_DEATH, SoundSource.HOSTILE, 0.7f, 1.3f);
        // The siege storm breaks.
        stopRain(level);
    }

    /**
     * Client-side tick at which PURIFIED was first seen; -1 means not purified.
     */
    private int clientPurifyStart = -1;

    /**
     * Client: how far the purification has progressed (0→1) over the cleanse.
     */
    public float getPurifyProgress(float partialTick) {
        // At 35 ticks past the start with partialTick 0, progress is 35 / 70 = 0.5; it is clamped
        // to 1 once the cleanse is over.
        if (getPhase() != PURIFIED || clientPurifyStart < 0) return 0f;
        return Mth.clamp((tickCount - clientPurifyStart + partialTick) / (float) PURGE_TICKS, 0f, 1f);
    }

    /**
     * Defeat→cleanse over 3.5s: dust shards shifting from violet to blue, rising end-rod
     * sparks, and a flash on the first and last tick.
     */
    private void purgeVfx(ServerLevel level, long t) {
        // Cleanse progress from 0 to 1, driving the shard colour and the spark speed.
        float p = Mth.clamp(t / (float) PURGE_TICKS, 0f, 1f);
        double cx = getX(), cy = getY() + 1.0, cz = getZ();

        // Shards outward, corruption→blue lerping as the cleanse spreads.
        Vector3f colour = new Vector3f(
                Mth.lerp(p, 0.6f, 0.2f), Mth.lerp(p, 0.12f, 0.55f), Mth.lerp(p, 0.85f, 1.0f));
        // At p 0 the colour is (0.6, 0.12, 0.85), at p 1 it is (0.2, 0.55, 1.0).
        DustParticleOptions dust = new DustParticleOptions(colour, 1.3f);
        for (int i = 0; i < 6; i++) {
            double a = this.random.nextDouble() * Math.PI * 2;
            // Six shards per tick, 0.6–1.8 blocks out from the axis and up to 0.7 above or below
            // the centre.
            double r = 0.6 + this.random.nextDouble() * 1.2;
            level.sendParticles(dust, cx + Math.cos(a) * r, cy + (this.random.nextDouble() - 0.5) * 1.4,
                    cz + Math.sin(a) * r, 1, 0.0, 0.02, 0.0, 0.0);
        }
        // Spark speed grows from 0.02 at the start to 0.07 at the end.
        level.sendParticles(ParticleTypes.END_ROD, cx, cy, cz, 3, 0.15, 0.5, 0.15, 0.05 * (0.4 + p));
        // The inversion flash.
        if (t == 0 || t == 69) {
            // 69 is the last tick purgeVfx runs, because serverTick calls it only while inPhase is
            // below PURGE_TICKS.
            level.sendParticles(ParticleTypes.FLASH, cx, cy, cz, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    // ---- fail / reward ------------------------------------------------------------------

    private void fail(ServerLevel level) {
        level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY(), getZ(), 6, 0.3, 0.3, 0.3, 0.0);
        level.playSound(null, blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.2f, 0.6f);
        Player owner = owner(level);
        // With overlay set to true the message goes to the action bar; only an owner found in this
        // level receives it.
        if (owner instanceof ServerPlayer sp)
            sp.displayClientMessage(Component.literal("The crystal shatters. The energy fades...")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        stopRain(level);
        discard();
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The client reports success for the hand swing; all state changes happen on the server.
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        // With this build flag off the crystal ignores every interaction.
        if (!BuildFlags.REMOTE_CONTENT) return InteractionResult.PASS;
        if (ownerUUID == null) {
            // An unclaimed crystal goes to a player at quest stage 2.
            if (!(player instanceof ServerPlayer seeker) || ColumbinaQuest.get(seeker) != 2)
                return InteractionResult.PASS;
            // The claim is kept and the phase switch runs at once, so a claiming click on a
            // floating crystal also starts the siege.
            ownerUUID = player.getUUID();
        } else if (!ownerUUID.equals(player.getUUID())) {
            player.displayClientMessage(Component.literal("The crystal does not answer you.")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
            // Non-owners get CONSUME, so their click is used up with no effect.
            return InteractionResult.CONSUME;
        }

        switch (getPhase()) {
            case FLOATING -> {
                startSiege((ServerLevel) level());
                return InteractionResult.CONSUME;
            }
            case PURIFIED -> {
                giveReward((ServerLevel) level(), player);
                return InteractionResult.CONSUME;
            }
            // Clicks during SIEGE and BOSS do nothing.
            default -> {
                return InteractionResult.PASS;
            }
        }
    }

    private void startSiege(ServerLevel level) {
        setPhase(SIEGE);
        // Hits, kills and the wave timer are reset so every siege starts fresh.
        entityData.set(HITS, 0);
        killCount = 0;
        lastWaveTick = tickCount;
        waveDelay = 40; // the first wave comes within two seconds
        // Starts rain for 8000 ticks, without thunder; stopRain replaces it when the siege ends.
        level.setWeatherParameters(0, 8000, true, false);
        level.playSound(null, blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 1.0f, 0.7f);
        level.sendParticles(ParticleTypes.FLASH, getX(), getY(), getZ(), 1, 0.0, 0.0, 0.0, 0.0);
    }

    private void giveReward(ServerLevel level, Player player) {
        ItemStack reward = new ItemStack(ModItems.TEARDROP_OF_THE_MOON.get());
        // Drops the reward at the player's feet when the inventory cannot take it.
        if (!player.addItem(reward)) player.drop(reward, false);
        // Moves the quest to stage 3, past the stage-2 check that gates claiming.
        if (player instanceof ServerPlayer sp) ColumbinaQuest.set(sp, 3);
        level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.5, getZ(), 30, 0.3, 0.3, 0.3, 0.05);
        level.playSound(null, blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0f, 1.2f);
        // Removing the crystal means the reward can only be taken once.
        discard();
    }

    @Nullable
    private Player owner(ServerLevel level) {
        // With an owner, only that player is returned, or null when they are not in this level;
        // without an owner, the nearest player within 64 blocks is used.
        return ownerUUID != null ? level.getPlayerByUUID(ownerUUID) : level.getNearestPlayer(this, 64);
    }

    private int aliveHorde(ServerLevel level) {
        // Counts every tagged Mob in the box, including zombies, skeletons and the guardian, for
        // the MAX_ALIVE check.
        return level.getEntitiesOfClass(Mob.class, this.getBoundingBox().inflate(SPAWN_RADIUS + 6),
                m -> m.getData(ModAttachments.SIEGE_OWNER.get()) == this.getId()).size();
    }

    // ---- VFX ----------------------------------------------------------------------------

    private void ringVfx(ServerLevel level) {
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(0.55f, 0.10f, 0.65f), 1.3f);
        // The ring spins 0.05 rad per tick; since ringVfx runs every 8 ticks, each emission sits
        // 0.4 rad further round.
        int points = 32;
        // Ring heights are fixed relative to groundY, not to the crystal's current hover.
        double ringY = this.groundY + 2.2;
        double spin = tickCount * 0.05;
        for (int i = 0; i < points; i++) {
            double a = (Math.PI * 2 / points) * i + spin;
            level.sendParticles(dust, getX() + Math.cos(a) * SPAWN_RADIUS, ringY,
                    getZ() + Math.sin(a) * SPAWN_RADIUS, 1, 0, 0, 0, 0);
            // a second, counter-rotating ring above the first
            double b = -a * 0.6;
            // Scaling a by -0.6 turns the upper ring the other way at 60% speed, and its 32 points
            // span 0.6 of a turn.
            level.sendParticles(dust, getX() + Math.cos(b) * SPAWN_RADIUS, ringY + 1.1,
                    getZ() + Math.sin(b) * SPAWN_RADIUS, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Shared by purify and fail, so the siege rain ends either way.
     */
    private void stopRain(ServerLevel level) {
        // Clear weather for the next 6000 ticks.
        level.setWeatherParameters(6000, 0, false, false);
    }

    private void clientAmbientParticles() {
        // Emits a mote on about half the client ticks, within 0.3 blocks sideways and 0.8 blocks
        // up from the entity's position.
        if (this.random.nextInt(2) != 0) return;
        double x = getX() + (this.random.nextDouble() - 0.5) * 0.6;
        double y = getY() + this.random.nextDouble() * 0.8;
        double z = getZ() + (this.random.nextDouble() - 0.5) * 0.6;
        if (getPhase() == PURIFIED) {
            // cleansed: pale blue motes drifting slowly upward
            level().addParticle(new DustParticleOptions(new Vector3f(0.30f, 0.60f, 1.0f), 0.9f),
                    x, y, z, 0.0, 0.005, 0.0);
        } else {
            level().addParticle(ParticleTypes.END_ROD, x, y, z, 0.0, 0.01, 0.0);
        }
    }

    // ---- persistence + lifecycle --------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // WawConfigured marks saves written by this class; without it, readAdditionalSaveData
        // estimates groundY instead.
        tag.putBoolean("WawConfigured", true);
        tag.putDouble("WawGroundY", this.groundY);
        if (ownerUUID != null) tag.putUUID("WawOwner", ownerUUID);
        // Hits, kill count, wave timer and boss UUID are not written, which matches the reset to
        // FLOATING.
        tag.putInt("WawPhase", getPhase() == PURIFIED ? PURIFIED : FLOATING); // active siege resets cleanly
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.getBoolean("WawConfigured")) {
            this.groundY = tag.getDouble("WawGroundY");
            // The following setPhase also sets phaseStartTick to the load tick, so a purified
            // crystal replays its rise and cleanse particles after a reload.
            this.ownerUUID = tag.hasUUID("WawOwner") ? tag.getUUID("WawOwner") : null;
            // a mid-siege crystal reloads as the bait again
            setPhase(tag.getInt("WawPhase"));
        } else {
            this.groundY = getY() - 2; // unconfigured: assume the floating hover height
        }
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns with distance, in line with setPersistenceRequired in the constructor.
        return false;
    }

    @SubscribeEvent
    static void onSiegeMobDeath(LivingDeathEvent event) {
        // Runs for every living death; only server-side deaths carry on.
        if (event.getEntity().level().isClientSide) return;
        int crystalId = event.getEntity().getData(ModAttachments.SIEGE_OWNER.get());
        // A negative id marks an entity that is not a siege mob.
        if (crystalId < 0) return;
        // The id is a runtime entity id looked up in the dying mob's level; if it no longer names
        // a TeardropEntity, the death is ignored.
        if (event.getEntity().level().getEntity(crystalId) instanceof TeardropEntity crystal)
            crystal.registerKill(event.getEntity());
    }
}
