package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.companion.combat.BattleIqEvents;
import com.lanvetix.wanderers.companion.combat.LunarVigil;
import com.lanvetix.wanderers.companion.combat.RoseAuthority;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.companion.social.BanterTopic;
import com.lanvetix.wanderers.companion.social.CombatBarks;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.world.harley.HarleyRoom;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

public class CompanionEntity extends TamableAnimal implements GeoEntity {

    // ---- Combat authority ----
    private static final EntityDataAccessor<Integer> AUTHORITY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AUTHORITY_COOLDOWN =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    // Synced so the client also knows whether the companion is sitting.
    private static final EntityDataAccessor<Boolean> SITTING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);

    /** Last owner's uuid; set when a player revives the companion. */
    private static final EntityDataAccessor<java.util.Optional<java.util.UUID>> LAST_OWNER =
            SynchedEntityData.defineId(CompanionEntity.class,
                    EntityDataSerializers.OPTIONAL_UUID);

    /**
     * -1 means no pending action, the same convention as the other countdowns.
     */
    private int pendingKurageSpawn = -1;
    /** Countdown to the shard storm. */
    private int shardStormTick = -1;
    /** Spirit Beam channel countdown. */
    private int pendingSpiritBeam = -1;

    /** Set while heading home; cleared on revival. */
    private boolean travelingHome = false;
    /** Edge detection for the Oni-style flourishes. */
    private boolean wasBerserk;
    private boolean wasBraced;

    // ---- Downed state ----
    /** Ultimate burst detonation countdown. */
    private int pendingUltimateBurst = -1;
    /** Brief intangibility window during the ultimate. */
    private int ultimateIntangibleTicks = 0;
    /** Recruited non-spirit companions go DOWNED instead of dying: no moving, bleeding out over
     * 30 seconds, and a nearby rescuer can raise them. */
    private static final EntityDataAccessor<Boolean> DOWNED =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    private int downedTicks = 0;
    /** Progress toward being raised, counts up while a rescuer holds close. */
    private int rescueTicks = -1;
    private UUID rescuerUUID = null;

    private int authorityWindup;
    private int authorityCooldown;

    /** El Fura countdown. */
    private int elFuraTick = -1;
    /** Shatter countdown. */
    private int shatterTick = -1;
    
    /** Elven Blessings countdown. */
    private int elHumaTick = -1;
    /** While positive the companion counts as talking. */
    private int speechTicks;
    /** Dodge-Drive timers. */
    private int dodgeDriveTicks = 0;
    private int dodgeDriveDelay = 0;

    /** Regeneration for this companion, the owner within 16 blocks and the owner's other
     * companions within 16 blocks. */
    private void mendTheParty(ServerLevel server, int duration) {
        // one below the configured amplifier, never negative
        int amplifier = Math.max(0, (int) abilityParam("authority", "regen_amplifier") - 1);
        LivingEntity owner = getOwner();
        java.util.List<LivingEntity> allies = new java.util.ArrayList<>();
        allies.add(this);
        // The owner is checked against a 16-block sphere by squared distance. Mates are found by
        // an inflated box, so corner mates can be farther. Without an owner, no mates are added.
        if (owner != null && owner.distanceToSqr(this) <= 16.0 * 16.0) allies.add(owner);
        // other companions of the same owner count too
        for (CompanionEntity mate : server.getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(16.0),
                c -> c != this && c.isAlive() && owner != null
                        && owner.equals(c.getOwner()))) {
            allies.add(mate);
        }
        for (LivingEntity ally : allies) {
            ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, duration,
                    amplifier, false, true));
        }
    }

    /** Counts down the cooldown, the windup and the active authority window. */
    private void tickAuthority(ServerLevel server) {
        maybeSpeakUnasked(server);
        if (authorityCooldown > 0) {
            authorityCooldown--;
            // The cooldown is synced once a second and again on reaching zero, so the client only
            // sees whole-second steps.
            if (authorityCooldown % 20 == 0 || authorityCooldown == 0) {
                entityData.set(AUTHORITY_COOLDOWN, authorityCooldown);
            }
        }
        if (authorityWindup > 0) {
            // The target stays cleared for the whole windup. The return keeps the active-window
            // logic from running on the tick authority is taken.
            setTarget(null);
            if (--authorityWindup == 0) takeAuthority(server);
            return;
        }
        int left = authorityTicks();
        if (left <= 0) return;
        setTarget(null);
        // speaks to the room every second until the last 12 ticks
        if (left > 12 && tickCount % 20 == 0) {
            speakToTheRoom(server, 15.0, centreOfTheRoom());
        }
        if (left > 12 && tickCount % 10 == 0) {
            server.sendParticles(ParticleTypes.FALLING_DRIPSTONE_WATER,
                    getX(), getY() + 1.6, getZ(), 2, 0.5, 0.3, 0.5, 0.0);
        }
        // release shortly before the window ends
        if (left == 13) {
            RoseAuthority.releaseAll(this, server);
            playActionAnim("authority_out");
        }
        // AUTHORITY holds the ticks remaining in the active window and is decremented once per
        // tick.
        entityData.set(AUTHORITY, left - 1);
        if (left - 1 <= 0) endAuthority(server);
    }

    private void endAuthority(ServerLevel server) {
        entityData.set(AUTHORITY, 0);
        authorityWindup = 0;
        double param = abilityParam("authority", "cooldown_ticks");
        // A missing or non-positive parameter falls back to 2400 ticks, two minutes at 20 ticks
        // per second.
        authorityCooldown = param > 0 ? (int) param : 2400;
        entityData.set(AUTHORITY_COOLDOWN, authorityCooldown);
        RoseAuthority.releaseAll(this, server);
        // drop the alternate form unless the policy wants to keep it
        if (!policyWantsAltForm(false)) setForm("");
    }

    public boolean isTalking() { return speechTicks > 0; }

    /** A sitting companion with no AI inside a Harley room. */
    public boolean isBoundCaptive() {
        return isSitting() && isNoAi()
                && HarleyRoom.isRoom(level());
    }

    public boolean isSitting() {
        return entityData.get(SITTING);
    }

    public void setSitting(boolean sitting) {
        // Only a real change is written, so nothing is resent to clients when the value is
        // unchanged.
        if (entityData.get(SITTING) != sitting) entityData.set(SITTING, sitting);
    }

    // ---- Condition ----

    /** Recruited non-spirit companions go downed instead of dying. */
    private boolean canBeDowned() {
        return isRecruited() && !isSpirit();
    }

    private void enterDowned(DamageSource source) {
        BattleIqEvents.onDowned(this, source);
        // 600 ticks is the 30 seconds the leader is told about below.
        downedTicks = 600;
        rescueTicks = -1;
        rescuerUUID = null;
        entityData.set(DOWNED, true);
        // Health is held at 1 so the companion stays alive while downed.
        setHealth(1.0F);
        getNavigation().stop();
        setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        setTarget(null);
        setSprinting(false);
        clearActionStates();
        // Particles, sound, ending the tides and the aggro handoff only happen on the server.
        if (level() instanceof ServerLevel server) {
            endEternalTides(server);
            redirectAggro(server);
            server.sendParticles(ParticleTypes.DAMAGE_INDICATOR, getX(), getY(0.6), getZ(), 30, 0.4, 0.2, 0.4, 0.05);
            server.playSound(null, blockPosition(), SoundEvents.PLAYER_BIG_FALL, SoundSource.NEUTRAL, 1.0F, 0.7F);
        }
        // fall back to the plain sound and a bark when no voiced line plays
        if (CompanionSounds.speakLine(this, "low_hp") == null) {
            CompanionSounds.speak(this, "low_hp");
            CombatBarks.bark(this, BanterTopic.COMBAT_LOW_HEALTH, 1.0F, null);
        }
        tellLeader(ChatFormatting.RED,
                CompanionNames.familiar(ResourceLocation.parse(getProfileId())) + " is down \u2014 30 seconds to reach "
                + Gender.of(ResourceLocation.parse(getProfileId())).object + ".");
        LunarVigil.onDowned(this);
    }

    public boolean canUsePortal(boolean allowPassengers) {
        // Companions never use portals themselves. Changing dimension happens only through
        // updateStrandedFromLeader.
        return false;
    }

    /** Pulls a following companion into the leader's dimension when they are apart. */
    private void updateStrandedFromLeader(ServerLevel server) {
        if (!isFollowingOwner()) return;
        UUID leaderId = getOwnerUUID();
        if (leaderId == null || server.getServer() == null) return;
        ServerPlayer leader = server.getServer().getPlayerList().getPlayer(leaderId);
        // A different level means a different dimension. The pull uses a random angle from 0 to
        // 2π.
        if (leader != null && leader.level() != server && leader.level() instanceof ServerLevel destination) {
            // Riding is stopped before the cross-dimension pull.
            if (isPassenger()) stopRiding();
            CompanionTravelEvents.pull(this, destination, leader,
                    getRandom().nextDouble() * 3.141592653589793 * 2.0);
        }
    }

    /** True if fighting a foe other than {@code ignore}, or hurt by someone neither {@code ignore}
     * nor owned by it. */
    private boolean fightingAnyoneBut(Entity ignore) {
        LivingEntity target = getTarget();
        if (target != null && target.isAlive() && target != ignore
                && Threat.isFoeOf(this, target)) return true;
        LivingEntity hurtBy = getLastHurtByMob();
        // Damage from the ignored entity, or from anything it owns, does not count as fighting.
        return hurtBy != null && hurtBy != ignore && !isOwnedBy(hurtBy, ignore);
    }

    private static boolean isOwnedBy(Entity tamable, Entity owner) {
        // A null owner never owns anything.
        return owner != null && tamable instanceof OwnableEntity ot
                && owner.getUUID().equals(ot.getOwnerUUID());
    }

    /** To the leader's chat. */
    public void tellLeader(ChatFormatting color, String text) {
        Player leader =
                getOwner() instanceof Player p ? p : null;
        if (leader == null) return;
        leader.displayClientMessage(Component.literal(text).withStyle(color), false);
    }

    /** A downing cancels every pending action. */
    private void clearActionStates() {
        // Every pending countdown goes back to its idle value: -1, or 0 for the plain timers.
        pendingKurageSpawn = -1; pendingSpiritBeam = -1; pendingUltimateBurst = -1;
        elFuraTick = -1; elHumaTick = -1; shatterTick = -1; shardStormTick = -1;
        ultimateIntangibleTicks = 0; dodgeDriveTicks = 0; dodgeDriveDelay = 0;
    }

    /** Mobs targeting this companion switch to the nearest living ally: the owner or another
     * standing companion of the same owner. */
    private void redirectAggro(ServerLevel server) {
        List<LivingEntity> allies = new ArrayList<>();
        LivingEntity owner = getOwner();
        if (owner != null && owner.isAlive()) allies.add(owner);
        for (CompanionEntity mate : server.getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(20.0),
                c -> c != this && c.isAlive() && !c.isDowned() && c.isRecruited() && owner != null
                        && owner.equals(c.getOwner()))) {
            allies.add(mate);
        }
        for (Mob mob : server.getEntitiesOfClass(Mob.class, getBoundingBox().inflate(24.0))) {
            // The revenge memory pointing at this companion is cleared even for mobs targeting
            // someone else.
            if (mob.getLastHurtByMob() == this) mob.setLastHurtByMob(null);
            if (mob.getTarget() != this) continue;
            LivingEntity next = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity ally : allies) {
                double d = mob.distanceToSqr(ally);
                if (d < best) {
                    best = d;
                    next = ally;
                }
            }
            // With no allies, next stays null and the mob drops its target.
            mob.setTarget(next);
        }
    }

    /** Downed tick: hold still, advance a rescue in progress, bleed out when time runs out. */
    private void tickDowned(ServerLevel server) {
        getNavigation().stop();
        setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        setTarget(null);
        // Repeated every 10 ticks because mobs can pick the downed companion up as a target again.
        if (tickCount % 10 == 0) redirectAggro(server);
        if (tickCount % 6 == 0) {
            server.sendParticles(ParticleTypes.SOUL, getX(), getY(0.4), getZ(), 2, 0.25, 0.2, 0.25, 0.01);
        }
        if (rescueTicks >= 0) {
            LivingEntity rescuer = rescuerUUID != null && server.getEntity(rescuerUUID) instanceof LivingEntity le
                    ? le : null;
            // 16.0 is the squared 4-block rescueRange().
            boolean present = rescuer != null && rescuer.isAlive() && rescuer.distanceToSqr(this) <= 16.0
                    && ableToRaise(rescuer);
            // A rescuer that can't be found (unloaded or not living) cancels the rescue. One who
            // is only out of range or unable pauses it, and the progress is kept.
            if (rescuer == null) {
                rescueTicks = -1;
                rescuerUUID = null;
            } else if (!present) {
                if (rescuer instanceof ServerPlayer sp) {
                    sp.displayClientMessage(Component.literal("Get closer to raise "
                            + CompanionNames.familiar(ResourceLocation.parse(getProfileId())) + ".")
                            .withStyle(ChatFormatting.GRAY), true);
                }
            } else {
                if (tickCount % 4 == 0) {
                    server.sendParticles(ParticleTypes.HEART, getX(), getY(1.0), getZ(), 1, 0.3, 0.3, 0.3, 0.0);
                }
                // Progress is read before the increment. For example, rescueTicks 25 shows 50%,
                // and the last message shown is 98% because the raise completes at 50 ticks (2.5
                // seconds).
                int pct = Math.min(100, (int) (100.0F * rescueTicks / 50.0F));
                if (rescuer instanceof ServerPlayer sp) {
                    sp.displayClientMessage(Component.literal("Raising "
                            + CompanionNames.familiar(ResourceLocation.parse(getProfileId())) + "\u2026 " + pct + "%")
                            .withStyle(ChatFormatting.AQUA), true);
                }
                // The return skips the bleed-out countdown on the tick the companion gets up.
                if (++rescueTicks >= 50) {
                    recoverFromDowned(server, rescuer);
                    return;
                }
            }
        }
        // The bleed-out timer keeps running during a rescue. 200 ticks left is 10 seconds,
        // matching the message.
        if (--downedTicks == 200) {
            tellLeader(ChatFormatting.RED,
                    CompanionNames.familiar(ResourceLocation.parse(getProfileId())) + " is fading \u2014 10 seconds.");
        }
        if (downedTicks <= 0) bleedOut(server);
    }

    public boolean forceDowned() {
        if (canBeDowned() && !isDowned()) {
            enterDowned(damageSources().generic());
            return true;
        }
        return false;
    }

    /**
     * The cast picks the LivingEntity overload. Without it, this method would call itself forever.
     * The prompt below only shows when that overload actually started a rescue, meaning this
     * companion is downed and on the server.
     */
    public void beginRescue(ServerPlayer rescuer) {
        beginRescue((LivingEntity) rescuer);
        if (isDowned() && level() instanceof ServerLevel) {
            rescuer.displayClientMessage(Component.literal("Raising "
                    + CompanionNames.familiar(ResourceLocation.parse(getProfileId())) + "\u2026 stay close.")
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    public boolean isRaisedBy(LivingEntity who) {
        // A rescueTicks of -1 means no rescue is running.
        return rescueTicks >= 0 && who.getUUID().equals(rescuerUUID);
    }

    /** The rescuer, if a rescue is running and they are alive within 4 blocks. */
    public LivingEntity currentRescuer() {
        if (rescueTicks >= 0 && rescuerUUID != null && level() instanceof ServerLevel server) {
            // Same squared 4-block range as tickDowned. Out of range returns null even while a
            // rescue is running.
            return server.getEntity(rescuerUUID) instanceof LivingEntity who
                    && (who.isAlive() && who.distanceToSqr(this) <= 16.0) ? who : null;
        }
        return null;
    }

    /** Companions can't raise while downed, sleeping or resting as a spirit. */
    private static boolean ableToRaise(LivingEntity rescuer) {
        // Entities that are not companions can always raise.
        return !(rescuer instanceof CompanionEntity companion)
                || !companion.isDowned() && !companion.isSleeping() && !companion.isSpiritResting();
    }

    public boolean isRaisedBySomeoneElse(LivingEntity me) {
        LivingEntity who = currentRescuer();
        return who != null && who != me;
    }

    /** A downed companion of the same owner being raised by someone else, to guard; cached per tick. */
    private CompanionEntity coverCache;
    private int coverCacheTick = -1;

    public CompanionEntity rescueToCover() {
        // The starting -1 forces the first call to compute. A null result is cached for the tick
        // as well.
        if (coverCacheTick == this.tickCount) return coverCache;
        coverCacheTick = this.tickCount;
        return coverCache = findRescueToCover();
    }

    private static final double COVER_SCAN = 16.0;

    private CompanionEntity findRescueToCover() {
        // The owner is checked here, so the getOwner() call inside the loop is not null.
        if (isDowned() || getOwner() == null) return null;
        for (CompanionEntity down : level().getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(COVER_SCAN),
                c -> c != this && c.isAlive() && c.isDowned())) {
            // only the same owner's companions that someone else is raising
            if (getOwner().equals(down.getOwner())
                    && down.isRaisedBySomeoneElse(this)) return down;
        }
        return null;
    }

    /**
     * The 16.0 squared distances used for rescue checks are this range squared.
     */
    public static double rescueRange() {
        return 4.0;
    }

    /** Starts raising a downed companion; progress advances in tickDowned. */
    public void beginRescue(net.minecraft.world.entity.LivingEntity rescuer) {
        // Only a downed companion on the server can be raised. Calling again replaces the rescuer
        // and restarts progress from 0.
        if (!isDowned() || !(level() instanceof net.minecraft.server.level.ServerLevel server)) return;
        rescuerUUID = rescuer.getUUID();
        rescueTicks = 0;
        server.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                getX(), getY(0.8), getZ(), 12, 0.3, 0.4, 0.3, 0.01);
        server.playSound(null, blockPosition(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.7F, 1.2F);
    }

    // ---- Getting up after a rescue ----
private static final int GET_UP_TICKS = 30;

public boolean isGettingUp() { return getUpTicks > 0; }
private int getUpTicks;

private UUID momentumTarget;
private int momentumStacks;
public static final String HANDS_CONTROLLER = "hands";
public static final String HAND_RIGHT_CONTROLLER = "hand_right";
public static final String HAND_LEFT_CONTROLLER = "hand_left";
public static final String ANIM_FINGERS = "fingers";
public static final String ANIM_HOLD_RIGHT = "hold_right";
public static final String ANIM_HOLD_LEFT = "hold_left";

private void recoverFromDowned(ServerLevel server, LivingEntity rescuer) {
    recoverFromDowned(server, rescuer, 0.3F, true);
}

/** Brings a companion back with the given share of max health; {@code bond} lets a
 * companion rescuer gain relation and announce the raise. */
private void recoverFromDowned(ServerLevel server, LivingEntity rescuer, float healthFraction,
                              boolean bond) {
    // DOWNED is cleared before redirectAggro so mobs are moved off a companion that is standing
    // again.
    entityData.set(DOWNED, false);
    getUpTicks = GET_UP_TICKS;
    getNavigation().stop();
    downedTicks = 0;
    rescueTicks = -1;
    rescuerUUID = null;
    // Health never drops below 1. For example, 40 max health at 0.3 gives 12.
    setHealth(Math.max(1f, getMaxHealth() * healthFraction));
    DevHooks.server.noteRaised(this, rescuer);
    redirectAggro(server);
    addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 8, 20, "Pulled back from the brink"));
    if (rescuer.equals(getOwner())) addAffinity(4);
    if (rescuer instanceof ServerPlayer sp) {
        sp.displayClientMessage(Component.literal("You raised " + CompanionNames.familiar(
                ResourceLocation.parse(getProfileId())) + ".").withStyle(ChatFormatting.GREEN), true);
    } else if (rescuer instanceof CompanionEntity saviour && bond) {
        CompanionProgress.get(server).addRelation(
                ResourceLocation.parse(saviour.getProfileId()),
                ResourceLocation.parse(getProfileId()), 12);
        saviour.tellLeader(ChatFormatting.GREEN, CompanionNames.familiar(
                ResourceLocation.parse(saviour.getProfileId())) + " raised "
                + CompanionNames.familiar(ResourceLocation.parse(getProfileId())) + ".");
    }
    server.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, getX(), getY(1.0), getZ(), 40, 0.5, 0.8, 0.5, 0.2);
    server.playSound(null, blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.7F, 1.2F);
}

    private void bleedOut(ServerLevel server) {
        // DOWNED is cleared first and super.hurt is used, so the parent's damage handling runs
        // instead of this class's own. Float.MAX_VALUE with genericKill makes the kill certain.
        entityData.set(DOWNED, false);
        downedTicks = 0;
        rescueTicks = -1;
        rescuerUUID = null;
        tellLeader(ChatFormatting.DARK_RED, CompanionNames.familiar(ResourceLocation.parse(getProfileId()))
                + " is gone. " + Gender.of(ResourceLocation.parse(getProfileId())).possessiveCap()
                + " Resurrection Totem remains where " + Gender.of(ResourceLocation.parse(getProfileId())).subject + " fell.");
        super.hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    public void revivedBy(ServerPlayer player) {
        if (!(level() instanceof ServerLevel server)) return;
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        // the reviving player becomes the owner
        store.setOwnerPlayer(id, player.getUUID());
        setStageSynced(server, RecruitStage.RECRUITED);
        setTame(true, false);
        this.setOwnerUUID(player.getUUID());
        entityData.set(LAST_OWNER, java.util.Optional.of(player.getUUID()));
        travelingHome = false;
        this.clearRestriction();
        addMoodlet(Moodlet.ofMinutes(Emotion.SAD, 5, 30, "Torn back from the dark"));
        CompanionSounds.speak(this, "recruited");
    }

    // ---- Berserk ----
    private void updateBerserk(ServerLevel server) {
        boolean berserk = isBerserk();
        boolean braced = bracedArmor() > 0;
        // Stats are reapplied when either berserk or braced changes. The flourish below only runs
        // when berserk turns on.
        if (berserk == wasBerserk && braced == wasBraced) return;
        boolean attackRise = berserk && !wasBerserk;
        wasBerserk = berserk;
        wasBraced = braced;
        applyProfileStats();
        if (!attackRise) return;
        playActionAnim("oni_in");
        server.sendParticles(
                ParticleTypes.ANGRY_VILLAGER, getX(), getY(1.6), getZ(), 12, 0.35, 0.25, 0.35, 0.0);
        server.sendParticles(
                ParticleTypes.CRIMSON_SPORE, getX(), getY(1.2), getZ(), 40, 0.5, 0.8, 0.5, 0.02);
        server.playSound(null, blockPosition(),
                SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.5F, 1.6F);
        // on the berserk rise, nearby foes are shoved away
        oniBurstShove(server);
        // Unyielding also clears slowness
        if (isUnyielding()) removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        
        CombatBarks.bark(this, BanterTopic.COMBAT_LOW_HEALTH, 1f, null);
    }

    /** Knocks every foe within 3.5 blocks away from this companion. */
    private void oniBurstShove(ServerLevel server) {
        double range = 3.5;
        double shove = 0.5;
        for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(range),
                e -> e.isAlive() && e != this && Threat.isFoeOf(this, e))) {
            double dx = e.getX() - getX();
            double dz = e.getZ() - getZ();
            if (dx * dx + dz * dz <= 1.0E-6D) continue;  // standing on her: no direction to push
            // The vector is negated so the foe is pushed away from this companion. hurtMarked
            // makes the new velocity reach clients.
            e.knockback(shove, -dx, -dz);
            e.hurtMarked = true;
        }
    }

    /** The braced trait's armor, granted only while a monster is within 3 blocks. */
    public double bracedArmor() {
        double capacity = traitValue("braced");
        if (capacity <= 0 || !(level() instanceof ServerLevel server)) return 0;
        // This scans for monsters on every call, and updateBerserk calls it every time it runs.
        boolean hostilesNear = !server.getEntitiesOfClass(Monster.class, getBoundingBox().inflate(3)).isEmpty();
        return hostilesNear ? capacity : 0;
    }

}
