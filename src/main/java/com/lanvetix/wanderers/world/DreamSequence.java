package com.lanvetix.wanderers.world;

import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.ColumbinaQuest;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.network.DreamFadePayload;
import com.lanvetix.wanderers.network.DreamFreezePayload;
import com.lanvetix.wanderers.network.DreamThoughtPayload;
import com.lanvetix.wanderers.network.OpenDreamDialoguePayload;
import com.lanvetix.wanderers.registry.ModEntities;
import com.lanvetix.wanderers.registry.ModSounds;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Columbina's encounter running inside the dream dimension.
 *
 * <p>The flow:
 * <ol>
 *   <li>Wander — the player explores with full control; thoughts are sent
 *       to the HUD at fixed ticks.</li>
 *   <li>Placement — after 40 s Columbina (a {@link CompanionEntity}) appears
 *       50 blocks ahead of the player's facing direction, facing away, with
 *       cherry petals trailing between her and the player.</li>
 *   <li>Turn — within 10 blocks she turns around, the player freezes, and the
 *       {@code dream_suspense} sound plays.</li>
 *   <li>Dialogue — once the player is close enough, the dream dialogue opens.</li>
 *   <li>Wake — she points, particles gather around the player, the
 *       {@code dream_suspense2} sound plays with fades, and the player is sent
 *       home.</li>
 * </ol>
 *
 * <p>Only active while the player is in {@link DreamGate#DREAM}; leaving the
 * dream discards the apparition.
 */
@EventBusSubscriber(modid = "wanderers")
public final class DreamSequence {

    /**
     * Platform height used for her spawn and all petal particles, independent of the player's own
     * Y.
     */
    private static final double SURFACE_Y = 12.0;
    /** Wander this long before the apparition appears. */
    private static final int ENCOUNTER_TICK = 40 * 20;
    /** Distance ahead of the player she spawns at, along the facing direction. */
    private static final double PLACE_DIST = 50.0;
    /** Within this distance of the player she turns around (and freezes us). */
    private static final double TURN_DIST = 10.0;
    /** Within this distance the dialogue opens after the turn reveal. */
    private static final double TALK_DIST = 6.0;
    /** Petal trail: one batch every N ticks. */
    private static final int TRAIL_INTERVAL = 6;
    /** Ticks after the dialogue opens before the wake is forced. */
    private static final long DIALOGUE_TIMEOUT = 6000;

    // Timeline after the turn-around.
    /** Hold time of the thought shown on the turn. */
    private static final int TURN_TEXT_HOLD = 18;
    /** Ticks the player stays frozen after the turn. */
    private static final int TURN_FREEZE_TICKS = 60;

    // Wake sequence timeline, relative to the wake start.
    private static final int GATHER_TICKS = 16;  // at 16: sound starts, first fade
    private static final int CONVERGE_START = 16; // particles start pulling inward
    private static final int SUSPENSE2_TICKS = 80;
    private static final int SNAP_AT = 56;
    private static final int WAKE_TELEPORT_AT = GATHER_TICKS + SUSPENSE2_TICKS;

    /** The thoughts sent to the HUD while wandering. */
    private static final Thought[] THOUGHTS = {
            new Thought(140, "…where is this?", 60),
            new Thought(270, "The water doesn't move.", 60),
            new Thought(420, "I don't remember lying down.", 70),
            new Thought(580, "Something is here. Watching.", 70),
            new Thought(730, "…petals?", 60),
    };

    private static final Map<UUID, State> RUNS = new ConcurrentHashMap<>();

    private DreamSequence() {}

    private static final class State {
        long tick; // ticks spent in the dream
        int nextThought;
        boolean placed;
        boolean turned;
        long turnUnfreezeAt;
        boolean turnReleased; // player control restored after the turn
        boolean dialogueOpened;
        long dialogueAt;
        boolean waking; // wake sequence running; wakeStep owns everything
        long wakeStart;
        UUID columbinaId;
    }

    private record Thought(int at, String text, int hold) {}

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A player still in the dream dimension but in RETURN mode counts as out, so the run is
        // torn down before the trip home finishes.
        boolean inDream = player.level().dimension().equals(DreamGate.DREAM)
                && DreamGate.modeOf(player.getUUID()) != DreamGate.DreamMode.RETURN;
        State state = RUNS.get(player.getUUID());

        if (!inDream) {
            if (state != null) {
                // getLevel may return null. discard still unregisters the id in that case.
                discard(state, player.server.getLevel(DreamGate.DREAM));
                RUNS.remove(player.getUUID());
                // The run can end mid-freeze — never leave the client pinned.
                DreamGate.send(player, new DreamFreezePayload(false));
                // Fade 2 is sent on every exit, including a normal wake, since performWake only
                // removes the state.
                DreamGate.send(player, new DreamFadePayload(DreamFadePayload.CLEAR));
            }
            return;
        }

        ServerLevel level = (ServerLevel) player.level();
        if (state == null) {
            state = new State();
            RUNS.put(player.getUUID(), state);
        }
        tickRun(level, player, state);
    }

    private static void tickRun(ServerLevel level, ServerPlayer player, State state) {
        state.tick++;

        // Wander thoughts.
        while (state.nextThought < THOUGHTS.length
                && state.tick >= THOUGHTS[state.nextThought].at()) {
            Thought t = THOUGHTS[state.nextThought++];
            DreamGate.send(player, new DreamThoughtPayload(t.text(), t.hold()));
        }

        // Placement can fail without spawning, if create returns null. placed stays true, so the
        // next tick takes the vanished branch and tries again.
        if (!state.placed && state.tick >= ENCOUNTER_TICK) place(level, player, state);
        if (!state.placed) return; // still wandering

        CompanionEntity columbina = apparition(level, state);

        // The wake sequence owns everything once it starts, even if she is gone.
        if (state.waking) {
            // While waking she still exists but is no longer re-placed. A missing entity just
            // skips the facing, and the wake runs to the end.
            if (columbina != null) faceTowards(columbina, player); // watching you
            wakeStep(level, player, state, columbina);
            return;
        }

        // Reached only when she is gone before the wake. A full reset sends the run back through
        // place, which spawns a new entity at 50 blocks ahead.
        if (columbina == null) {
            // She vanished — restore control and place her again on the next tick.
            DreamGate.unregisterApparition(state.columbinaId);
            state.columbinaId = null;
            state.placed = false;
            state.turned = false;
            state.turnReleased = false;
            state.dialogueOpened = false;
            DreamGate.send(player, new DreamFreezePayload(false));
            return;
        }

        if (!state.turned) {
            // Walking away, not yet noticing you.
            faceAwayFrom(columbina, player);
            // A batch is sent only on ticks that are multiples of 6, about 3.3 batches per second.
            if (state.tick % TRAIL_INTERVAL == 0) trail(level, player, columbina);
            if (player.distanceTo(columbina) <= TURN_DIST) turnToPlayer(level, player, columbina, state);
            return;
        }

        // She's turned around; face the player from here on.
        faceTowards(columbina, player);

        // Nothing further happens until the release. A player who walks up during the 60-tick
        // freeze still has to be within TALK_DIST after it.
        if (!state.turnReleased) {
            // Release the turn freeze after TURN_FREEZE_TICKS (3 s).
            if (state.tick >= state.turnUnfreezeAt) {
                DreamGate.send(player, new DreamFreezePayload(false));
                state.turnReleased = true;
            }
            return;
        }

        // Open the dialogue once the player is close enough.
        if (!state.dialogueOpened && player.distanceTo(columbina) <= TALK_DIST) {
            DreamGate.send(player, new DreamFreezePayload(true)); // hard-freeze now
            DreamGate.send(player,
                    new OpenDreamDialoguePayload(columbina.getId(), 0));
            state.dialogueOpened = true;
            state.dialogueAt = state.tick;
        }

        // Safety net: if the dialogue runs too long, start the wake.
        if (state.dialogueOpened && state.tick - state.dialogueAt > DIALOGUE_TIMEOUT) {
            requestWake(player);
        }
    }

    /** Turn to the player, freeze, play the suspense sound and show the reveal text. */
    private static void turnToPlayer(ServerLevel level, ServerPlayer player,
            CompanionEntity columbina, State state) {
        state.turned = true;
        state.turnUnfreezeAt = state.tick + TURN_FREEZE_TICKS;
        faceTowards(columbina, player);
        DreamGate.send(player, new DreamFreezePayload(true));
        level.sendParticles(ParticleTypes.CHERRY_LEAVES, player.getX(), SURFACE_Y + 0.6,
                player.getZ(), 40, 0.8, 0.6, 0.8, 0.02D);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.DREAM_SUSPENSE.get(), SoundSource.MASTER, 1.0F, 1.0F);
        DreamGate.send(player, new DreamThoughtPayload("She's looking right at me.",
                TURN_TEXT_HOLD));
    }

    /**
     * Begin the wake sequence. Also used as the dialogue timeout's safety net.
     * Does nothing if the sequence is already running.
     */
    public static void requestWake(ServerPlayer player) {
        State state = RUNS.get(player.getUUID());
        // The wake can only start after the turn and inside the dream. Repeated calls keep the
        // first wakeStart, so the timeline never restarts.
        if (state == null || !state.turned || state.waking
                || !player.level().dimension().equals(DreamGate.DREAM)) return;
        state.waking = true;
        state.wakeStart = state.tick;
        CompanionEntity columbina = apparition((ServerLevel) player.level(), state);
        if (columbina != null) {
            faceTowards(columbina, player);
            columbina.setPointing(true);
        }
        // Freeze is re-sent because the turn release already unfroze the player. The dialogue
        // freeze may not have happened if the wake came early.
        DreamGate.send(player, new DreamFreezePayload(true));
        // Sound and fade start at GATHER_TICKS — see wakeStep.
    }

    /**
     * Drives the wake sequence: particles around the player, the second
     * suspense sound with the first fade at GATHER_TICKS, the second fade at
     * SNAP_AT, and the trip home at WAKE_TELEPORT_AT.
     */
    private static void wakeStep(ServerLevel level, ServerPlayer player, State state,
            CompanionEntity columbina) {
        // Wake timeline: 0 to 15 particles drift, 16 sound plus fade 0 and convergence, 56 fade 1,
        // 96 and after the player is sent home.
        long rel = state.tick - state.wakeStart;
        boolean converging = rel >= CONVERGE_START;

        // Particles drift around the player, then pull inward.
        wakeVfx(level, player, converging);

        // Exact equality fires each cue once, since rel rises by one per tick. Moving GATHER_TICKS
        // or SNAP_AT past WAKE_TELEPORT_AT would skip that cue.
        if (rel == GATHER_TICKS) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.DREAM_SUSPENSE2.get(), SoundSource.MASTER, 1.0F, 1.0F);
            DreamGate.send(player, new DreamFadePayload(DreamFadePayload.SOFT));
        } else if (rel == SNAP_AT) {
            DreamGate.send(player, new DreamFadePayload(DreamFadePayload.SNAP));
        } else if (rel >= WAKE_TELEPORT_AT) {
            performWake(level, player, state, columbina);
        }
    }

    /** Witch particles on a shell around the player: drifting in place before
     *  converging, flying at the player while converging. */
    private static void wakeVfx(ServerLevel level, ServerPlayer player, boolean converging) {
        double px = player.getX();
        double py = player.getY() + 1.0;
        double pz = player.getZ();
        for (int i = 0; i < 4; i++) {
            double dx = level.random.nextGaussian();
            double dy = level.random.nextGaussian();
            double dz = level.random.nextGaussian();
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Skips a near-zero vector whose normalisation would blow up. The iteration just emits
            // one particle fewer.
            if (len < 1.0E-4) continue;
            dx /= len;
            dy /= len;
            dz /= len;
            // Start on a shell 2.6–4 blocks out, uniform in direction.
            double r = 2.6 + level.random.nextDouble() * 1.4;
            double sx = px + dx * r;
            double sy = py + dy * r;
            double sz = pz + dz * r;
            if (converging) {
                // count=0 → the offset is used as a velocity straight at the player.
                level.sendParticles(ParticleTypes.WITCH, sx, sy, sz, 0, -dx, -dy, -dz, 0.35D);
            } else {
                level.sendParticles(ParticleTypes.WITCH, sx, sy, sz, 1,
                        0.04D, 0.04D, 0.04D, 0.0D);
            }
        }
    }

    /** Ends the dream: removes her, advances the quest and sends the player home. */
    private static void performWake(ServerLevel dreamLevel, ServerPlayer player, State state,
            CompanionEntity columbina) {
        if (columbina == null) {
            columbina = apparition(dreamLevel, state);
        }
        if (columbina != null) {
            columbina.setPointing(false);
            columbina.discard();
        }
        // Runs even when the entity could not be found, so the registry never keeps a stale id.
        DreamGate.unregisterApparition(state.columbinaId);
        ColumbinaQuest.set(player, 1);
        // The run is removed before sendHome, so a tick after the dimension change finds no state
        // and does not run discard or a second unfreeze.
        RUNS.remove(player.getUUID());
        DreamGate.sendHome(player);
    }

    private static void place(ServerLevel level, ServerPlayer player, State state) {
        state.placed = true;
        float yaw = player.getYRot();
        // Minecraft yaw to a forward vector: yaw 0 faces +Z (fx=0, fz=1) and yaw 90 faces -X
        // (fx=-1, fz=0).
        double fx = -Mth.sin(yaw * Mth.DEG_TO_RAD);
        double fz = Mth.cos(yaw * Mth.DEG_TO_RAD);
        double x = player.getX() + fx * PLACE_DIST;
        double z = player.getZ() + fz * PLACE_DIST;

        // The entity is registered as an apparition before it is added to the level, so it is
        // never in the world unregistered.
        CompanionEntity columbina = ModEntities.COMPANION.get().create(level);
        if (columbina == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("wanderers", "columbina");
        columbina.setProfileId(id.toString());
        columbina.setHealth(columbina.getMaxHealth());
        // Spawned facing the same way as the player, i.e. away from them.
        columbina.moveTo(x, SURFACE_Y, z, yaw, 0.0f);
        columbina.setYBodyRot(yaw);
        columbina.setYHeadRot(yaw);
        columbina.setNoAi(true);
        columbina.setNoGravity(true);
        columbina.setInvulnerable(true);
        columbina.setPersistenceRequired();
        columbina.setStoryApparition(true);
        DreamGate.registerApparition(columbina.getUUID());
        level.addFreshEntity(columbina);
        state.columbinaId = columbina.getUUID();
        Wanderers.LOGGER.info("[Wanderers] Columbina appears in the dream, {} blocks ahead of {}.",
                (int) PLACE_DIST, player.getName().getString());
    }

    /** Cherry petals scattered along the line between the player and her. */
    private static void trail(ServerLevel level, ServerPlayer player, CompanionEntity columbina) {
        double px = player.getX();
        double pz = player.getZ();
        double dx = columbina.getX() - px;
        double dz = columbina.getZ() - pz;
        // About 11 samples from 12% to 92% along the line, so petals neither pile up at the
        // player's feet nor sit on her.
        for (float t = 0.12f; t <= 0.92f; t += 0.08f) {
            double x = px + dx * t + (level.random.nextDouble() - 0.5) * 0.6;
            double z = pz + dz * t + (level.random.nextDouble() - 0.5) * 0.6;
            level.sendParticles(ParticleTypes.CHERRY_LEAVES, x, SURFACE_Y + 0.15, z,
                    1, 0.15, 0.02, 0.15, 0.0);
        }
    }

    private static CompanionEntity apparition(ServerLevel level, State state) {
        if (state.columbinaId == null) return null;
        Entity e = level.getEntity(state.columbinaId);
        return e instanceof CompanionEntity c ? c : null;
    }

    /** Away from the player: face the player's position mirrored through hers. */
    private static void faceAwayFrom(CompanionEntity c, ServerPlayer player) {
        // Target point mirrored through her position. With her at (10,0) and the player at (0,0)
        // she looks toward (20,0), directly away.
        setYaw(c, yawToward(c.getX(), c.getZ(),
                2.0 * c.getX() - player.getX(), 2.0 * c.getZ() - player.getZ()));
    }

    private static void faceTowards(CompanionEntity c, ServerPlayer player) {
        setYaw(c, yawToward(c.getX(), c.getZ(), player.getX(), player.getZ()));
    }

    /** Horizontal look direction: yaw = atan2(dz,dx) - 90. */
    private static float yawToward(double fromX, double fromZ, double toX, double toZ) {
        // The constant converts radians to degrees. Minus 90 aligns atan2's +X origin with
        // Minecraft's +Z yaw origin. Example: a target due +Z gives 90 − 90 = 0.
        return (float) (Mth.atan2(toZ - fromZ, toX - fromX) * 57.29577951308232) - 90.0f;
    }

    private static void setYaw(CompanionEntity c, float yaw) {
        c.setYRot(yaw);
        c.setYBodyRot(yaw);
        c.setYHeadRot(yaw);
    }

    private static void discard(State state, ServerLevel dreamLevel) {
        if (state.columbinaId == null) return;
        if (dreamLevel != null) {
            Entity e = dreamLevel.getEntity(state.columbinaId);
            if (e != null) e.discard();
        }
        DreamGate.unregisterApparition(state.columbinaId);
    }

    /** Stop an in-flight run. */
    public static void abort(ServerPlayer player) {
        // Unlike leaving the dream, this sends no unfreeze or fade.
        State state = RUNS.remove(player.getUUID());
        if (state != null) discard(state, player.server.getLevel(DreamGate.DREAM));
    }

    /**
     * Skip the 40-second wander wait and force the encounter now.
     */
    public static void forceEncounter(ServerPlayer player) {
        if (!player.level().dimension().equals(DreamGate.DREAM)) return;
        // Creates state if the tick handler has not run yet. Raising tick to ENCOUNTER_TICK and
        // skipping all thoughts keeps the wander steps from firing after placement.
        State state = RUNS.computeIfAbsent(player.getUUID(), k -> new State());
        state.tick = Math.max(state.tick, ENCOUNTER_TICK);
        state.nextThought = THOUGHTS.length;
        if (!state.placed) place((ServerLevel) player.level(), player, state);
    }
}
