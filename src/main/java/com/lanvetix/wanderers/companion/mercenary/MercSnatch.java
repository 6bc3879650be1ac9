package com.lanvetix.wanderers.companion.mercenary;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.CompanionProfile;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.companion.RecruitStage;
import com.lanvetix.wanderers.companion.combat.HarleyKit;
import com.lanvetix.wanderers.companion.social.CombatRole;
import com.lanvetix.wanderers.companion.social.CompanionClassification;
import com.lanvetix.wanderers.companion.social.Persuasion;
import com.lanvetix.wanderers.companion.traversal.Traversal;
import com.lanvetix.wanderers.companion.traversal.TraversalPose;
import com.lanvetix.wanderers.registry.ModEntities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Snatch contracts: Harley takes a recruited wanderer from her owner for a hirer, holds her in the
 * room, and then either hands her over to the hirer or sends her home.
 */
public final class MercSnatch {

    private MercSnatch() {}

    /** Base price, before the extra for the wanderer's level. */
    static final int PRICE_SNATCH = 200;

    /** How far the owner must be from the wanderer before Harley stops lurking and goes in. */
    static final double MOMENT_APART = 12.0;

    static final long GRAB_HOLD = 40L;

    /** Health fraction below which Harley breaks off the fight. */
    static final float FLEE_AT = 0.15F;

    /** Recruited wanderers owned by someone other than the hirer; never Harley, never a spirit. */
    static List<ResourceLocation> snatchable(ServerPlayer hirer) {
        CompanionProgress store = CompanionProgress.get(hirer.serverLevel());
        List<ResourceLocation> out = new ArrayList<>();
        for (CompanionProfile p : CompanionRegistry.all()) {
            ResourceLocation id = p.id();
            if (id.equals(Mercenary.HARLEY)) continue;
            if (p.spiritOf() != null) continue;                 // spirits are not snatchable
            if (store.stage(id) != RecruitStage.RECRUITED) continue;
            UUID owner = store.lastOwner(id);
            // Wanderers with no recorded owner cannot be snatched.
            if (owner == null || owner.equals(hirer.getUUID())) continue;
            out.add(id);
        }
        return out;
    }

    static int price(ServerLevel level, ResourceLocation id) {
        // Price example: a level 10 tank costs (200 + 4*10) * 1.5 = 360. A level 5 wanderer
        // outside the frontline costs 200 + 20 = 220.
        double price = PRICE_SNATCH + 4 * CompanionProgress.get(level).level(id);
        // The frontline is harder to take off the field.
        CombatRole role = CompanionClassification.of(id).role();
        if (role == CombatRole.TANK || role == CombatRole.BRUISER
                || role == CombatRole.PALADIN) {
            price *= 1.5;
        }
        return (int) Math.round(price);
    }

    static String ownerName(MinecraftServer server, @Nullable UUID owner) {
        if (owner == null) return "somebody";
        ServerPlayer p = server.getPlayerList().getPlayer(owner);
        if (p != null) return p.getGameProfile().getName();
        // The profile cache can be null. Any lookup miss falls back to "somebody".
        return server.getProfileCache() == null ? "somebody"
                : server.getProfileCache().get(owner)
                        .map(g -> g.getName()).orElse("somebody");
    }

    /** The target wanderer's live body, in whichever dimension it is. */
    @Nullable
    static CompanionEntity victim(MinecraftServer server, Contract c) {
        UUID body = CompanionProgress.get(server.overworld())
                .bodyUUID(ResourceLocation.parse(c.target));
        if (body == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(body) instanceof CompanionEntity e && e.isAlive()) return e;
        }
        return null;
    }

    // --------------------------------------------------------------
    //  Travelling
    // --------------------------------------------------------------

    static void tickTravel(MinecraftServer server, Contract c, long now) {
        ResourceLocation id = ResourceLocation.parse(c.target);
        CompanionProgress store = CompanionProgress.get(server.overworld());

        // The job is void once she's no longer recruited by the target player.
        if (store.stage(id) != RecruitStage.RECRUITED
                || !c.targetPlayer.equals(store.lastOwner(id))) {
            MercJobs.voidJob(server, c, "She ain't with " + c.ownerName + " no more.");
            return;
        }

        CompanionEntity her = victim(server, c);
        ServerPlayer owner = server.getPlayerList().getPlayer(c.targetPlayer);
        double tx; double tz; String dim;
        if (her != null) { tx = her.getX(); tz = her.getZ(); dim = her.level().dimension().location().toString(); }
        else if (owner != null) { tx = owner.getX(); tz = owner.getZ(); dim = owner.level().dimension().location().toString(); }
        else return; // wait for one of them.

        // A change of dimension restarts Harley's virtual approach 200 blocks off.
        if (!dim.equals(c.vDim)) { c.vDim = dim; c.vx = tx + 200; c.vz = tz; }
        // The dimension reset above runs even while Harley is resting.
        if (MercCamp.resting(server, c, now)) return;

        double dx = tx - c.vx; double dz = tz - c.vz;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Arrival needs both her body and her owner online. Otherwise the virtual position waits
        // at the ring.
        if (dist <= 64.0) {
            if (her != null && owner != null) MercJobs.arrive(server, c, owner, her, now);
            return;
        }
        // Each call moves up to 3 blocks. From a fresh start 200 blocks off, a still target is
        // reached in ceil(136 / 3) = 46 calls, at the 64-block ring.
        double step = Math.min(dist, 3.0);
        c.vx += (dx / dist) * step;
        c.vz += (dz / dist) * step;
    }

    /** True while Harley's grab on this wanderer is underway. */
    public static boolean fighting(CompanionEntity c) {
        if (c.level() instanceof ServerLevel level) {
            Contract k = MercData.get(level).active();
            // A nonzero grabTick marks the grab as underway. engage() sets it and capture() zeroes
            // it.
            return k != null && k.kind == Contract.Kind.SNATCH && k.phase == Contract.Phase.HUNTING
                    && k.grabTick != 0L && c.getUUID().equals(k.body);
        }
        return false;
    }

    // --------------------------------------------------------------
    //  Hunting
    // --------------------------------------------------------------

    static void tickHunting(MinecraftServer server, Contract c, CompanionEntity harley, long now) {
        CompanionEntity her = victim(server, c);
        ServerPlayer owner = server.getPlayerList().getPlayer(c.targetPlayer);

        // Harley only hunts in the captive's dimension, and only while the owner is online.
        if (her == null || her.level() != harley.level() || owner == null) {
            // Target gone or out of reach: Harley slips away.
            MercJobs.meltAway(server, c, harley, now);
            return;
        }

        // Once the grab is ON, this is a fight, not a stalk.
        if (c.grabTick != 0) { fight(server, c, harley, her, owner, now); return; }

        // 12000 ticks is ten minutes at 20 ticks per second. This is the limit for waiting without
        // an opening.
        if (now - c.phaseTick > 12000L) {
            harley.speak("Ugh, she's glued to 'em. I'm out.");
            MercJobs.flee(c, now);
            return;
        }

        // The ruse gets first say; while it is in control, nothing else runs.
        if (MercRuse.tick(c, harley, owner, her, now)) return;

        // Lurk while the owner is close to her; go in once they are apart.
        boolean apart = owner.level() != her.level()
                || owner.distanceTo(her) >= MOMENT_APART;
        // An owner asleep or in a fight also counts as an opening.
        boolean busy = owner.isSleeping()
                || owner.tickCount - owner.getLastHurtMobTimestamp() < 60
                || owner.tickCount - owner.getLastHurtByMobTimestamp() < 60;
        double dist = harley.distanceTo(her);
        if (!apart && !busy && !c.betrayed) {
            harley.setShiftKeyDown(true);
            if (dist > 18.0) {                       // keep her within sight
                // Path requests are throttled to every 10th tick. The same holds for the %8 and %4
                // checks below.
                if (now % 10 == 0) harley.getNavigation().moveTo(her, 1.0);
            } else { harley.getNavigation().stop(); harley.getLookControl().setLookAt(her, 30, 30); }
            return;                                  // waiting for an opening
        }

        // From above, a plunge attack opens the grab.
        if (HarleyKit.canDropOn(harley, her) && HarleyKit.dropAttack(harley, her)) {
            engage(c, harley, her, now);
            return;
        }

        harley.setShiftKeyDown(true);
        // Otherwise circle to a spot just behind her.
        Vec3 back = Vec3.directionFromRotation(0, her.getYRot()).scale(-1.6);
        Vec3 spot = her.position().add(back.x, 0.0, back.z);

        if (now % 8 == 0) {
            harley.getNavigation().moveTo(spot.x, spot.y, spot.z, dist > 8.0 ? 1.1 : 0.8);
        }
        harley.getLookControl().setLookAt(her, 30, 30);

        boolean behind = behind(her, harley);
        // Behind her, unseen and not yet point-blank: keep closing quietly.
        if (behind && !c.betrayed && dist > 2.4 && dist < 6.0 && HarleyKit.unaware(harley, her)) {
            if (now % 4 == 0) harley.getNavigation().moveTo(her, 0.9);
            return;   // still closing the gap unseen — no punch yet
        }
        if (dist < 5.0 && (behind || dist < 1.8 || c.betrayed)) {
            HarleyKit.faceFoe(harley, her);
            // Silent takedown first, a plain strike otherwise.
            if (HarleyKit.silentTakedown(harley, her) || HarleyKit.strike(harley, her)) {
                engage(c, harley, her, now);
                return;
            }
            if (now % 4 == 0) harley.getNavigation().moveTo(her, 0.8);
        }
    }

    /** Is {@code who} at her back — more than ~100° off the way she faces? */
    private static boolean behind(CompanionEntity her, CompanionEntity who) {
        Vec3 look = Vec3.directionFromRotation(0, her.getYRot());
        Vec3 to = who.position().subtract(her.position()).multiply(1, 0, 1).normalize();
        // The threshold -0.17 is about cos 100°, so "behind" means more than about 100° off her
        // facing, measured on the flat. If both stand on the same spot, normalize gives a zero
        // vector, the dot is 0, and she is not behind.
        return look.dot(to) < -0.17;
    }

    private static void engage(Contract c, CompanionEntity harley, CompanionEntity her, long now) {
        c.grabTick = now;
        // phaseTick is reset here, so the 12000-tick fight limit in fight() counts from the grab,
        // not from the start of the hunt.
        c.phaseTick = now;
        harley.setShiftKeyDown(false);
        harley.setTarget(her);
    }

    private static void fight(MinecraftServer server, Contract c, CompanionEntity harley,
                              CompanionEntity her, ServerPlayer owner, long now) {
        if (her.isDowned() || !her.isAlive()) {
            capture(server, c, harley, her, owner, now);
            return;
        }
        // She bails when badly hurt or when the fight drags on.
        if (harley.getHealth() < harley.getMaxHealth() * FLEE_AT) {
            escape(c, harley, her, now);
            return;
        }
        if (now - c.phaseTick > 12000L) {
            harley.speak("This is takin' forever. Rain check, sweetie!");
            escape(c, harley, her, now);
            return;
        }
        // Reasserts the target each tick in case it was switched or lost.
        if (harley.getTarget() != her) harley.setTarget(her);
    }

    /**
     * Harley breaks off: a backward evade away from her target, dodge frames, a parting line, and
     * the job turns to flight.
     */
    private static void escape(Contract c, CompanionEntity harley, CompanionEntity her, long now) {
        harley.setTarget(null);

        // This is the yaw from Harley toward her, using the usual atan2-minus-90 conversion to
        // Minecraft yaw. A back evade along it moves Harley away.
        float away = (float) (Mth.atan2(her.getZ() - harley.getZ(),
                her.getX() - harley.getX()) * (180 / Math.PI)) - 90;
        Traversal t = harley.traversal();
        if (t.canEvade() && t.evadePathClear(TraversalPose.EVADE_BACK, away)) {
            t.startEvade(TraversalPose.EVADE_BACK, away, null);
        }
        // 20 ticks is one second of dodge frames.
        harley.grantDodgeIframes(20);

        harley.speak(ESCAPE_LINES[harley.getRandom().nextInt(ESCAPE_LINES.length)]);
        MercJobs.flee(c, now);
    }

    private static final String[] ESCAPE_LINES = {
            "Ow, ow, OW! Okay, you win this round!",
            "Time out! Harley's takin' five!",
            "Ya hit like a truck, sweetie. Toodles!",
            "Nope! Nope nope nope. I'm outta here!",
    };

    /** A puff of smoke with a pink tint and a hiss. */
    private static void smoke(ServerLevel level, Vec3 at) {
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                at.x, at.y + 0.6, at.z, 40, 1.0, 0.6, 1.0, 0.02);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                at.x, at.y + 0.8, at.z, 60, 1.2, 0.8, 1.2, 0.04);
        // The harlequin pink.
        level.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.35F, 0.65F), 1.4F),
                at.x, at.y + 1.0, at.z, 30, 1.0, 0.8, 1.0, 0);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.FIRE_EXTINGUISH, SoundSource.NEUTRAL, 1.2F, 0.7F);
    }

    private static void capture(MinecraftServer server, Contract c, CompanionEntity harley,
                                CompanionEntity her, ServerPlayer owner, long now) {
        ServerLevel level = (ServerLevel) harley.level();
        ResourceLocation id = ResourceLocation.parse(c.target);
        CompanionProgress store = CompanionProgress.get(server.overworld());

        // 1. Stop the fight and bring her up.
        harley.setTarget(null);
        // She is raised before her tag is saved in step 3, so the stored state is the raised one.
        her.raiseFromDowned(harley, 0.5f, false);
        harley.speak("Gotcha, sweetie!");
        smoke(level, harley.position().add(her.position()).scale(0.5));

        // 2. She is lost to her captor.
        her.loseToCaptor();

        // 3. Both vanish; she is held in the room's chair.
        c.captiveTag = her.saveWithoutId(new CompoundTag());
        MercJobs.poof(level, her.position());
        MercJobs.poof(level, harley.position());
        her.discard();
        harley.discard();
        // Harley is marked away and the captive held. Her wander spot is the room chair until a
        // body is rebuilt.
        store.setBodyUUID(Mercenary.HARLEY, MercJobs.AWAY);
        store.setBodyUUID(id, MercJobs.HELD);
        store.setWanderPos(id, RoomBridge.chair(), RoomBridge.DIM);

        // 4. The job moves on to the hirer's visit.
        c.body = null; c.grabTick = 0;
        c.phase = Contract.Phase.AWAITING_VISIT;
        c.phaseTick = now;

        // 5. Tell everyone!
        Mercenary.tell(owner, "Harley Quinn is gone, and " + c.target() + " with her.",
                ChatFormatting.RED);
        MercLetters.send(server.overworld(), c.targetPlayer,
                "snatch_taken", c.target(), c.hirerName);
        MercLetters.send(server.overworld(), c.hirer,
                "snatch_ok", c.target(), c.ownerName);

        Wanderers.LOGGER.info("[Wanderers] Harley snatched {} from {} (job #{})",
                id, c.ownerName, c.id);
    }

    // --------------------------------------------------------------
    //  The room, the talk, the carry home
    // --------------------------------------------------------------

    /** Recreates the captive from her saved tag on the room's chair and seats her. */
    @Nullable
    static CompanionEntity seat(ServerLevel room, Contract c) {
        if (c.captiveTag == null) return null;
        BlockPos chair = RoomBridge.chair();
        CompanionEntity fresh = fromTag(room, c,
                Vec3.atBottomCenterOf(chair).add(0, 0.5, 0), 0);
        return fresh == null ? null : RoomBridge.seatCaptive(room, fresh);
    }

    /** The hirer's one persuasion attempt on the captive, once the job is paid. */
    static void talk(ServerLevel level, ServerPlayer player, CompanionEntity captive, int approach) {
        Contract c = MercData.get(level).active();
        if (c == null || c.kind != Contract.Kind.SNATCH || c.phase != Contract.Phase.AWAITING_VISIT
                || !captive.getUUID().equals(c.roomCaptive)
                || !player.getUUID().equals(c.hirer) || c.talked) return;
        // Bounds check before indexing Approach.values().
        if (approach < 0 || approach >= Persuasion.Approach.values().length) return;

        // No talking until the job is paid.
        if (c.owed > 0) {
            Mercenary.send(player, captive, MercTrees.line(
                    "Harley clears her throat. \"Ah-ah-ah. Pay up first, sugar.\""));
            return;
        }

        ResourceLocation id = ResourceLocation.parse(c.target);
        CompanionProgress store = CompanionProgress.get(level);
        long before = store.lastPersuadeTime(id);

        // Free her from the chair, but keep her still while she listens.
        RoomBridge.releaseCaptive(captive);
        captive.setNoAi(true);

        Persuasion.attempt(level, player, captive, Persuasion.Approach.values()[approach]);
        // An unchanged timestamp means Persuasion recorded no attempt. The job is then not marked
        // as talked, so the hirer keeps their one attempt.
        if (store.lastPersuadeTime(id) == before) return; // no attempt was recorded

        c.talked = true;
        // Success needs both: she is recruited, and the store now names this hirer as her owner.
        c.succeeded = captive.isRecruited() && player.getUUID().equals(store.lastOwner(id));
        // Re-saved after the talk, so finish() and returnToOwner() rebuild her as she is now, not
        // as she was at capture.
        c.captiveTag = captive.saveWithoutId(new CompoundTag());
        MercData.get(level).touch();
        Mercenary.send(player, captive, MercTrees.line(c.succeeded
                ? "She stands, rubbing her wrists. When you leave, she leaves with you."
                : "She turns her face away. Harley shrugs: \"Can't win 'em all, sugar. She goes home.\""));
    }

    /**
     * The job is over. Clear the room, then the captive goes with the hirer if she was talked
     * round, otherwise home to her owner.
     */
    static void finish(MinecraftServer server, Contract c, @Nullable ServerPlayer hirer) {
        // Her room state is saved before the room bodies are cleared, so the tag reflects her last
        // state there.
        MercJobs.saveRoomCaptive(server, c);
        MercJobs.clearRoomBodies(server, c, false);

        // A talked-round captive whose hirer is offline at the end falls to the else branch and
        // goes home like a failed talk.
        if (c.succeeded && hirer != null && c.captiveTag != null) {
            CompanionEntity her = fromTag(hirer.serverLevel(), c, behind(hirer), hirer.getYRot());
            if (her != null) {
                her.recruit(hirer);
                Mercenary.tell(hirer, c.target() + " walks out with you.", ChatFormatting.GREEN);
            }
            ServerPlayer owner = server.getPlayerList().getPlayer(c.targetPlayer);
            if (owner != null) {
                Mercenary.tell(owner, c.target() + " has gone with " + c.hirerName + ".",
                        ChatFormatting.RED);
            }
        } else {
            returnToOwner(server, c);
        }
        c.captiveTag = null;
        MercJobs.closeSnatch(server, c);
    }

    /**
     * Send her home to her owner; if the owner is offline she is queued and delivered when they
     * next join.
     */
    static void returnToOwner(MinecraftServer server, Contract c) {
        // With no saved tag or no owner there is nothing to send home.
        if (c.captiveTag == null || c.targetPlayer == null) return;
        ServerPlayer owner = server.getPlayerList().getPlayer(c.targetPlayer);
        if (owner == null) {
            // Queue entry format is "ownerUUID|profileId|tag text". The tag text is parsed back
            // with TagParser in deliverReturns.
            MercData.get(server.overworld()).returns.add(
                    c.targetPlayer + "|" + c.target + "|" + c.captiveTag);
            MercData.get(server.overworld()).touch();
            // While queued she has no body, so she is marked held until the owner joins.
            CompanionProgress.get(server.overworld()).setBodyUUID(ResourceLocation.parse(c.target),
                    MercJobs.HELD);
        } else {
            bringBack(owner, ResourceLocation.parse(c.target), c.captiveTag);
        }
        // The tag is cleared so she cannot be returned twice.
        c.captiveTag = null;
    }

    static void deliverReturns(ServerPlayer player) {
        MercData data = MercData.get(player.serverLevel());
        Iterator<String> it = data.returns.iterator();
        while (it.hasNext()) {
            // The limit of 3 keeps the saved tag whole in the third field even if its text holds a
            // '|'. Anything other than exactly three fields, or an entry for another player, is
            // left in the queue.
            String[] f = it.next().split("\\|", 3);
            if (f.length != 3 || !f[0].equals(player.getUUID().toString())) continue;
            try {
                bringBack(player, ResourceLocation.parse(f[1]), TagParser.parseTag(f[2]));
            } catch (CommandSyntaxException e) {
                Wanderers.LOGGER.error("[Wanderers] could not read a returned wanderer for {}",
                        player.getName().getString(), e);
            }
            // The entry is dropped even when its tag fails to parse, so a broken entry is logged
            // once and not retried on every join.
            it.remove();
            data.touch();
        }
    }

    private static void bringBack(ServerPlayer owner, ResourceLocation id, CompoundTag tag) {
        CompanionEntity her = fromTag(owner.serverLevel(), id, tag, behind(owner), owner.getYRot());
        if (her == null) return;
        her.recruit(owner);
        Mercenary.tell(owner, CompanionNames.familiar(id) + " finds her way back to you.",
                ChatFormatting.GREEN);
    }

    @Nullable
    private static CompanionEntity fromTag(ServerLevel level, Contract c, Vec3 at, float yaw) {
        return fromTag(level, ResourceLocation.parse(c.target), c.captiveTag, at, yaw);
    }

    @Nullable
    private static CompanionEntity fromTag(ServerLevel level, ResourceLocation id,
                                           CompoundTag tag, Vec3 at, float yaw) {
        CompanionEntity e = ModEntities.COMPANION.get().create(level);
        if (e == null) return null;
        e.load(tag);
        // load() copies the saved UUID of the old body. A fresh one keeps the new body from
        // sharing it, and the store is pointed at the new one below.
        e.setUUID(UUID.randomUUID());
        e.setProfileId(id.toString());
        // talk() sets NoAI on the captive before her tag is re-saved, so the saved tag can carry
        // it. It is cleared here for every body rebuilt from a tag.
        e.setNoAi(false);
        e.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        e.setDeltaMovement(Vec3.ZERO);
        e.fallDistance = 0.0f;
        // Track the new body and clear any stored wander spot.
        CompanionProgress.get(level).setBodyUUID(id, e.getUUID());
        CompanionProgress.get(level).setWanderPos(id, null, null);
        level.addFreshEntity(e);
        MercJobs.poof(level, at);
        return e;
    }

    /** Two and a half blocks behind the player. */
    private static Vec3 behind(ServerPlayer p) {
        // This is 2.5 blocks behind the player's flat facing, at the player's height.
        Vec3 back = Vec3.directionFromRotation(0, p.getYRot()).scale(-2.5);
        return p.position().add(back.x, 0, back.z);
    }
}
