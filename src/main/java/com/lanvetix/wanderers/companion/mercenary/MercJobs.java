/*
 * Runs one mercenary contract at a time from hire to close, stored as the active contract in
 * MercData and advanced by a handler that fires on every server tick and reads the overworld's
 * game time. begin fills the contract and sets DEPARTING. The tick handler sends each phase to its
 * own method, which moves the contract on. Player jobs usually run DEPARTING, TRAVEL, HUNTING,
 * FLEEING, DONE. A caught wanderer instead goes from TRAVEL to a single d20, then to
 * AWAITING_VISIT in the room, then to DONE. Harley's body UUID in CompanionProgress is kept in
 * step with each move on or off the map, and the death, damage, dimension-change and login hooks
 * change the same contract between ticks.
 */
package com.lanvetix.wanderers.companion.mercenary;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProfile;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.companion.Emotion;
import com.lanvetix.wanderers.companion.Moodlet;
import com.lanvetix.wanderers.companion.RecruitStage;
import com.lanvetix.wanderers.companion.WandererArrival;
import com.lanvetix.wanderers.companion.social.CombatRole;
import com.lanvetix.wanderers.companion.social.CompanionClassification;
import com.lanvetix.wanderers.companion.social.SocialTrait;
import com.lanvetix.wanderers.registry.ModEntities;
import com.lanvetix.wanderers.world.harley.HarleyRoom;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The job state machine: hiring, travelling, the hunt itself, success or failure, and
 * what happens to the target either way. One contract at a time, persisted in
 * {@link MercData}, ticked from the overworld.
 *
 * <p>Harley's body is either <em>on-screen</em> (a real {@code CompanionEntity} in the
 * world) or <em>off-screen</em> (no entity; a fixed sentinel UUID registered in
 * {@link CompanionProgress}'s body map so nothing else spawns her).</p>
 */
@EventBusSubscriber(modid = "wanderers")
public final class MercJobs {
    /**
     * Holds only static members and hooks, so it is never built.
     */
    private MercJobs() {}

    /** Body-UUID sentinels in {@link CompanionProgress}, so nothing else spawns these bodies. */
    static final UUID AWAY = UUID.fromString("00000000-4a71-6e3e-0000-000000000001");
    /**
     * Harley's own entry is set to AWAY while she is off the map, and a captured wanderer's entry
     * is set to HELD while she is kept for the hirer.
     */
    static final UUID HELD = UUID.fromString("00000000-4a71-6e3e-0000-000000000002");

    /** Off-screen travel speed, in blocks per second. */
    static final double TRAVEL_SPEED = 3.0;
    /** Within this radius of the target she comes on-screen. */
    static final double ARRIVE_RANGE = 64.0;
    /** Base of the off-screen ETA for wanderers, in ticks; distance adds to it. */
    static final long WANDERER_BASE_TICKS = 2400L; // 2 min
    /** How long a held wanderer waits for the hirer before she is let go. */
    static final long WAIT_FOR_VISIT = 72000L;
    /** How long a kidnapped player stays on the chair at most. */
    static final long CAPTIVE_PLAYER_CAP = 6000L;
    /** Between d20 escape attempts on the chair. */
    static final long ESCAPE_EVERY = 600L;
    /**
     * The captive player's escape roll uses this DC through Roll.roll, with no modifiers.
     */
    static final int ESCAPE_DC = 15;
    /** How long she keeps hunting on-screen before she gives up. */
    static final long HUNT_GIVE_UP = 600L * 20;
    /** Hunts break off below this fraction of Harley's HP. */
    static final double FLEE_BELOW = 0.30;

    // --- appointment ----------------------------------------------------------------------

    /**
     * Books a contract and sets Harley off. Returns the contract, or null if she's busy or
     * the wanderer can't be brought into the world.
     */
    @Nullable
    static Contract begin(ServerLevel level, ServerPlayer hirer, CompanionEntity harley,
            Mercenary.Offer offer, int paidNow) {
        // Only one contract exists at a time, so a second booking while one is active returns null
        // and nothing is stored.
        MercData data = MercData.get(level);
        if (data.active() != null) return null;

        Contract c = new Contract();
        c.id = data.nextId();
        c.kind = offer.kind;
        c.hirer = hirer.getUUID();
        c.hirerName = hirer.getGameProfile().getName();
        c.target = offer.target;
        c.targetPlayer = offer.targetPlayer;
        c.price = offer.price;
        c.paid = paidNow;
        // The unpaid balance is collected when the job succeeds, or paid in the room; for example,
        // a price of 60 with 20 paid now leaves 40 owed.
        c.owed = offer.price - paidNow;
        c.deal = offer.deal;
        c.haggled = offer.haggled;
        c.hiredAfterFail = offer.afterFail;
        // startTick and phaseTick both start at the current game time; phase timers measure from
        // phaseTick, which each phase change resets.
        long now = level.getGameTime();
        c.startTick = now;
        c.phaseTick = now;
        c.phase = Contract.Phase.DEPARTING;
        // The home position feeds harleyHome when the job ends and the distance term of the
        // wanderer DC.
        c.harleyHome = harley.blockPosition();
        c.harleyHomeDim = level.dimension().location().toString();
        // vx, vz and vDim are her off-screen position; they start where her body stands, so travel
        // is measured from there.
        c.body = harley.getUUID();
        c.vx = harley.getX();
        c.vz = harley.getZ();
        c.vDim = c.harleyHomeDim;

        if (c.kind == Contract.Kind.WANDERER) {
            ResourceLocation id = ResourceLocation.parse(c.target);
            CompanionProgress store = CompanionProgress.get(level);
            if (!store.hasArrived(id)) {
                // A wanderer who hasn't arrived yet is forced across first; if that fails,
                // there's no job.
                CompanionProfile profile = CompanionRegistry.get(id).orElse(null);
                // Returns before setActive, so a wanderer who can't be brought in leaves no
                // contract and no ledger change.
                if (profile == null || WandererArrival.forceCrossing(level, hirer, profile, 300) == null) {
                    return null;
                }
            }
        } else if (c.kind == Contract.Kind.SNATCH) {
            c.ownerName = MercSnatch.ownerName(hirer.server, c.targetPlayer);
        } else {
            // KILL and KIDNAP marks get a calling card only if they are online at hiring time.
            ServerPlayer target = hirer.server.getPlayerList().getPlayer(c.targetPlayer);
            if (target != null) MercLetters.callingCard(target);
        }

        // The hirer's ledger flags are cleared only once the contract is certain to be stored.
        data.setActive(c);
        MercData.Ledger tab = data.ledger(hirer.getUUID());
        tab.payDouble = false;
        tab.debt = 0;
        // Lifting her restriction lets her walk off freely while DEPARTING.
        harley.clearRestriction();
        Wanderers.LOGGER.info("[Wanderers] Harley took job #{} ({} on {}) for {}",
                c.id, c.kind, c.target, c.hirerName);
        return c;
    }

    // --- the tick brain -------------------------------------------------------------------

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        // MercData and the hideout clock both come from the overworld, so every phase timer uses
        // one clock whatever dimension she is in.
        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.overworld();
        MercData data = MercData.get(overworld);
        // Hideout visits tick whether or not a job is active.
        MercHideout.tickVisits(server, overworld.getGameTime());
        Contract c = data.active();
        if (c == null) return;
        long now = overworld.getGameTime();

        // Phases run at different rates: departing every 10 ticks, travel every 20 (one second, so
        // each step is TRAVEL_SPEED blocks), fleeing every 5, and the rest every tick.
        switch (c.phase) {
            case DEPARTING -> { if (now % 10 == 0) tickDeparting(server, c, now); }
            case TRAVEL -> { if (now % 20 == 0) tickTravel(server, c, now); }
            case HUNTING -> tickHunting(server, c, now);
            case CAMP -> MercCamp.tick(server, c, now);
            case FLEEING -> { if (now % 5 == 0) tickFleeing(server, c, now); }
            case AWAITING_VISIT -> tickAwaiting(server, c, now);
            // A handler only marks DONE; the contract is cleared here on a later tick, after
            // MercCamp forgets it.
            case DONE -> { MercCamp.forget(data, c); data.setActive(null); }
            default -> {}
        }
        // Called on every tick a contract exists, after whichever handler ran, so it covers the
        // fields that handler changed.
        data.touch();
    }

    // --- phase: departing ------------------------------------------------------------------

    /** She walks away from the nearest player and vanishes once nobody is close. */
    private static void tickDeparting(MinecraftServer server, Contract c, long now) {
        // body() returns null when the stored UUID is missing or the entity is dead in every
        // level.
        CompanionEntity harley = body(server, c);
        if (harley == null) {
            // Her body is gone: go off-screen from her last known position.
            goneOffScreen(server, c, now, c.vx, c.vz);
            return;
        }
        ServerLevel level = (ServerLevel) harley.level();
        // Slink away from the nearest player.
        Player near = level.getNearestPlayer(harley, 64);
        // With a player within 64 blocks she heads 40 blocks straight away from them; with nobody
        // near, 40 blocks along her look direction.
        Vec3 away = near == null
                ? harley.position().add(harley.getLookAngle().scale(40))
                : harley.position().add(harley.position().subtract(near.position()).normalize().scale(40));
        harley.getNavigation().moveTo(away.x, away.y, away.z, 1.2);

        // She vanishes after 60 ticks if no player is within 32 blocks, or after 600 ticks
        // regardless; because this runs every 10 ticks, both checks are accurate only to 10 ticks.
        boolean unseen = level.getNearestPlayer(harley, 32) == null;
        if ((unseen && now - c.phaseTick >= 60) || now - c.phaseTick >= 600) {
            poof(level, harley.position());
            // Her position is read before discard so the off-screen trail starts where she
            // vanished.
            double x = harley.getX(), z = harley.getZ();
            harley.discard();
            goneOffScreen(server, c, now, x, z);
        }
    }

    /**
     * Harley has left the map: her body UUID is parked at the AWAY sentinel, her wander
     * position cleared, and the contract moves on to off-screen travel.
     */
    private static void goneOffScreen(MinecraftServer server, Contract c, long now,
            double x, double z) {
        CompanionProgress store = CompanionProgress.get(server.overworld());
        // AWAY marks her off-screen, so nothing else spawns a Harley body while she travels.
        store.setBodyUUID(Mercenary.HARLEY, AWAY);
        // Clearing her wander position keeps her from appearing at her old spot mid-job.
        store.setWanderPos(Mercenary.HARLEY, null, null);
        c.body = null;
        c.vx = x;
        c.vz = z;
        c.phase = Contract.Phase.TRAVEL;
        c.phaseTick = now;

        ServerPlayer hirer = server.getPlayerList().getPlayer(c.hirer);
        if (c.kind == Contract.Kind.WANDERER) {
            // The ETA grows with the distance to the wanderer.
            BlockPos at = store.wanderPos(ResourceLocation.parse(c.target));
            // Horizontal distance from the point she vanished to the wanderer's stored position;
            // an unknown position counts as 300 blocks.
            double dist = at == null ? 300 : Math.sqrt(at.distToCenterSqr(x, at.getY(), z));
            // For example, a wanderer 600 blocks away gives 2400 + 7200 = 9600 ticks, which the
            // message below rounds down to 8 minutes (1200 ticks each, never below 1).
            c.etaTick = now + WANDERER_BASE_TICKS + (long) (dist * 12); // 12 ticks per block
            if (hirer != null) {
                Mercenary.tell(hirer, "Harley is off after " + MercTrees.nameOf(c)
                        + ". Expect a letter in about " + Math.max(1, (c.etaTick - now) / 1200L) + " minutes.",
                        ChatFormatting.LIGHT_PURPLE);
            }
        } else if (hirer != null) {
            ServerPlayer target = server.getPlayerList().getPlayer(c.targetPlayer);
            if (target != null) {
                // Horizontal distance only; for example, 1800 blocks at 3 blocks per second is 600
                // seconds, which rounds to 10 minutes.
                double dist = Math.sqrt(Math.pow(target.getX() - x, 2) + Math.pow(target.getZ() - z, 2));
                int minutes = (int) Math.max(1, Math.round(dist / TRAVEL_SPEED / 60)); // blocks / (blocks per second) / 60
                Mercenary.tell(hirer, "Harley is on " + c.target() + "'s trail. She'll reach them"
                        + " in about " + minutes + " minutes.", ChatFormatting.LIGHT_PURPLE);
            }
        }
    }

    // --- phase: travelling -----------------------------------------------------------------

    private static void tickTravel(MinecraftServer server, Contract c, long now) {
        ServerLevel overworld = server.overworld();
        if (c.kind == Contract.Kind.WANDERER) {
            ResourceLocation id = ResourceLocation.parse(c.target);
            CompanionProgress store = CompanionProgress.get(overworld);
            // Anyone else meeting the wanderer first, so that her stage has moved past STRANGER,
            // voids the job.
            if (store.stage(id) != RecruitStage.STRANGER) {
                voidJob(server, c, "Somebody met her before I got there.");
                return;
            }
            // Passing 0 means the d20 is really rolled.
            if (now >= c.etaTick) resolveWanderer(server, c, 0);
            return;
        }
        if (c.kind == Contract.Kind.SNATCH) {
            MercSnatch.tickTravel(server, c, now);
            return;
        }

        ServerPlayer target = server.getPlayerList().getPlayer(c.targetPlayer);
        // An offline target only runs the clock: 168000 ticks is seven in-game days since TRAVEL
        // began, and meltAway restarts that count.
        if (target == null) {
            // Offline targets keep the job open. Void after seven days' searching.
            if (now - c.phaseTick > 168000L) {
                voidJob(server, c, c.target + " never showed their face.");
            }
            return;
        }
        // Checked every second of travel, so turning PvP off mid-job voids the contract with a
        // refund.
        if (!server.isPvpAllowed()) {
            voidJob(server, c, "The law's too tight around here. (PvP is off.)");
            return;
        }
        String dim = target.level().dimension().location().toString();
        // After a dimension change the trail restarts 200 blocks east of the target, so a target
        // standing still is reached after about 46 seconds, the time to close from 200 blocks to
        // 64.
        if (!dim.equals(c.vDim)) {
            // They changed dimension: pick up the trail 200 blocks off in the new one.
            c.vDim = dim;
            c.vx = target.getX() + 200;
            c.vz = target.getZ();
        }
        // While she rests at camp her position doesn't move this second.
        if (MercCamp.resting(server, c, now)) return; // resting at camp
        double dx = target.getX() - c.vx, dz = target.getZ() - c.vz;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Once within 64 blocks she comes on-screen and the travel phase ends.
        if (dist <= ARRIVE_RANGE) {
            arrive(server, c, target, now);
            return;
        }
        // She moves straight at where the target is now, so she follows a moving target; the step
        // is capped by the distance left so she never overshoots.
        double step = Math.min(dist, TRAVEL_SPEED);
        c.vx += dx / dist * step;
        c.vz += dz / dist * step;
    }

    /** She shows up behind her target and starts hunting. */
    static void arrive(MinecraftServer server, Contract c, ServerPlayer target, long now) {
        // For a plain player job, the spot behind is measured from the target.
        arrive(server, c, target, target, now);
    }

    /**
     * Spawns Harley 30 to 40 blocks behind the anchor's facing, on the surface, and starts
     * the hunt on the target.
     */
    static void arrive(MinecraftServer server, Contract c, ServerPlayer target,
            Entity anchor, long now) {
        // She spawns in the anchor's dimension, which can differ from the overworld.
        ServerLevel level = (ServerLevel) anchor.level();
        BlockPos spot = null;
        // Up to 12 random spots are tried; the first that passes both checks is used.
        for (int tries = 0; tries < 12 && spot == null; tries++) {
            // With cos for x and sin for z, yaw + 90 points where the anchor faces, so adding 180
            // puts her behind, spread 60 degrees either side.
            double angle = Math.toRadians(anchor.getYRot() + 90 + 180
                    + (level.getRandom().nextDouble() - 0.5) * 120);
            // Radius 30 to 40 blocks, outside the 24-block range at which tickFleeing would
            // already consider her unseen.
            double r = 30 + level.getRandom().nextDouble() * 10;
            int x = (int) Math.floor(anchor.getX() + Math.cos(angle) * r);
            int z = (int) Math.floor(anchor.getZ() + Math.sin(angle) * r);
            // Only loaded chunks are sampled for a height.
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Spots more than 12 blocks above or below the anchor are rejected.
            if (Math.abs(y - anchor.getY()) > 12) continue; // a cliff isn't "behind"
            spot = new BlockPos(x, y, z);
        }
        if (spot == null) {
            // No good spot found; fall back to the surface 24 blocks west of the anchor.
            spot = anchor.blockPosition().offset(-24, 0, 0);
            spot = new BlockPos(spot.getX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    spot.getX(), spot.getZ()), spot.getZ());
        }
        CompanionEntity harley = spawnHarley(level, Vec3.atBottomCenterOf(spot), anchor.getYRot());
        // If the entity can't be created the phase is left as it was, so a travelling contract
        // tries again on its next travel tick.
        if (harley == null) return;
        startHunting(c, harley, target, now);
    }

    /** Bind a freshly-on-screen Harley to the contract and start the chase. */
    static void startHunting(Contract c, CompanionEntity harley, ServerPlayer target, long now) {
        // side(c) gives each contract its own owner UUID, so her owner is no player's UUID.
        harley.setOwnerUUID(side(c)); // owned by the contract's side, not a player
        // Per-hunt fields are zeroed so a hunt that follows a meltAway or a flip starts fresh.
        c.approach = 0;
        c.approachAt = 0;
        c.asked = false;
        c.betrayed = false;
        c.watchSpot = null;
        c.body = harley.getUUID();
        c.phase = Contract.Phase.HUNTING;
        c.phaseTick = now;
        // The target's current spot starts the kidnap stillness timer that tickHunting resets
        // whenever they move.
        c.idleX = target.getX();
        c.idleZ = target.getZ();
        c.idleSince = now;
        // grabTick 0 means no grab is in progress; the kidnap logic and onIncomingDamage both read
        // it.
        c.grabTick = 0;
        c.grabBlowsTaken = 0;
    }

    // --- phase: hunting --------------------------------------------------------------------

    private static void tickHunting(MinecraftServer server, Contract c, long now) {
        // If her body is missing for more than 200 ticks after the hunt began, the job fails and
        // the hirer is refunded.
        CompanionEntity harley = body(server, c);
        if (harley == null) {
            if (now - c.phaseTick > 200) failPlayerJob(server, c, "I lost the trail.");
            return;
        }
        // A snatch has its own hunting logic, so none of the checks below apply to it.
        if (c.kind == Contract.Kind.SNATCH) {
            MercSnatch.tickHunting(server, c, harley, now);
            return;
        }
        ServerPlayer target = server.getPlayerList().getPlayer(c.targetPlayer);
        // A target who logs off or is in another dimension sends her back to off-screen tracking
        // rather than failing the job.
        if (target == null || target.level() != harley.level()) {
            meltAway(server, c, harley, now); // they logged off or changed dimension
            return;
        }
        if (!server.isPvpAllowed()) {
            voidJob(server, c, "The law's too tight around here. (PvP is off.)");
            return;
        }
        // Downed or below 30% health she breaks off; for example, with 40 max HP that is below 12.
        // The job closes as a failure.
        if (harley.isDowned() || harley.getHealth() < harley.getMaxHealth() * FLEE_BELOW) {
            harley.speak("Ow, ow, OW! Rain check, sugar!");
            flee(c, now);
            return;
        }
        // HUNT_GIVE_UP is 12000 ticks, ten minutes after the hunt began.
        if (now - c.phaseTick > HUNT_GIVE_UP) {
            harley.speak("Ugh, this is takin' forever. I'm out.");
            startFleeing(c, now, false);
            return;
        }

        // A ruse in progress takes over the tick.
        if (MercRuse.tick(c, harley, target, target, now)) return;

        double dist = harley.distanceTo(target);
        harley.getLookControl().setLookAt(target, 30, 30);

        if (c.kind == Contract.Kind.KILL) {
            // The path is renewed every 5 ticks so she follows a moving target.
            if (now % 5 == 0) harley.getNavigation().moveTo(target, 1.35);
            // A swing needs her within 2.8 blocks and 20 ticks since the last one, so at most one
            // hit a second.
            if (dist < 2.8 && now - c.lastSwing >= 20) {
                c.lastSwing = now;
                harley.playActionAnim("attack");
                // At least 3 damage, times one and a half.
                float damage = (float) Math.max(3, harley.getAttributeValue(Attributes.ATTACK_DAMAGE)) * 1.5f;
                boolean landed = target.hurt(harley.damageSources().mobAttack(harley), damage);
                if (DevHooks.tracing()) {
                    Wanderers.LOGGER.info("[Wanderers] merc swing on {}: {} dmg, landed={}, hp now {}",
                            target.getName().getString(), damage, landed, target.getHealth());
                }
            }
            return;
        }

        // KIDNAP. Phase A: stalk until the mark is alone, has stood still for ten seconds,
        // or is badly hurt.
        if (c.grabTick == 0) {
            // Moving more than one block (squared distance above 1) restarts the stillness timer
            // from the new spot.
            if (target.distanceToSqr(c.idleX, target.getY(), c.idleZ) > 1.0) {
                c.idleX = target.getX();
                c.idleZ = target.getZ();
                c.idleSince = now;
            }
            // Alone means no recruited companion owned by the target within 12 blocks.
            boolean alone = target.serverLevel().getEntitiesOfClass(CompanionEntity.class,
                    target.getBoundingBox().inflate(12),
                    m -> m.isRecruited() && target.equals(m.getOwner())).isEmpty();
            // She strikes when the mark is alone, has stood still for 200 ticks, or is below 40%
            // health.
            boolean moment = alone || now - c.idleSince >= 200
                    || target.getHealth() < target.getMaxHealth() * 0.4f;
            if (!moment) {
                // While waiting she sneaks, closing in only while more than 18 blocks off and
                // stopping once she is nearer.
                harley.setShiftKeyDown(true); // sneaking along behind
                if (dist > 18) {
                    if (now % 10 == 0) harley.getNavigation().moveTo(target, 1.0);
                } else {
                    harley.getNavigation().stop();
                }
                return;
            }
            harley.setShiftKeyDown(false);
            if (now % 5 == 0) harley.getNavigation().moveTo(target, 1.6);
            // Within 2.2 blocks the grab starts: slowness at amplifier 255 for 60 ticks pins the
            // target in place, and a 0.5 hit registers her as the attacker.
            if (dist < 2.2) {
                c.grabTick = now;
                c.grabBlowsTaken = 0;
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 255, false, false));
                target.hurt(harley.damageSources().mobAttack(harley), 0.5f);
                harley.speak("Gotcha!");
                Mercenary.tell(target, "Harley Quinn grabs you!", ChatFormatting.RED);
            }
            return;
        }

        // Phase B: she's got them. Two hits from the mark's side break the hold; two seconds
        // of holding and they're gone.
        long held = now - c.grabTick;
        harley.getNavigation().stop();
        // Slowness is renewed every tick for 20 ticks, so the target stays pinned while the hold
        // lasts.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 255, false, false));
        // A second small hit lands half a second into the hold.
        if (held == 10) target.hurt(harley.damageSources().mobAttack(harley), 0.5f);

        // grabBlowsTaken is raised by onIncomingDamage for hits on her from the target or the
        // target's companions; two break the hold and end the job as a failure.
        if (c.grabBlowsTaken >= 2) {
            harley.speak("Hey! No fair!");
            Mercenary.tell(target, "Harley lets go of you.", ChatFormatting.GREEN);
            startFleeing(c, now, false);
            return;
        }
        // After 40 ticks she vanishes and the target goes to the room; her AWAY entry keeps her
        // body off the map.
        if (held >= 40) {
            ServerLevel level = (ServerLevel) harley.level();
            poof(level, harley.position());
            harley.discard();
            CompanionProgress.get(server.overworld()).setBodyUUID(Mercenary.HARLEY, AWAY);
            c.body = null;
            // If the target can't be sent to the room the job fails and the hirer is refunded.
            if (!RoomBridge.sendPlayer(target)) {
                failPlayerJob(server, c, "My hideout's flooded. Long story.");
                return;
            }
            // The first escape roll is due ESCAPE_EVERY ticks (30 seconds) after capture.
            c.phase = Contract.Phase.AWAITING_VISIT;
            c.phaseTick = now;
            c.nextEscapeRoll = now + ESCAPE_EVERY;
            Mercenary.tell(target, "Everything goes dark... You wake up tied to a chair."
                    + " Every 30 seconds you try the knots (d20 vs DC " + ESCAPE_DC + ")."
                    + " In five minutes she lets you go anyway.", ChatFormatting.LIGHT_PURPLE);
            // The hirer is told at once, before any visit to the room.
            MercLetters.send(server.overworld(), c.hirer, "kidnap_ok", c.target, "");
        }
    }

    /** Harley vanishes and goes back to tracking the target off-screen. */
    static void meltAway(MinecraftServer server, Contract c, CompanionEntity harley, long now) {
        poof((ServerLevel) harley.level(), harley.position());
        // The trail picks up where she vanished, in her current dimension.
        c.vx = harley.getX();
        c.vz = harley.getZ();
        c.vDim = harley.level().dimension().location().toString();
        harley.discard();
        CompanionProgress.get(server.overworld()).setBodyUUID(Mercenary.HARLEY, AWAY);
        c.body = null;
        // Resetting grabTick makes a later hunt start at the stalking step and stops
        // onIncomingDamage counting blows.
        c.grabTick = 0;
        c.phase = Contract.Phase.TRAVEL;
        c.phaseTick = now;
    }

    /** Harley breaks off the job and runs. */
    static void flee(Contract c, long now) { startFleeing(c, now, false); }

    /** Closes a finished snatch: collect what's owed, send Harley home, done. */
    static void closeSnatch(MinecraftServer server, Contract c) {
        // The balance is collected before she goes home, and the contract is then marked DONE.
        succeedPlayerJob(server, c);
        harleyHome(server, c);
        c.phase = Contract.Phase.DONE;
    }

    /**
     * succeeded is what closePlayerJob reads when she vanishes, to choose payout or refund.
     */
    private static void startFleeing(Contract c, long now, boolean succeeded) {
        c.phase = Contract.Phase.FLEEING;
        c.phaseTick = now;
        c.succeeded = succeeded;
        c.grabTick = 0;
    }

    /** She runs from the nearest player and vanishes once nobody is close. */
    private static void tickFleeing(MinecraftServer server, Contract c, long now) {
        CompanionEntity harley = body(server, c);
        // With no body to run with, the job closes at once.
        if (harley == null) {
            closePlayerJob(server, c);
            return;
        }
        ServerLevel level = (ServerLevel) harley.level();
        harley.setShiftKeyDown(false);
        Player near = level.getNearestPlayer(harley, 64);
        if (near != null) {
            // She runs 30 blocks directly away from the nearest player within 64; with nobody that
            // close she isn't given a new path.
            Vec3 away = harley.position().add(harley.position().subtract(near.position()).normalize().scale(30));
            harley.getNavigation().moveTo(away.x, away.y, away.z, 1.5);
        }
        // She vanishes after 40 ticks with no player within 24 blocks, or after 300 ticks
        // regardless.
        boolean unseen = level.getNearestPlayer(harley, 24) == null;
        if ((unseen && now - c.phaseTick >= 40) || now - c.phaseTick >= 300) {
            poof(level, harley.position());
            harley.discard();
            closePlayerJob(server, c);
        }
    }

    /** She's gone: pay out or refund, send the letter, send her home. */
    private static void closePlayerJob(MinecraftServer server, Contract c) {
        ServerLevel overworld = server.overworld();
        // On success the balance is collected; on failure the hirer gets the failure refund and a
        // letter chosen by kind.
        if (c.succeeded) {
            succeedPlayerJob(server, c);
        } else if (!c.settled) {
            refund(overworld, c.hirer, c.refundOnFailure());
            MercLetters.send(overworld, c.hirer,
                    c.kind == Contract.Kind.KILL ? "kill_fail"
                            : c.kind == Contract.Kind.SNATCH ? "snatch_fail" : "kidnap_fail",
                    c.target(), "");
        }
        harleyHome(server, c);
        // Every path through here ends with DONE, which the tick handler clears later.
        c.phase = Contract.Phase.DONE;
    }

    /** Closes a player job as failed. */
    private static void failPlayerJob(MinecraftServer server, Contract c, String why) {
        // Forcing succeeded false makes closePlayerJob take the refund branch.
        c.succeeded = false;
        closePlayerJob(server, c);
    }

    private static void succeedPlayerJob(MinecraftServer server, Contract c) {
        ServerLevel overworld = server.overworld();
        // The ledger's job count rises whether or not the balance could be collected.
        MercData.Ledger l = MercData.get(overworld).ledger(c.hirer);
        collectOwed(server, c, l);
        l.jobsDone++;
    }

    /** Collects the balance from the hirer, or marks it unpaid on their ledger. */
    private static void collectOwed(MinecraftServer server, Contract c, MercData.Ledger l) {
        // Nothing owed means nothing to collect and no unpaid mark.
        if (c.owed <= 0) return;
        ServerPlayer hirer = server.getPlayerList().getPlayer(c.hirer);
        // An offline hirer, or one Gold.take fails for, gets an unpaid mark instead.
        if (hirer != null && Gold.take(hirer, c.owed)) {
            Mercenary.tell(hirer, "Harley collects the rest of her fee: "
                    + Gold.describe(c.owed) + ".", ChatFormatting.GOLD);
            c.paid += c.owed;
        } else {
            l.unpaid++;
            if (hirer != null) Mercenary.tell(hirer, "You owe Harley " + Gold.describe(c.owed)
                    + ". She'll remember.", ChatFormatting.RED);
        }
        // owed is zeroed either way, so a later call neither collects again nor adds a second
        // unpaid mark.
        c.owed = 0;
    }

    // --- wanderer case: one-shot d20 -------------------------------------------------------

    /** Resolves the wanderer case: {@code forced > 0} pins the d20 instead of rolling. */
    static void resolveWanderer(MinecraftServer server, Contract c, int forced) {
        ServerLevel overworld = server.overworld();
        CompanionProgress store = CompanionProgress.get(overworld);
        ResourceLocation id = ResourceLocation.parse(c.target);
        // The wanderer's combat role and social traits set the difficulty below.
        CompanionClassification cls = CompanionClassification.of(id);

        List<Roll.Term> dcTerms = new ArrayList<>();
        // DC starts at 10; tank, bruiser and paladin add 4, duelist adds 2, protective or stoic
        // adds 2, and insecure takes off 2.
        dcTerms.add(new Roll.Term("base", 10));
        CombatRole role = cls.role();
        if (role == CombatRole.TANK || role == CombatRole.BRUISER || role == CombatRole.PALADIN) {
            dcTerms.add(new Roll.Term("she fights back", 4));
        } else if (role == CombatRole.DUELIST) {
            dcTerms.add(new Roll.Term("she's quick with a blade", 2));
        }
        if (cls.traits().contains(SocialTrait.PROTECTIVE) || cls.traits().contains(SocialTrait.STOIC)) {
            dcTerms.add(new Roll.Term("hard to rattle", 2));
        }
        if (cls.traits().contains(SocialTrait.INSECURE)) {
            dcTerms.add(new Roll.Term("easy to rattle", -2));
        }
        BlockPos at = store.wanderPos(id);
        if (at != null && c.harleyHome != null) {
            // One point per full 200 blocks between the wanderer and Harley's home; for example,
            // 450 blocks adds 2.
            int far = (int) (Math.sqrt(at.distSqr(c.harleyHome)) / 200);
            if (far > 0) dcTerms.add(new Roll.Term("a long way off", far));
        }
        int dc = Roll.sum(dcTerms);
        // The only modifier is Harley's level divided by 5, rounded down; level 14 gives +2.
        List<Roll.Term> mods = List.of(new Roll.Term("Harley's level / 5", store.level(Mercenary.HARLEY) / 5));
        // A forced value above 20 is clamped to 20; zero or less rolls 1 to 20.
        int roll = forced > 0 ? Math.min(20, forced) : overworld.getRandom().nextInt(20) + 1;
        int total = roll + Roll.sum(mods);
        // A natural 20 always wins and a natural 1 always loses. For example, a tank with the
        // protective trait 450 blocks off has DC 10+4+2+2 = 18, so with +2 a roll of 16 wins and
        // 15 loses.
        boolean won = roll == 20 || (roll != 1 && total >= dc);

        ServerPlayer hirer = server.getPlayerList().getPlayer(c.hirer);
        if (hirer != null) Roll.show(hirer, "Harley's hunt for " + MercTrees.nameOf(c), roll, dc, mods);
        String rollLine = "(She rolled " + roll + " + " + Roll.sum(mods) + " against " + dc + ".)";

        if (won) {
            // Only a natural 20 is gentle, which softens the room penalty from -15 to -8 affinity.
            c.gentle = roll == 20;
            // Remember where she was, to put her back if nobody comes for her.
            c.targetOldPos = at;
            c.targetOldDim = store.wanderDimension(id);
            // Held in the hideout cell until the hirer shows up.
            store.setWanderPos(id, RoomBridge.chair(), RoomBridge.DIM);
            store.setBodyUUID(id, HELD);
            c.phase = Contract.Phase.AWAITING_VISIT;
            c.phaseTick = overworld.getGameTime();
            MercLetters.send(overworld, c.hirer, "wanderer_ok", MercTrees.nameOf(c),
                    (c.gentle ? "She came quiet. Mostly. " : "") + rollLine);
        } else {
            // On a miss the hirer gets the failure refund, Harley goes home, and the contract
            // ends.
            refund(overworld, c.hirer, c.refundOnFailure());
            MercLetters.send(overworld, c.hirer, "wanderer_fail", MercTrees.nameOf(c), rollLine);
            harleyHome(server, c);
            c.phase = Contract.Phase.DONE;
        }
    }

    // --- phase: waiting for the hirer to come home ---------------------------------------------

    private static void tickAwaiting(MinecraftServer server, Contract c, long now) {
        // Without the room level nothing runs this tick.
        ServerLevel room = RoomBridge.level(server);
        if (room == null) return;
        ServerPlayer hirer = server.getPlayerList().getPlayer(c.hirer);
        ServerPlayer captivePlayer = c.targetPlayer == null ? null
                : server.getPlayerList().getPlayer(c.targetPlayer);
        // hirerIn and captiveIn are computed once per tick; captiveIn can only be true for a
        // kidnap.
        boolean hirerIn = hirer != null && RoomBridge.isIn(hirer);
        boolean captiveIn = c.kind == Contract.Kind.KIDNAP
                && captivePlayer != null && RoomBridge.isIn(captivePlayer);

        if (c.kind == Contract.Kind.KIDNAP) {
            if (captiveIn) {
                // Done every tick, so the captive can't step off the chair between checks.
                holdOnChair(captivePlayer);
                // The next roll is scheduled before rolling, so a failed escape waits another 30
                // seconds.
                if (now >= c.nextEscapeRoll) {
                    c.nextEscapeRoll = now + ESCAPE_EVERY;
                    Roll.Outcome o = Roll.roll(captivePlayer.serverLevel(), captivePlayer,
                            "Slip the knots", ESCAPE_DC, List.of());
                    if (o.won()) {
                        Mercenary.tell(captivePlayer, "The knots give. You're out!", ChatFormatting.GREEN);
                        // Sending the captive home leaves the room, and onLeftRoom then decides
                        // whether the kidnap closes.
                        RoomBridge.sendHome(captivePlayer);
                        return;
                    }
                }
                // CAPTIVE_PLAYER_CAP is 6000 ticks, five minutes after capture.
                if (now - c.phaseTick >= CAPTIVE_PLAYER_CAP) {
                    Mercenary.tell(captivePlayer, "Harley yawns and cuts you loose. \"Playdate's over, sugar.\"",
                            ChatFormatting.LIGHT_PURPLE);
                    RoomBridge.sendHome(captivePlayer);
                    return; // the onLeftRoom hook closes the contract
                }
            } else if (!hirerIn && now - c.phaseTick > 200) {
                // Neither the captive nor the hirer is in the room: close the kidnap.
                finishKidnap(server, c);
                return;
            }
        } else if (!hirerIn && now - c.phaseTick >= WAIT_FOR_VISIT) {
            if (c.kind == Contract.Kind.SNATCH) {
                MercSnatch.finish(server, c, null);
            } else {
                releaseToOldCrossing(server, c);
            }
            return;
        }

        // Missing bodies are restored once a second, and only while someone who matters is inside
        // and the chair's chunk is loaded.
        if ((hirerIn || captiveIn) && now % 20 == 0 && room.hasChunkAt(RoomBridge.chair())) {
            ensureRoomBodies(server, room, c);
        }

        // The welcome and settlement logic run every tick the hirer is in the room.
        if (hirerIn) {
            MercHideout.tickWelcome(server, c, hirer, now);
            MercSettle.tick(server, c, hirer, now);
        }
    }

    /** Keeps a captive player on the chair. */
    private static void holdOnChair(ServerPlayer p) {
        BlockPos chair = RoomBridge.chair();
        // The seat is half a block above the chair's bottom centre; she is teleported back only
        // after drifting more than about 0.7 blocks (squared 0.5), and her velocity is zeroed
        // every tick.
        Vec3 seat = Vec3.atBottomCenterOf(chair).add(0, 0.5, 0);
        if (p.position().distanceToSqr(seat) > 0.5) {
            p.teleportTo(p.serverLevel(), seat.x, seat.y, seat.z, p.getYRot(), p.getXRot());
        }
        p.setDeltaMovement(Vec3.ZERO);
    }

    /** (Re)spawns Harley and the captive wanderer in the room and seats the captive. */
    private static void ensureRoomBodies(MinecraftServer server, ServerLevel room, Contract c) {
        CompanionProgress store = CompanionProgress.get(server.overworld());

        // Harley stands by without AI until she has left the room.
        if (!c.harleyLeft && (c.roomHarley == null || room.getEntity(c.roomHarley) == null)) {
            CompanionEntity harley = spawnHarley(room, RoomBridge.harleySpot(), RoomBridge.harleyYaw());
            if (harley != null) {
                // Without AI she stays where she was placed.
                harley.setNoAi(true);
                c.roomHarley = harley.getUUID();
            }
        }
        // A captive body already in the room means nothing else needs spawning.
        if (c.roomCaptive != null && room.getEntity(c.roomCaptive) != null) return;

        // A snatched wanderer is seated by MercSnatch; her anger moodlet and Harley's -30 relation
        // are applied once per contract.
        if (c.kind == Contract.Kind.SNATCH) {
            CompanionEntity her = MercSnatch.seat(room, c);
            if (her != null) {
                c.roomCaptive = her.getUUID();
                if (!c.penaltyApplied) {
                    c.penaltyApplied = true;
                    her.addMoodlet(Moodlet.ofDays(Emotion.ANGRY, 6, 1, "Snatched by Harley Quinn"));
                    store.addRelation(Mercenary.HARLEY, ResourceLocation.parse(c.target), -30);
                }
            }
            return;
        }
        // A kidnap's captive is a player, so no companion body is made for it.
        if (c.kind != Contract.Kind.WANDERER) return;
        ResourceLocation id = ResourceLocation.parse(c.target);
        CompanionEntity fresh = ModEntities.COMPANION.get().create(room);
        if (fresh == null) return;
        fresh.setProfileId(id.toString());
        fresh.setHealth(fresh.getMaxHealth());
        BlockPos chair = RoomBridge.chair();
        fresh.moveTo(chair.getX() + 0.5, chair.getY() + 0.5, chair.getZ() + 0.5, 0, 0);
        // The new body is registered before it enters the world, and again below with whatever
        // entity seatCaptive returns.
        store.setBodyUUID(id, fresh.getUUID());
        room.addFreshEntity(fresh);
        // An untied captive is left as spawned; otherwise seatCaptive places her in the chair.
        CompanionEntity her = c.untied ? fresh : RoomBridge.seatCaptive(room, fresh);
        if (her == null) return;
        store.setBodyUUID(id, her.getUUID());
        c.roomCaptive = her.getUUID();

        // penaltyApplied makes the penalty a one-time cost: -15 affinity, or -8 if she came
        // quietly, plus an anger moodlet and -30 relation with Harley.
        if (!c.penaltyApplied) {
            c.penaltyApplied = true;
            her.addAffinity(c.gentle ? -8 : -15);
            her.addMoodlet(Moodlet.ofDays(Emotion.ANGRY, 6, 1, "Kidnapped by Harley Quinn"));
            store.addRelation(Mercenary.HARLEY, id, -30);
        }
    }

    // --- interactions in the room ------------------------------------------------------------

    /** The hirer pays Harley the rest of the fee in the room; she then starts to leave. */
    static void payRest(ServerLevel level, ServerPlayer player, CompanionEntity harley) {
        Contract c = MercData.get(level).active();
        // Only the contract's hirer, paying the room Harley, is served.
        if (c == null || !harley.getUUID().equals(c.roomHarley) || !player.getUUID().equals(c.hirer)) return;
        if (c.owed <= 0) return;
        // When the take fails the balance stays owed and the captive stays tied.
        if (!Gold.take(player, c.owed)) {
            Mercenary.send(player, harley, MercTrees.line(
                    "That ain't " + Gold.describe(c.owed) + ", sugar. She stays put till it is."));
            return;
        }
        c.paid += c.owed;
        c.owed = 0;
        MercData.get(level).touch();
        harley.speak("Pleasure doin' business! She's all yours.");
        // beginExit is given overworld time, the same clock the tick handler uses.
        MercSettle.beginExit(c, level.getServer().overworld().getGameTime());
    }

    /** Unties the captive once the fee is paid in full and opens her dialogue. */
    static void untie(ServerLevel level, ServerPlayer player, CompanionEntity captive) {
        Contract c = MercData.get(level).active();
        if (c == null || !captive.getUUID().equals(c.roomCaptive) || !player.getUUID().equals(c.hirer)) return;
        // Untying happens once; later clicks do nothing.
        if (c.untied) return;
        if (c.owed > 0) {
            Mercenary.send(player, captive, MercTrees.line(
                    "Harley clears her throat. \"Ah-ah-ah. Pay up first, sugar.\""));
            return;
        }
        c.untied = true;
        RoomBridge.releaseCaptive(captive);
        captive.setNoAi(true);
        // The +7 only follows a -15 penalty, so a freed captive ends at -8, the same as a gentle
        // capture.
        if (c.penaltyApplied && !c.gentle) captive.addAffinity(7); // freed means free
        MercData.get(level).touch();
        Mercenary.openFor(player, captive);
    }

    /** The hirer leaves the captive tied; Harley says she'll see to it. */
    static void leaveHerToHarley(ServerLevel level, ServerPlayer player, CompanionEntity companion) {
        // Only sends her line; the contract is left as it is.
        Mercenary.send(player, companion, MercTrees.line(
                "Harley waves you off. \"I'll untie her after. Promise.\""));
    }

    // --- world hooks --------------------------------------------------------------------------

    /** Leaving Harley's room closes out the visit. */
    @SubscribeEvent
    static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only departures from Harley's room dimension matter here.
        if (event.getFrom() != HarleyRoom.KEY) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        onLeftRoom(player);
    }

    static void onLeftRoom(ServerPlayer player) {
        MinecraftServer server = player.server;
        MercData data = MercData.get(server.overworld());
        Contract c = data.active();
        // Departures count only while a contract waits in the room.
        if (c == null || c.phase != Contract.Phase.AWAITING_VISIT) return;

        // The per-visit fields are cleared each time the hirer leaves.
        if (player.getUUID().equals(c.hirer)) {
            // Reset the per-visit room state so the next visit starts fresh.
            c.introPlayed = false;
            c.welcome = null;
            c.roomFight = false;
            c.stealStep = 0;
            c.ventStep = 0;
            // An unpaid hirer who leaves resets Harley's exit so it plays again next visit.
            if (c.owed > 0) {
                // Left without paying: Harley's exit starts over on the next visit.
                c.exitStep = 0;
                c.harleyLeft = false;
            }
            if (c.kind == Contract.Kind.SNATCH) {
                if (c.owed > 0) {
                    // The captive's body is removed but her entry is set to HELD, so she stays
                    // Harley's until the balance is paid.
                    clearRoomBodies(server, c, true);
                    Mercenary.tell(player, "Harley keeps " + c.target()
                            + " until you pay her the " + Gold.describe(c.owed) + " you owe.",
                            ChatFormatting.RED);
                    return;
                }
                MercSnatch.finish(server, c, player);
            } else if (c.kind == Contract.Kind.WANDERER) {
                if (c.owed > 0) {
                    clearRoomBodies(server, c, true);
                    Mercenary.tell(player, "Harley keeps " + MercTrees.nameOf(c) + " until you pay her the "
                            + Gold.describe(c.owed) + " you owe.", ChatFormatting.RED);
                    return;
                }
                // owed is zero here, so finishWanderer needs no collection.
                finishWanderer(server, c, player);
            } else {
                // For a kidnap, the hirer leaving ends the job even if the captive is still tied,
                // since finishKidnap sends them home.
                finishKidnap(server, c);
            }
        } else if (player.getUUID().equals(c.targetPlayer)) {
            // While the hirer is still in the room, the kidnap stays open.
            ServerPlayer hirer = server.getPlayerList().getPlayer(c.hirer);
            if (hirer != null) {
                Mercenary.tell(hirer, c.target + " is out of the chair and gone.", ChatFormatting.GRAY);
            }
            // The kidnap ends when the captive leaves unless the hirer is still in the room.
            if (hirer == null || !RoomBridge.isIn(hirer)) {
                finishKidnap(server, c);
            }
        }
        // Run after every branch that didn't return early.
        data.touch();
    }

    /** The caught wanderer is placed near the hirer, in the hirer's dimension. */
    private static void finishWanderer(MinecraftServer server, Contract c, ServerPlayer hirer) {
        ResourceLocation id = ResourceLocation.parse(c.target);
        // Room bodies are cleared without holding, so her HELD entry is replaced below.
        clearRoomBodies(server, c, false);

        // Seven blocks off in a random direction.
        CompanionProgress store = CompanionProgress.get(server.overworld());
        double angle = hirer.getRandom().nextDouble() * Math.PI * 2;
        // Seven blocks off at a random angle, truncated to whole blocks; at 45 degrees that is 4
        // and 4, because 4.95 rounds down. The height is the hirer's block height.
        BlockPos near = hirer.blockPosition().offset((int) (Math.cos(angle) * 7), 0, (int) (Math.sin(angle) * 7));
        store.setWanderPos(id, near, hirer.level().dimension().location().toString());
        // Clearing her body entry removes the HELD sentinel.
        store.setBodyUUID(id, null);

        MercData.Ledger l = MercData.get(server.overworld()).ledger(c.hirer);
        l.jobsDone++;
        Mercenary.tell(hirer, MercTrees.nameOf(c) + " is somewhere nearby. She knows your face now.",
                ChatFormatting.LIGHT_PURPLE);
        harleyHome(server, c);
        c.phase = Contract.Phase.DONE;
    }

    /** Ends a kidnap: the captive goes home, the hirer gets their head, Harley gets paid. */
    private static void finishKidnap(MinecraftServer server, Contract c) {
        // DONE is set first, so if sending the captive home enters onLeftRoom again, its phase
        // check stops a second finish.
        c.phase = Contract.Phase.DONE;
        ServerPlayer captive = c.targetPlayer == null ? null
                : server.getPlayerList().getPlayer(c.targetPlayer);
        if (captive != null && RoomBridge.isIn(captive)) {
            RoomBridge.sendHome(captive);
        }
        // The head goes to the hirer whenever the captive is online, whether they escaped or were
        // let go.
        if (captive != null) {
            // The trophy: their head, in the hirer's inventory.
            ItemStack head = new ItemStack(Items.PLAYER_HEAD);
            head.set(DataComponents.PROFILE, new ResolvableProfile(captive.getGameProfile()));
            ServerPlayer hirer = server.getPlayerList().getPlayer(c.hirer);
            // A full inventory drops the head at the hirer's feet instead.
            if (hirer != null && !hirer.getInventory().add(head)) hirer.drop(head, false);
        }
        clearRoomBodies(server, c, false);
        // Any balance still owed is collected here, and the ledger counts the job.
        succeedPlayerJob(server, c);
        harleyHome(server, c);
    }

    /** Nobody came: the wanderer goes back to where she was, a little sourer. */
    private static void releaseToOldCrossing(MinecraftServer server, Contract c) {
        ResourceLocation id = ResourceLocation.parse(c.target);
        clearRoomBodies(server, c, false);
        CompanionProgress store = CompanionProgress.get(server.overworld());
        // The old dimension is restored only with a position; no position leaves both null.
        store.setWanderPos(id, c.targetOldPos, c.targetOldPos == null ? null : c.targetOldDim);
        store.setBodyUUID(id, null);
        // Skipped if the room penalty was already applied, so she isn't penalised twice.
        if (!c.penaltyApplied) {
            c.penaltyApplied = true;
            store.setAffinity(id, store.affinity(id) - 15);
        }
        MercLetters.send(server.overworld(), c.hirer, "wanderer_fail", MercTrees.nameOf(c),
                "You never came, so she walked. Not my problem, hon.");
        harleyHome(server, c);
        c.phase = Contract.Phase.DONE;
    }

    /** Snapshots a snatched wanderer's room body before it is removed. */
    static void saveRoomCaptive(MinecraftServer server, Contract c) {
        ServerLevel room = RoomBridge.level(server);
        // Only a snatched wanderer present in the room is saved, into captiveTag.
        if (c.kind == Contract.Kind.SNATCH && room != null && c.roomCaptive != null
                && room.getEntity(c.roomCaptive) instanceof CompanionEntity w) {
            c.captiveTag = w.saveWithoutId(new CompoundTag());
        }
    }

    /** Removes Harley's and the captive's bodies from the room. */
    static void clearRoomBodies(MinecraftServer server, Contract c, boolean keepCaptiveHeld) {
        // Snapshot the snatched wanderer first, on every exit path.
        saveRoomCaptive(server, c);
        ServerLevel room = RoomBridge.level(server);
        if (room != null) {
            // Each body is removed only if it is still a companion entity in the room.
            if (c.roomHarley != null && room.getEntity(c.roomHarley) instanceof CompanionEntity h) h.discard();
            if (c.roomCaptive != null && room.getEntity(c.roomCaptive) instanceof CompanionEntity w) w.discard();
        }
        c.roomHarley = null;
        c.roomCaptive = null;
        CompanionProgress store = CompanionProgress.get(server.overworld());
        // Harley's entry returns to AWAY; the callers that end the job then clear it through
        // harleyHome.
        store.setBodyUUID(Mercenary.HARLEY, AWAY);
        // With keepCaptiveHeld, the target's entry is set to HELD so she stays unspawned until the
        // hirer pays.
        if (keepCaptiveHeld && (c.kind == Contract.Kind.WANDERER
                || c.kind == Contract.Kind.SNATCH)) {
            store.setBodyUUID(ResourceLocation.parse(c.target), HELD);
        }
    }

    // --- bought out --------------------------------------------------------------------------

    /** The target can buy Harley off for 1.5x her fee. */
    static int buyOffPrice(Contract c) {
        // Rounded up; for example, a price of 75 gives 112.5, charged as 113.
        return (int) Math.ceil(c.price * 1.5);
    }

    /** Buyable only once per contract, and only while Harley's affinity is below 50. */
    static boolean canBeBought(ServerLevel level, Contract c) {
        // flipped is set by a turnaround, so a contract can be bought out at most once.
        return !c.flipped
                && CompanionProgress.get(level).affinity(Mercenary.HARLEY) < 50;
    }

    /**
     * Lets the mark pay Harley off while she is hunting or at camp: without turnAround she refunds
     * the hirer and flees, with it she takes the buyer's side and hunts the old hirer.
     */
    static void flip(ServerLevel level, ServerPlayer player, CompanionEntity harley, boolean turnAround) {
        MinecraftServer server = level.getServer();
        Contract c = MercData.get(level).active();
        // Only the current mark, talking to her live body while she hunts or camps, can buy her
        // off.
        if (c == null || (c.phase != Contract.Phase.HUNTING
                && c.phase != Contract.Phase.CAMP)
                || !harley.getUUID().equals(c.body) || !player.getUUID().equals(c.targetPlayer)) return;
        if (!canBeBought(level, c)) return;
        // At camp she stands up before any price is named, so even a buy-out that fails for lack
        // of gold wakes her.
        if (c.phase == Contract.Phase.CAMP) {
            MercCamp.standUp(harley); // she's up and haggling before you've named a price
            c.campLeaving = false;
        }
        // A snatch turnaround returns before any gold is taken.
        if (turnAround && c.kind == Contract.Kind.SNATCH) return; // a snatch can't be turned around
        int price = buyOffPrice(c);
        if (!Gold.take(player, price)) {
            Mercenary.send(player, harley, MercTrees.line("Ha! With what, sugar? That's "
                    + Gold.describe(price) + "."));
            return;
        }
        // The hirer gets the failure refund before either branch runs.
        refund(level, c.hirer, c.refundOnFailure());
        MercLetters.send(level, c.hirer, "bought_out", player.getGameProfile().getName(), "");
        long now = level.getGameTime();
        if (!turnAround) {
            harley.speak("Ooh, a counter-offer! Ya got yourself a deal. Toodles!");
            // settled stops closePlayerJob refunding again when she vanishes.
            c.settled = true; // the hirer is already refunded
            // The buyer's ledger, not the old hirer's, counts the job.
            MercData.get(level).ledger(player.getUUID()).jobsDone++;
            startFleeing(c, now, false);
            return;
        }
        // Hirer and mark swap, and the buy-out price becomes the new, fully paid contract.
        UUID oldHirer = c.hirer;
        String oldName = c.hirerName;
        c.hirer = player.getUUID();
        c.hirerName = player.getGameProfile().getName();
        c.targetPlayer = oldHirer;
        c.target = oldName;
        c.price = price;
        c.paid = price;
        c.owed = 0;
        // flipped keeps canBeBought false for the rest of this contract.
        c.flipped = true;
        c.deal = Contract.Deal.FULL;
        harley.speak("Switchin' sides! Nothin' personal, " + oldName + ".");
        poof(level, harley.position());
        // The trail restarts where she stood, so the hunt resumes off-screen from here.
        c.vx = harley.getX();
        c.vz = harley.getZ();
        c.vDim = level.dimension().location().toString();
        harley.discard();
        CompanionProgress.get(level).setBodyUUID(Mercenary.HARLEY, AWAY);
        c.body = null;
        c.phase = Contract.Phase.TRAVEL;
        c.phaseTick = now;
        // Warn the new mark.
        ServerPlayer newTarget = server.getPlayerList().getPlayer(oldHirer);
        // The old hirer gets a calling card only if online.
        if (newTarget != null) MercLetters.callingCard(newTarget);
        MercData.get(level).touch();
    }

    // --- calling a job off ---------------------------------------------------------------------

    /**
     * Calls a job off: removes Harley's bodies, puts held targets back and refunds the hirer,
     * unless the job had already succeeded.
     */
    static void voidJob(MinecraftServer server, Contract c, String why) {
        ServerLevel overworld = server.overworld();
        // Any live body of hers is removed.
        CompanionEntity harley = body(server, c);
        if (harley != null) {
            poof((ServerLevel) harley.level(), harley.position());
            harley.discard();
        }
        // Room bodies are cleared without holding anyone.
        clearRoomBodies(server, c, false);
        if (c.kind == Contract.Kind.SNATCH) {
            // Hand the snatched wanderer back.
            MercSnatch.returnToOwner(server, c);
        }
        if (c.kind == Contract.Kind.WANDERER && c.roomCaptive == null) {
            // A wanderer only marked as held in the room goes back where she was.
            ResourceLocation id = ResourceLocation.parse(c.target);
            CompanionProgress store = CompanionProgress.get(overworld);
            // A wanderer whose stored dimension is the room's goes back to her old position, and
            // her body entry is cleared.
            if (RoomBridge.DIM.equals(store.wanderDimension(id))) {
                store.setWanderPos(id, c.targetOldPos, c.targetOldPos == null ? null : c.targetOldDim);
                store.setBodyUUID(id, null);
            }
        }
        // A job that had already succeeded is closed as a success with collection, not refunded.
        if (c.succeeded) {
            // The job already succeeded: close it as a success.
            succeedPlayerJob(server, c);
            harleyHome(server, c);
            c.phase = Contract.Phase.DONE;
            return;
        }
        // The refund is everything paid so far, not the failure amount, unless a buy-out has
        // already refunded the hirer.
        if (!c.settled) refund(overworld, c.hirer, c.paid);
        MercLetters.send(overworld, c.hirer, "wanderer_void", MercTrees.nameOf(c), why);
        harleyHome(server, c);
        c.phase = Contract.Phase.DONE;
    }

    /** Sends Harley back home, to the nearest saloon if one can be found. */
    static void harleyHome(MinecraftServer server, Contract c) {
        ServerLevel overworld = server.overworld();
        CompanionProgress store = CompanionProgress.get(overworld);
        // Clearing her entry lifts the AWAY sentinel.
        store.setBodyUUID(Mercenary.HARLEY, null);
        BlockPos home = c.harleyHome;
        String dim = c.harleyHomeDim;
        if (home != null) {
            // An unknown home dimension gives no level and no saloon, so the recorded home is used
            // as it is.
            ServerLevel level = server.getLevel(ResourceKey.create(
                    Registries.DIMENSION, ResourceLocation.parse(dim)));
            BlockPos saloon = level == null ? null
                    : WandererArrival.nearestSaloon(level, home);
            if (saloon != null) home = saloon;
        }
        // With no home the dimension is also null.
        store.setWanderPos(Mercenary.HARLEY, home, home == null ? null : dim);
    }

    private static void refund(ServerLevel level, UUID to, int nuggets) {
        // Zero or negative amounts are ignored.
        if (nuggets <= 0) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(to);
        if (player != null) {
            Gold.give(player, nuggets);
            Mercenary.tell(player, "Harley sends back " + Gold.describe(nuggets) + ".", ChatFormatting.GOLD);
        } else {
            // An offline hirer's refund is added to refundDue on their ledger.
            MercData.get(level).ledger(to).refundDue += nuggets;
        }
    }

    // --- kill-case deaths and stray damage -----------------------------------------------------

    @SubscribeEvent
    static void onDeath(LivingDeathEvent event) {
        // Only server-side deaths are handled.
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        Contract c = MercData.get(level).active();
        // Deaths only matter while she hunts or camps.
        if (c == null || (c.phase != Contract.Phase.HUNTING
                && c.phase != Contract.Phase.CAMP)) return;
        LivingEntity dead = event.getEntity();
        MinecraftServer server = level.getServer();

        // Credit needs a KILL hunt and her body within 48 blocks; the killer isn't checked, so a
        // death from any cause counts. A death during CAMP, or with her too far off, is not
        // credited.
        if (c.phase == Contract.Phase.HUNTING && c.kind == Contract.Kind.KILL
                && dead instanceof ServerPlayer p && p.getUUID().equals(c.targetPlayer)) {
            // Credit only if she was close by.
            CompanionEntity harley = body(server, c);
            if (harley != null && harley.distanceTo(p) < 48f) {
                harley.speak("Night-night!");
                ItemStack head = new ItemStack(Items.PLAYER_HEAD);
                head.set(DataComponents.PROFILE, new ResolvableProfile(p.getGameProfile()));
                ServerPlayer hirer = server.getPlayerList().getPlayer(c.hirer);
                if (hirer != null && !hirer.getInventory().add(head)) {
                    hirer.drop(head, false);
                }
                MercLetters.send(level, c.hirer, "kill_ok", c.target, "");
                // Fleeing with succeeded true makes the close collect the balance and not refund.
                startFleeing(c, level.getGameTime(), true);
            }
        } else if (dead.getUUID().equals(c.body)) {
            // Harley's body died: the job fails.
            c.body = null;
            // Her body dying during a hunt or camp fails the job and refunds the hirer.
            failPlayerJob(server, c, "");
        }
    }

    /**
     * Sorts incoming damage into room rules, camp hits and blows that break a kidnap hold.
     */
    @SubscribeEvent
    static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity hurt = event.getEntity();
        if (hurt.level().isClientSide()) return;

        // In Harley's room, damage to players and companions only lands where MercSettle allows it.
        if (RoomBridge.isIn(hurt) && (hurt instanceof Player || hurt instanceof CompanionEntity)) {
            Contract room = hurt.level() instanceof ServerLevel sl
                    ? MercData.get(sl).active() : null;
            if (MercSettle.allowedInRoom(room, hurt, event.getSource().getEntity())) {
                // Even allowed damage to a player is cancelled when MercSettle.beaten returns
                // true.
                if (hurt instanceof ServerPlayer p && MercSettle.beaten(room, p, event.getAmount())) {
                    event.setCanceled(true);
                }
                return;
            }
            event.setCanceled(true);
            return;
        }
        if (!(hurt.level() instanceof ServerLevel level)) return;
        Contract c = MercData.get(level).active();
        // Hits on Harley at camp are handled by MercCamp.
        if (c != null && c.phase == Contract.Phase.CAMP
                && hurt instanceof CompanionEntity h && hurt.getUUID().equals(c.body)) {
            MercCamp.onHurt(level.getServer(), c, h, event.getSource().getEntity(), level.getGameTime());
            return;
        }
        // Blows are counted only while a grab is in progress and only on her body.
        if (c == null || c.grabTick == 0 || !hurt.getUUID().equals(c.body)) return;
        Entity by = event.getSource().getEntity();
        // A hit counts for the mark's side if it comes from the mark or from a companion the mark
        // owns.
        UUID side = by instanceof Player p ? p.getUUID()
                : by instanceof CompanionEntity m ? m.getOwnerUUID() : null;
        if (side != null && side.equals(c.targetPlayer)) c.grabBlowsTaken++;
    }

    // --- login courier ---------------------------------------------------------------------

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Letters and returned wanderers held for this player are handed over at login.
        MercLetters.deliverPending(player);
        MercSnatch.deliverReturns(player);
    }

    // --- shared plumbing --------------------------------------------------------------------

    /** Harley's owner UUID during a job, unique per contract. */
    static UUID side(Contract c) {
        // The same contract id always gives the same UUID.
        return new UUID(5364189843741999104L, c.id);
    }

    /**
     * Looks for her live body across every loaded level; returns null when she has no body UUID or
     * the entity is gone or dead.
     */
    @Nullable
    static CompanionEntity body(MinecraftServer server, Contract c) {
        if (c.body == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(c.body) instanceof CompanionEntity e && e.isAlive()) return e;
        }
        return null;
    }

    /** Spawns a Harley body at full health and registers it as her body. */
    @Nullable
    static CompanionEntity spawnHarley(ServerLevel level, Vec3 at, float yaw) {
        // Returns null if the entity can't be created.
        CompanionEntity h = ModEntities.COMPANION.get().create(level);
        if (h == null) return null;
        h.setProfileId(Mercenary.HARLEY.toString());
        h.setHealth(h.getMaxHealth());
        h.moveTo(at.x, at.y, at.z, yaw, 0);
        // Her body entry is updated before she enters the world.
        CompanionProgress.get(level).setBodyUUID(Mercenary.HARLEY, h.getUUID());
        level.addFreshEntity(h);
        // No smoke puff when she appears inside the room.
        if (!RoomBridge.isRoomLevel(level, h.blockPosition())) poof(level, at);
        return h;
    }

    /** A puff of smoke where she appears or vanishes. */
    static void poof(ServerLevel level, Vec3 at) {
        // Twenty puffs, one block above the given position.
        level.sendParticles(ParticleTypes.POOF,
                at.x, at.y + 1, at.z, 20, 0.4, 0.6, 0.4, 0.02);
    }

    /**
     * Returns null when no loaded level matches the dimension id.
     */
    @Nullable
    static ServerLevel levelOf(MinecraftServer server, String dim) {
        return server.getLevel(ResourceKey.create(
                Registries.DIMENSION, ResourceLocation.parse(dim)));
    }

    /**
     * Compares the level's dimension id with the stored string.
     */
    static boolean isInLevel(Level level, String dim) {
        return level.dimension().location().toString().equals(dim);
    }
}
