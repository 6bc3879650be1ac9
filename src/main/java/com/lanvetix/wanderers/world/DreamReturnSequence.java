/*
 * Runs a scripted, per-player sequence while a player is in the dream dimension in RETURN mode,
 * driven by a tick counter kept in RUNS. Shade waves press the player until run tick 1880, when
 * Columbina appears, walks in and casts falling water that strikes shades. A farewell dialogue
 * then leads to a timed interruption that sends the player home, corrupts the teardrop and queues
 * follow-up thoughts in AFTER. Leaving the mode, wake and abort each remove the run, the player's
 * shades and the apparition, and deaths during the run are cancelled and turned into a totem-style
 * revive.
 */
package com.lanvetix.wanderers.world;

import com.lanvetix.wanderers.companion.ColumbinaQuest;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.entity.DreamShadeEntity;
import com.lanvetix.wanderers.network.DreamFadePayload;
import com.lanvetix.wanderers.network.DreamFreezePayload;
import com.lanvetix.wanderers.network.DreamMusicPayload;
import com.lanvetix.wanderers.network.DreamReviveFxPayload;
import com.lanvetix.wanderers.network.DreamThoughtPayload;
import com.lanvetix.wanderers.network.OpenDreamDialoguePayload;
import com.lanvetix.wanderers.network.VoidRunesPayload;
import com.lanvetix.wanderers.registry.ModEntities;
import com.lanvetix.wanderers.registry.ModItems;
import com.lanvetix.wanderers.registry.ModSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "wanderers")
public final class DreamReturnSequence {
    private DreamReturnSequence() {
    }

    /**
     * Height at which shades and Columbina are placed; ball landings and the water kill box are
     * measured from it.
     */
    private static final double SURFACE_Y = 12.0;
    private static final int ARRIVAL_THOUGHT_AT = 80;
    /**
     * Waves fire at run ticks 300, 355, 410 and so on while below RESCUE_AT, so the last one is at
     * 1840 (300 + 28 × 55), which gives at most 29 waves.
     */
    private static final int FIRST_WAVE_AT = 300;
    private static final int WAVE_INTERVAL = 55;
    private static final int WAVE_SIZE = 3;
    /**
     * Checked before a wave spawns, so with 15 shades alive a wave of WAVE_SIZE still goes out and
     * brings the count to 18.
     */
    private static final int MAX_ALIVE = 16;
    /**
     * Each shade's radius is this ring scaled by 0.7 to 1.3, so shades land 9.8 to 18.2 blocks
     * from the player.
     */
    private static final double SPAWN_RING = 14.0;

    private static final int MUSIC_RETURN_AT = 700;
    private static final int DESPAIR_THOUGHT_AT = 1400;
    private static final int LAMENT_AT = 1800;
    /**
     * Volumes sent in DreamMusicPayload: the distant level from tick 700 and the loud one once the
     * rescue starts.
     */
    private static final float MUSIC_DISTANT = 0.14F;

    /**
     * Run tick at which Columbina is spawned; the wave condition stops just before it.
     */
    private static final int RESCUE_AT = 1880;
    /**
     * Columbina starts 16 blocks ahead and moves 0.14 blocks a tick until she is within 5.5, so a
     * walk toward a player standing still takes about 75 ticks (10.5 / 0.14).
     */
    private static final double SPAWN_DIST = 16.0;
    private static final double CAST_DIST = 5.5;
    private static final double WALK_SPEED = 0.14;
    private static final int ULTIMATE_TICKS = 101;
    /**
     * Both values count ticks since the cast: balls hover until 40 and then fall, and the water
     * stops at 121, when the player's nearby shades are discarded.
     */
    private static final int WATER_FALL_SINCE = 40;
    private static final int WATER_STOP_SINCE = 121;
    private static final float MUSIC_LOUD = 0.78F;

    /**
     * Balls start 27 to 31 high and drop 1.35 a tick, so each one reaches SURFACE_Y + 0.3 after 11
     * to 14 ticks of falling.
     */
    private static final int BALL_COUNT = 16;
    private static final double SKY_Y = 27.0;
    private static final double ARENA_R = 16.0;
    private static final double FALL_SPEED = 1.35;
    /**
     * Half-width of the box around each water impact in which shades are struck.
     */
    private static final double KILL_R = 3.6;
    private static final DustParticleOptions WATER_DUST =
            new DustParticleOptions(new Vector3f(0.28F, 0.6F, 1.0F), 1.6F);

    /**
     * Ticks after the dialogue opens before the farewell is treated as said without the player.
     */
    private static final int FAREWELL_PATIENCE = 2400;
    /**
     * The dialogue can open once at least 161 ticks have passed since the cast and Columbina
     * stands within TALK_DIST.
     */
    private static final int FAREWELL_TALK_SINCE = 161;
    private static final double TALK_DIST = 2.6;
    /**
     * MIASMA_SOUND_AT through WAKE_AT count ticks since interruptTick and are matched in
     * tickInterruption.
     */
    private static final int MIASMA_SOUND_AT = 6;
    private static final int MIASMA_EYES_AT = 14;
    private static final int MIASMA_RUNES_AT = 26;
    /**
     * The void eyes appear 5 blocks beyond Columbina, on the side away from the player, and 4.5
     * blocks above her.
     */
    private static final double EYES_BEHIND = 5.0;
    private static final double EYES_ABOVE = 4.5;
    private static final int SHE_SENDS_HIM_AT = 96;
    private static final int HAND_AT = 122;
    private static final int CONVERGE_AT = 138;
    private static final int SNAP_AT = 178;
    private static final int WAKE_AT = 218;
    private static final int FAREWELL_SNAP_SINCE = 171;
    private static final int FAREWELL_WAKE_SINCE = 191;

    /**
     * One run per player UUID, created on the first active tick and removed by wake, abort or
     * leaving the mode; the public methods read and remove entries here just as the tick handlers
     * do.
     */
    private static final Map<UUID, State> RUNS = new ConcurrentHashMap<>();

    /**
     * tick is incremented before any check, so the first tick of a run is 1; castTick,
     * interruptTick and farewellOpenedAt stay -1 until their phase starts, and balls stays null
     * until the cast.
     */
    private static final class State {
        long tick;
        UUID columbinaId;
        boolean walking;
        long castTick = -1;
        List<Ball> balls;
        double rescueCenterX, rescueCenterZ;
        long interruptTick = -1;
        boolean farewellOpened;
        long farewellOpenedAt = -1;
    }

    /**
     * One water ball's position; a y below -100 marks a ball that has finished falling for good.
     */
    private static final class Ball {
        double x, z, y;
    }

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;

        // A run that still exists while inactive means the player left the dream or the mode
        // changed, so its shades and Columbina are removed and a CLEAR fade resets the client
        // screen.
        boolean active = player.level().dimension().equals(DreamGate.DREAM)
                && DreamGate.modeOf(player.getUUID()) == DreamGate.DreamMode.RETURN;
        State state = RUNS.get(player.getUUID());
        if (!active) {
            if (state != null) {
                ServerLevel dream = player.server.getLevel(DreamGate.DREAM);
                if (dream != null) {
                    clearShades(dream, player.getUUID());
                    discardColumbina(dream, state);
                }
                RUNS.remove(player.getUUID());
                DreamGate.send(player, new DreamFadePayload(DreamFadePayload.CLEAR));
            }
            return;
        } else if (state == null) {
            state = new State();
            RUNS.put(player.getUUID(), state);
        }

        tickRun((ServerLevel) player.level(), player, state);
    }

    /**
     * Every scripted cue matches one exact tick, so a cue whose tick is jumped over, for example
     * by forceRescue, never fires.
     */
    private static void tickRun(ServerLevel level, ServerPlayer player, State state) {
        state.tick++;

        if (state.tick == 1) {
            DreamGate.send(player, new DreamMusicPayload(0.0f));
        }
        if (state.tick == ARRIVAL_THOUGHT_AT) {
            DreamGate.send(player, new DreamThoughtPayload(
                    "I'm here again... but she isn't singing. And I feel... stronger.", 90));
        }
        if (state.tick == MUSIC_RETURN_AT) {
            DreamGate.send(player, new DreamMusicPayload(MUSIC_DISTANT));
            DreamGate.send(player, new DreamThoughtPayload(
                    "...that song. She's out there — but so far away.", 80));
        }
        if (state.tick == DESPAIR_THOUGHT_AT) {
            DreamGate.send(player, new DreamThoughtPayload(
                    "I can't keep this up. There's no end to them...", 90));
        }
        if (state.tick == LAMENT_AT) {
            DreamGate.send(player, new DreamFadePayload(DreamFadePayload.SOFT));
            DreamGate.send(player, new DreamThoughtPayload(
                    "Is this how it ends? Alone... in a dream...", 100));
        }

        // (tick - 300) % 55 == 0 selects the wave ticks; at 355 it gives 55 % 55 = 0, and at 356
        // it gives 1, so nothing spawns.
        if (state.tick >= FIRST_WAVE_AT && state.tick < RESCUE_AT
                && (state.tick - FIRST_WAVE_AT) % WAVE_INTERVAL == 0) {
            if (aliveShades(level, player) < MAX_ALIVE) {
                spawnWave(level, player);
            }
        }

        if (state.tick == RESCUE_AT) {
            startRescue(level, player, state);
        }

        // Before startRescue neither walking nor castTick is set, so rescue ticks begin only on
        // the tick after RESCUE_AT.
        if (state.tick > RESCUE_AT && (state.walking || state.castTick >= 0)) {
            tickRescue(level, player, state);
        }
    }

    /**
     * Each shade gets a random angle and radius around the player, is placed at SURFACE_Y, owned
     * by and aimed at the player; a null create skips that shade, so a wave can bring fewer than
     * three.
     */
    private static void spawnWave(ServerLevel level, ServerPlayer player) {
        for (int i = 0; i < WAVE_SIZE; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2;
            double r = SPAWN_RING * (0.7 + level.random.nextDouble() * 0.6);
            double x = player.getX() + Math.cos(angle) * r;
            double z = player.getZ() + Math.sin(angle) * r;
            DreamShadeEntity shade = ModEntities.DREAM_SHADE.get().create(level);
            if (shade == null)
                continue;
            shade.moveTo(x, SURFACE_Y, z, level.random.nextFloat() * 360f, 0f);
            shade.finalizeSpawn(level, level.getCurrentDifficultyAt(shade.blockPosition()),
                    MobSpawnType.EVENT, null);
            shade.setDreamOwner(player.getUUID());
            shade.setTarget(player);
            level.addFreshEntity(shade);
            shade.shadeSpawnFx();
        }
    }

    /**
     * walking is set even when the spawn fails; the next rescue tick then finds no Columbina and
     * casts at once, centered on the player.
     */
    private static void startRescue(ServerLevel level, ServerPlayer player, State state) {
        DreamGate.send(player, new DreamMusicPayload(MUSIC_LOUD));

        CompanionEntity columbina = spawnColumbina(level, player);
        if (columbina != null)
            state.columbinaId = columbina.getUUID();
        state.walking = true;
    }

    private static void tickRescue(ServerLevel level, ServerPlayer player, State state) {
        // Columbina is looked up by UUID each tick and is null if she was never spawned, is not
        // loaded, or the entity is not a companion.
        CompanionEntity columbina = state.columbinaId != null
                && level.getEntity(state.columbinaId) instanceof CompanionEntity c ? c : null;

        if (state.walking) {
            if (columbina == null || columbina.distanceTo(player) <= CAST_DIST) {
                beginCast(level, player, state, columbina);
            } else {
                stepToward(columbina, player);
            }
            return;
        }
        // Reached after the walk ends; a run reset by forceRescue has neither flag set and stops
        // here.
        if (state.castTick < 0)
            return;

        // since is 1 on the tick after beginCast, because the cast tick itself returns from the
        // walking branch.
        long since = state.tick - state.castTick;

        if (columbina != null)
            faceTowards(columbina, player);

        if (since <= WATER_STOP_SINCE)
            tickWater(level, player, state, since);

        // At since 121, the last water tick, every shade this player owns within 40 blocks of
        // their box is discarded, whatever the balls struck.
        if (since == WATER_STOP_SINCE) {
            for (DreamShadeEntity shade : level.getEntitiesOfClass(DreamShadeEntity.class,
                    player.getBoundingBox().inflate(40), s -> s.isDreamOwnedBy(player.getUUID()))) {
                shade.discard();
            }
        }

        // Once the interruption has begun, its timeline takes the tick and the farewell steps
        // below no longer run.
        if (state.interruptTick >= 0) {
            tickInterruption(level, player, state, columbina);
            return;
        }

        if (since >= FAREWELL_TALK_SINCE && !state.farewellOpened) {
            stepToFarewell(level, player, state, columbina);
            return;
        }

        // The comparison is strict, so with the dialogue opened at tick T the farewell is forced
        // at T + 2401.
        if (state.farewellOpened && state.interruptTick < 0
                && state.tick - state.farewellOpenedAt > FAREWELL_PATIENCE) {
            farewellSaid(player);
        }
    }

    /**
     * Walks Columbina to talking distance, then opens the dialogue once; with no Columbina the
     * dialogue is skipped and the farewell counts as said at once.
     */
    private static void stepToFarewell(ServerLevel level, ServerPlayer player,
            State state, CompanionEntity columbina) {
        if (columbina == null) {
            state.farewellOpened = true;
            state.farewellOpenedAt = state.tick;
            farewellSaid(player);
            return;
        }
        faceTowards(columbina, player);
        if (columbina.distanceTo(player) > TALK_DIST) {
            stepToward(columbina, player);
            return;
        }
        state.farewellOpened = true;
        state.farewellOpenedAt = state.tick;
        // The payload carries the entity's network id rather than its UUID.
        DreamGate.send(player, new OpenDreamDialoguePayload(columbina.getId(), 1));
    }

    /**
     * Starts the interruption and sets the Columbina quest to 4. It is ignored with no run, before
     * the dialogue has opened, or after the interruption has begun, so repeated calls never
     * restart the timeline.
     */
    public static void farewellSaid(ServerPlayer player) {
        State state = RUNS.get(player.getUUID());
        if (state == null || !state.farewellOpened || state.interruptTick >= 0)
            return;
        state.interruptTick = state.tick;
        ColumbinaQuest.set(player, 4);
    }

    private static void tickInterruption(ServerLevel level, ServerPlayer player,
            State state, CompanionEntity columbina) {
        // at counts ticks since the interruption began, and each cue below fires on its exact
        // value.
        long at = state.tick - state.interruptTick;

        if (columbina != null)
            faceTowards(columbina, player);

        if (at == MIASMA_SOUND_AT) {
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.AMBIENT, 0.55f, 0.35f);
        }
        // The player-to-Columbina offset is flattened to the horizontal; when they overlap (length
        // squared below 1e-4), +Z is used so normalize never divides by zero.
        if (at == MIASMA_EYES_AT && columbina != null) {
            Vec3 away = columbina.position().subtract(player.position());
            Vec3 flat = new Vec3(away.x, 0, away.z);
            flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
            Vec3 eyesPos = columbina.position().add(flat.scale(EYES_BEHIND)).add(0, EYES_ABOVE, 0);
            VoidEyes.show(player, eyesPos, 400);
        }
        if (at == MIASMA_RUNES_AT) {
            DreamGate.send(player, new VoidRunesPayload("THE MIASMA CONSUMES ALL", 150));
        }
        if (at == SHE_SENDS_HIM_AT && columbina != null) {
            columbina.speak("Go. Now — and do not look up.");
        }
        // At 122 she points and the client is frozen; the particle shell runs every tick from here
        // and switches to inward motion at CONVERGE_AT.
        if (at == HAND_AT) {
            if (columbina != null)
                columbina.setPointing(true);
            DreamGate.send(player, new DreamFreezePayload(true));
        }
        if (at >= HAND_AT) {
            wakeVfx(level, player, at >= CONVERGE_AT);
        }
        if (at == CONVERGE_AT) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.DREAM_SUSPENSE2.get(), SoundSource.MASTER, 1.0f, 1.0f);
            DreamGate.send(player, new DreamFadePayload(DreamFadePayload.SOFT));
        } else if (at == SNAP_AT) {
            DreamGate.send(player, new DreamFadePayload(DreamFadePayload.SNAP));
        }
        // wake removes the run, so with the mode still RETURN this branch runs once.
        if (at >= WAKE_AT) {
            if (columbina != null)
                columbina.setPointing(false);
            VoidEyes.hide(player);
            wake(player);
        }
    }

    /**
     * Places four witch particles per tick on a shell 2.6 to 4.0 blocks around the player's chest;
     * normalizing three Gaussian samples spreads directions evenly, and near-zero vectors are
     * skipped.
     */
    private static void wakeVfx(ServerLevel level, ServerPlayer player, boolean converging) {
        double px = player.getX(), py = player.getY() + 1.0, pz = player.getZ();
        for (int i = 0; i < 4; i++) {
            double dx = level.random.nextGaussian(), dy = level.random.nextGaussian(),
                    dz = level.random.nextGaussian();
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len < 1.0e-4)
                continue;
            dx /= len;
            dy /= len;
            dz /= len;
            double r = 2.6 + level.random.nextDouble() * 1.4;
            double sx = px + dx * r, sy = py + dy * r, sz = pz + dz * r;
            if (converging) {
                // With a count of 0, sendParticles uses the offsets as a motion direction and 0.35
                // as speed, so each particle flies inward toward the player; otherwise one
                // particle with a small spread stays in place.
                level.sendParticles(ParticleTypes.WITCH, sx, sy, sz, 0, -dx, -dy, -dz, 0.35);
            } else {
                level.sendParticles(ParticleTypes.WITCH, sx, sy, sz, 1, 0.04, 0.04, 0.04, 0.0);
            }
        }
    }


    /**
     * Ends the walk, records the cast tick and centers the water on Columbina, or on the player
     * when she is missing; the center is stored so respawned balls stay over the same arena.
     */
    private static void beginCast(ServerLevel level, ServerPlayer player, State state,
            CompanionEntity columbina) {
        state.walking = false;
        state.castTick = state.tick;
        double cx = player.getX(), cz = player.getZ();
        if (columbina != null) {
            faceTowards(columbina, player);
            columbina.playActionAnim("ultimate");
            cx = columbina.getX();
            cz = columbina.getZ();
        }
        state.rescueCenterX = cx;
        state.rescueCenterZ = cz;
        state.balls = new ArrayList<>();
        for (int i = 0; i < BALL_COUNT; i++) {
            state.balls.add(newBall(level, cx, cz));
        }
    }

    /**
     * Forward is (-sin yaw, cos yaw), so yaw 0 places her 16 blocks toward +Z and yaw 90 toward
     * -X. She is set up as a still, gravity-free, invulnerable, persistent story apparition and
     * registered with DreamGate before she is added to the level.
     */
    private static CompanionEntity spawnColumbina(ServerLevel level, ServerPlayer player) {
        CompanionEntity c = ModEntities.COMPANION.get().create(level);
        if (c == null)
            return null;
        c.setProfileId(ResourceLocation.fromNamespaceAndPath("wanderers", "columbina").toString());
        float yaw = player.getYRot();
        double fx = -Mth.sin(yaw * Mth.DEG_TO_RAD);
        double fz = Mth.cos(yaw * Mth.DEG_TO_RAD);
        double x = player.getX() + fx * SPAWN_DIST;
        double z = player.getZ() + fz * SPAWN_DIST;
        c.setHealth(c.getMaxHealth());
        c.moveTo(x, SURFACE_Y, z, yaw, 0f);
        c.setNoAi(true);
        c.setNoGravity(true);
        c.setInvulnerable(true);
        c.setPersistenceRequired();
        c.setStoryApparition(true);
        DreamGate.registerApparition(c.getUUID());
        level.addFreshEntity(c);
        faceTowards(c, player);
        return c;
    }

    /**
     * Moves her WALK_SPEED along the horizontal line to the player with y pinned to SURFACE_Y;
     * within 0.001 blocks she only turns, which avoids dividing by a zero distance.
     */
    private static void stepToward(CompanionEntity c, ServerPlayer player) {
        double dx = player.getX() - c.getX(), dz = player.getZ() - c.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > 1.0e-3)
            c.setPos(c.getX() + dx / dist * WALK_SPEED, SURFACE_Y, c.getZ() + dz / dist * WALK_SPEED);
        faceTowards(c, player);
    }

    private static void faceTowards(CompanionEntity c, ServerPlayer player) {
        // atan2 gives the offset's angle from +X, and subtracting 90 converts it to Minecraft yaw,
        // where 0 faces +Z; a player due +Z gives atan2(1, 0) = 90°, so yaw 0.
        float yaw = (float) (Mth.atan2(player.getZ() - c.getZ(), player.getX() - c.getX()) * (180.0 / Math.PI)) - 90f;
        c.setYRot(yaw);
        c.setYBodyRot(yaw);
        c.setYHeadRot(yaw);
    }

    /**
     * x and z fall within ARENA_R of the center on each axis, a 32 × 32 square, and y between
     * SKY_Y and SKY_Y + 4.
     */
    private static Ball newBall(ServerLevel level, double cx, double cz) {
        Ball b = new Ball();
        b.x = cx + (level.random.nextDouble() - 0.5) * 2 * ARENA_R;
        b.z = cz + (level.random.nextDouble() - 0.5) * 2 * ARENA_R;
        b.y = SKY_Y + level.random.nextDouble() * 4.0;
        return b;
    }

    /**
     * Called for since 0 to 121. Before WATER_FALL_SINCE balls hover and only emit particles;
     * after that each one drops FALL_SPEED a tick and hits once it reaches SURFACE_Y + 0.3.
     */
    private static void tickWater(ServerLevel level, ServerPlayer player, State state,
            long since) {
        if (state.balls == null)
            return;
        boolean falling = since >= WATER_FALL_SINCE;
        for (Ball b : state.balls) {
            // spent balls are parked far below the arena
            if (b.y < -100)
                continue;
            if (!falling) {
                level.sendParticles(WATER_DUST, b.x, b.y, b.z, 3, 0.4, 0.4, 0.4, 0.0);
                level.sendParticles(ParticleTypes.FALLING_WATER, b.x, b.y, b.z, 1, 0.3, 0.1, 0.3, 0.0);
                continue;
            }
            b.y -= FALL_SPEED;
            level.sendParticles(ParticleTypes.FALLING_WATER, b.x, b.y, b.z, 2, 0.15, 0.4, 0.15, 0.0);
            level.sendParticles(WATER_DUST, b.x, b.y, b.z, 2, 0.15, 0.2, 0.15, 0.0);
            if (b.y <= SURFACE_Y + 0.3) {
                waterImpact(level, b.x, b.z);
                // Balls that land before since 113 respawn at a new random spot over the rescue
                // center so water keeps falling; later landings park the ball at -1000, and balls
                // still in the air at 121 simply stop being drawn.
                if (since < WATER_STOP_SINCE - 8) {
                    Ball fresh = newBall(level, state.rescueCenterX, state.rescueCenterZ);
                    b.x = fresh.x;
                    b.z = fresh.z;
                    b.y = fresh.y;
                } else {
                    b.y = -1000;
                }
            }
        }
    }

    /**
     * Plays splash particles and sound at the surface, then deals 1000 magic damage to every
     * DreamShadeEntity in a 7.2 × 6 × 7.2 box, with no owner filter.
     */
    private static void waterImpact(ServerLevel level, double x, double z) {
        level.sendParticles(ParticleTypes.SPLASH, x, SURFACE_Y + 0.2, z, 28, 1.0, 0.3, 1.0, 0.1);
        level.sendParticles(WATER_DUST, x, SURFACE_Y + 0.4, z, 22, 1.2, 0.3, 1.2, 0.05);
        level.sendParticles(ParticleTypes.BUBBLE, x, SURFACE_Y + 0.2, z, 14, 0.8, 0.2, 0.8, 0.1);
        level.playSound(null, BlockPos.containing(x, SURFACE_Y, z), SoundEvents.PLAYER_SPLASH,
                SoundSource.HOSTILE, 0.7f, 0.8f);
        AABB kill = new AABB(x - KILL_R, SURFACE_Y - 2, z - KILL_R,
                x + KILL_R, SURFACE_Y + 4, z + KILL_R);
        for (DreamShadeEntity s : level.getEntitiesOfClass(DreamShadeEntity.class, kill)) {
            s.hurt(level.damageSources().magic(), 1000f);
        }
    }

    /**
     * Counts only this player's shades within 48 blocks of their bounding box.
     */
    private static int aliveShades(ServerLevel level, ServerPlayer player) {
        return level.getEntitiesOfClass(DreamShadeEntity.class, player.getBoundingBox().inflate(48),
                s -> s.isDreamOwnedBy(player.getUUID())).size();
    }

    /**
     * Does nothing outside the dream and searches a fixed box of ±256 in x and z and 0 to 48 in y,
     * so shades beyond it are left alone.
     */
    private static void clearShades(ServerLevel level, UUID owner) {
        if (!level.dimension().equals(DreamGate.DREAM))
            return;
        for (DreamShadeEntity s : level.getEntitiesOfClass(DreamShadeEntity.class,
                new AABB(-256, 0, -256, 256, 48, 256), e -> e.isDreamOwnedBy(owner))) {
            s.discard();
        }
    }

    /**
     * The entity is discarded only if it is loaded, but it is unregistered and the id cleared in
     * every case, so a second call does nothing.
     */
    private static void discardColumbina(ServerLevel level, State state) {
        if (state.columbinaId == null)
            return;
        if (level.getEntity(state.columbinaId) instanceof CompanionEntity c)
            c.discard();
        DreamGate.unregisterApparition(state.columbinaId);
        state.columbinaId = null;
    }

    /**
     * Ends the run and sends the player home, and does nothing outside RETURN mode. It counts as a
     * farewell ending only if the interruption had begun: the teardrop is then corrupted, a slow
     * clear fade is sent and after-thoughts are scheduled; otherwise a level-up chime plays.
     */
    public static void wake(ServerPlayer player) {
        if (DreamGate.modeOf(player.getUUID()) != DreamGate.DreamMode.RETURN)
            return;
        ServerLevel dream = player.server.getLevel(DreamGate.DREAM);
        State st = RUNS.remove(player.getUUID());
        boolean fromFarewell = st != null && st.interruptTick >= 0;
        if (dream != null) {
            clearShades(dream, player.getUUID());
            if (st != null)
                discardColumbina(dream, st);
        }
        DreamGate.sendHome(player);
        if (fromFarewell) {
            corruptTheRelic(player);
            DreamGate.send(player, new DreamFadePayload(DreamFadePayload.CLEAR_SLOW));
            // The game time is read after sendHome, from the player's current level, and
            // onAfterTick measures against the player's level too.
            AFTER.put(player.getUUID(), player.serverLevel().getGameTime());
        } else {
            player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.4f, 1.6f);
        }
    }

    /**
     * Replaces the first slot holding the plain teardrop with a single corrupted one, whatever the
     * stack's count; with none found, the corrupted one is added to the inventory or dropped at
     * the player if it does not fit.
     */
    private static void corruptTheRelic(ServerPlayer player) {
        Item plain = ModItems.TEARDROP_OF_THE_MOON.get();
        ItemStack corrupted = new ItemStack(ModItems.CORRUPTED_TEARDROP.get());
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(plain)) {
                inv.setItem(i, corrupted);
                return;
            }
        }
        if (!inv.add(corrupted)) {
            player.drop(corrupted, false);
        }
    }

    private static final Map<UUID, Long> AFTER = new ConcurrentHashMap<>();
    /**
     * Thought i is sent when exactly AFTER_AT[i] ticks have passed and is held for AFTER_HOLD; the
     * entry is removed once since exceeds 330 + 95 = 425.
     */
    private static final int[] AFTER_AT = {70, 190, 330};
    private static final String[] AFTER_THOUGHT = {
            "Columbina Hyposelenia.",
            "She stood between me and that thing without being asked. Again.",
            "I can't leave her down there holding it alone. I have to find her — the real her."
    };
    private static final int AFTER_HOLD = 95;

    @SubscribeEvent
    public static void onAfterTick(ServerTickEvent.Post event) {
        // The iterator lets entries be removed during the loop; a player who is offline loses
        // their entry and any thoughts not yet sent.
        if (AFTER.isEmpty())
            return;
        Iterator<Map.Entry<UUID, Long>> it = AFTER.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(e.getKey());
            if (player == null) {
                it.remove();
                continue;
            }
            long since = player.serverLevel().getGameTime() - e.getValue();
            for (int i = 0; i < AFTER_AT.length; i++) {
                if (since == AFTER_AT[i]) {
                    DreamGate.send(player, new DreamThoughtPayload(AFTER_THOUGHT[i], AFTER_HOLD));
                }
            }
            if (since > AFTER_AT[AFTER_AT.length - 1] + AFTER_HOLD)
                it.remove();
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Only AFTER is cleared here; RUNS entries are left in place.
        AFTER.clear();
    }

    /**
     * Removes the run, its shades and Columbina without the mode check, fade or trip home that
     * wake performs.
     */
    public static void abort(ServerPlayer player) {
        State st = RUNS.remove(player.getUUID());
        ServerLevel dream = player.server.getLevel(DreamGate.DREAM);
        if (dream != null) {
            clearShades(dream, player.getUUID());
            if (st != null)
                discardColumbina(dream, st);
        }
    }

    /**
     * Moves the run, creating one if needed, to just before the rescue: clears earlier rescue
     * progress and Columbina, spawns four waves of up to 12 shades, and sets tick to 1879 so the
     * next tickRun raises it to RESCUE_AT and starts the rescue.
     */
    public static void forceRescue(ServerPlayer player) {
        if (DreamGate.modeOf(player.getUUID()) != DreamGate.DreamMode.RETURN
                || !(player.level() instanceof ServerLevel level))
            return;
        State state = RUNS.computeIfAbsent(player.getUUID(), k -> new State());
        discardColumbina(level, state);
        state.walking = false;
        state.castTick = -1;
        state.balls = null;
        state.interruptTick = -1;
        state.farewellOpened = false;
        state.farewellOpenedAt = -1;
        for (int i = 0; i < 4; i++)
            spawnWave(level, player);
        DreamGate.send(player, new DreamFadePayload(DreamFadePayload.SOFT));
        state.tick = RESCUE_AT - 1L;
    }

    @SubscribeEvent
    static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        // Only deaths in the dream during RETURN mode are cancelled, so a player in the run is
        // revived instead of dying.
        if (!player.level().dimension().equals(DreamGate.DREAM)
                || DreamGate.modeOf(player.getUUID()) != DreamGate.DreamMode.RETURN
                || !(player.level() instanceof ServerLevel level))
            return;
        event.setCanceled(true);
        reviveWithTotem(level, player);
    }

    /**
     * Restores full health, removes poison, wither and weakness, and gives Resistance at amplifier
     * 4 (level V) for 40 ticks with hidden particles. It then deals 1000 magic damage to every
     * shade within 9 blocks of the player's box, with a flash, particle bursts and sounds.
     */
    private static void reviveWithTotem(ServerLevel level, ServerPlayer player) {
        player.setHealth(player.getMaxHealth());
        player.removeEffect(MobEffects.POISON);
        player.removeEffect(MobEffects.WITHER);
        player.removeEffect(MobEffects.WEAKNESS);
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 4, true, false));

        DreamGate.send(player, new DreamReviveFxPayload());
        level.playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0f, 1.0f);
        double radius = 9.0;
        for (DreamShadeEntity s : level.getEntitiesOfClass(DreamShadeEntity.class,
                player.getBoundingBox().inflate(radius))) {
            s.hurt(level.damageSources().magic(), 1000f);
        }
        DustParticleOptions blue = new DustParticleOptions(new Vector3f(0.30f, 0.62f, 1.0f), 2.3f);
        DustParticleOptions lilac = new DustParticleOptions(new Vector3f(0.72f, 0.42f, 0.98f), 2.3f);
        level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 1.0, player.getZ(), 1, 0, 0, 0, 0);
        level.sendParticles(blue, player.getX(), player.getY() + 1.2, player.getZ(), 70, 3.2, 1.0, 3.2, 0);
        level.sendParticles(lilac, player.getX(), player.getY() + 1.2, player.getZ(), 70, 3.2, 1.0, 3.2, 0);
        level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.0, player.getZ(), 50, 3.0, 1.0, 3.0,
                0.2);
        level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.8f,
                1.5f);
    }
}
