package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.companion.combat.HarleyKit;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.companion.social.AggroComplaint;
import com.lanvetix.wanderers.companion.social.CombatState;
import com.lanvetix.wanderers.companion.social.PartyBanterEngine;
import com.lanvetix.wanderers.companion.social.RelationCompatibility;
import com.lanvetix.wanderers.companion.stat.StatKey;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * A tamable companion mob. The private update methods each handle one trait or system and run only
 * on the server level.
 */
public class CompanionEntity extends TamableAnimal implements GeoEntity {
    // Id of the companion this one argues with, suffixed with "|1" once a peacemaker has tried.
    private static final EntityDataAccessor<String> ARGUMENT =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> COMPLAINED =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    // Awakening mission stage, 0 (not started) to 3.
    private static final EntityDataAccessor<Integer> MISSION_STAGE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    // Hydro-sense detection radius (0 = not sensing), synced to clients.
    private static final EntityDataAccessor<Integer> WARN_RADIUS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /**
     * This can be null; readers check for that before use.
     */
    private RecentConversation recentConversation;

    /** Records an argument with {@code other}; a null id clears it. */
    public void setArgument(ResourceLocation other, boolean peacemakerTried) {
        // An empty string means no argument; getArgumentWith relies on this to return null.
        entityData.set(ARGUMENT, other == null ? "" : other.toString() + (peacemakerTried ? "|1" : ""));

    }

    /** Ends any argument. */
    public void clearArgument() {
        entityData.set(ARGUMENT, "");

    }

    public ResourceLocation getArgumentWith() {
        String v = entityData.get(ARGUMENT);
        if (v.isEmpty()) return null;
        // Everything from the first bar on is the peacemaker suffix. A text that doesn't parse
        // yields null here rather than an exception.
        int bar = v.indexOf('|');
        return ResourceLocation.tryParse(bar >= 0 ? v.substring(0, bar) : v);
    }

    public boolean isArgumentPeacemakerTried() {
        return entityData.get(ARGUMENT).contains("|1");
    }

    /** Flags the recent conversation of the companion {@code otherId} near the player as told to the player. */
    private void markOtherToldPlayer(ResourceLocation otherId, ServerPlayer player) {
        for (CompanionEntity c : level().getEntitiesOfClass(CompanionEntity.class,
                player.getBoundingBox().inflate(24), e -> e != this)) {
            // Only the first matching companion within 24 blocks of the player is flagged.
            if (c.recentConversation != null
                    && ResourceLocation.parse(c.getProfileId()).equals(otherId)) {
                c.recentConversation.otherToldPlayer = true;
                break;
            }
        }
    }

    /** Drifts the relation of each pair of nearby party companions one step toward its resting point. */
    private void updateRelationships(ServerLevel server) {
        if (getOwner() == null) return;
        ResourceLocation myId = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        // This is checked once per update, not once per pair.
        boolean peacemakerPresent = mainPeacemakerPresent(store, myId);

        for (CompanionEntity other : level().getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(32.0),
                c -> c != this && c.isRecruited() && sameParty(c))) {
            ResourceLocation otherId = ResourceLocation.parse(other.getProfileId());
            // Only the companion whose id sorts first acts on a pair, so the relation moves one
            // step per pair per update rather than two. Equal ids are skipped too.
            if (myId.toString().compareTo(otherId.toString()) >= 0) continue; // handle each pair once
            int resting = RelationCompatibility.restingPoint(profile(), other.profile());
            if (!store.hasRelation(myId, otherId)) {
                // A new pair only gets its starting value here; drifting begins on the next
                // update.
                store.setRelation(myId, otherId, resting); // new pairs start at their resting point
                continue;
            }
            int cur = store.relation(myId, otherId);
            if (cur == resting) continue;
            // The step is always one point toward the resting point. For example, a relation of 3
            // with a resting point of -2 gives -1, so the relation becomes 2.
            int dir = Integer.signum(resting - cur);
            // A present peacemaker halves the chance of a relation worsening.
            if (dir < 0 && peacemakerPresent && getRandom().nextBoolean()) continue;
            store.addRelation(myId, otherId, dir);
        }
        syncRelations(store, myId);
    }

    /** True if the party's Main Peacemaker is this companion or another NPC present nearby. */
    private boolean mainPeacemakerPresent(CompanionProgress store, ResourceLocation myId) {
        // The peacemaker is stored per player, so an owner that is not a player has none.
        if (!(getOwner() instanceof Player owner)) return false;
        ResourceLocation mainId = store.getMainPeacemaker(owner.getUUID());
        if (mainId == null) return false;
        if (mainId.equals(myId)) return true;
        // This search also includes this companion, but that case already returned true above.
        for (CompanionEntity c : level().getEntitiesOfClass(CompanionEntity.class, getBoundingBox().inflate(32.0),
                e -> e.isRecruited() && sameParty(e))) {
            if (ResourceLocation.parse(c.getProfileId()).equals(mainId)) return true;
        }
        return false;
    }

    /** Allies that wronged this companion during the current fight; fed into the complaint. */
    private final Set<UUID> wrongedThisFight = new HashSet<>();
    /** Whether the party was fighting on the last check, so each fight is counted once. */
    private boolean wasInPartyFight;
    /** Game time of the last complaint this companion launched. */
    private long lastComplaintTick = Long.MIN_VALUE;

    /** Whether this companion has filed the aggro complaint. */
    public boolean hasComplained() {
        return entityData.get(COMPLAINED);
    }

    /** Records a wrong done to this companion by {@code ally} in the current fight. */
    public void recordWronged(CompanionEntity ally) {
        if (isVisionLocked() && ally != null) wrongedThisFight.add(ally.getUUID());
    }

    /**
     * Stage 0 to 1 when she flees near the owner. After each party fight, from her tenth on, she
     * may complain about the allies that wronged her, at most once per 7000 ticks.
     */
    private void updateAwakeningDiscord(ServerLevel server) {
        // This resets the fight tracking so that a fight in progress when she loses her player
        // owner or vision lock is never counted later.
        if (!isVisionLocked() || !(getOwner() instanceof Player owner)) { wasInPartyFight = false; wrongedThisFight.clear(); return; }

        // Stage 0 → 1: she flees while the owner is within 24 blocks.
        if (getMissionStage() == 0 && isFleeing() && owner.distanceToSqr(this) < 24 * 24.0) {
            advanceMissionStage(1);
            unlockTopic("furina_first_flight");
        }

        // A fight is counted once, when it ends.
        boolean fighting = CombatState.partyFighting(this, owner);
        // While the fight lasts, grievances pile up in the set. The counting below runs only on
        // the first call after fighting stops.
        if (fighting) { wasInPartyFight = true; return; }
        if (!wasInPartyFight) return;
        wasInPartyFight = false;

        // The count must reach 10 before a complaint is considered.
        int combats = CompanionProgress.get(server).incCombatsPresent(ResourceLocation.parse(getProfileId()));
        // The complaint time is stored only when the complaint actually fires, so a declined
        // complaint leaves the previous time in place.
        if (combats >= 10 && !wrongedThisFight.isEmpty()
                && server.getGameTime() - lastComplaintTick >= 7000L
                && AggroComplaint.fire(server, this, owner, wrongedThisFight)) {
            lastComplaintTick = server.getGameTime();
        }
        // Grievances only count within the fight they happened in.
        wrongedThisFight.clear();
    }

    /** Marks this companion as having complained, once. */
    public void markComplained() {
        // The synced flag follows the stored one and is set only the first time the store accepts
        // it. On the client nothing happens.
        if (level() instanceof ServerLevel server) {
            CompanionProgress progress = CompanionProgress.get(server);
            if (progress.setComplained(ResourceLocation.parse(getProfileId()))) {
                entityData.set(COMPLAINED, true);
            }
        }
    }

    // ---- Awakening mission ----------------------------------------------------------

    public int getMissionStage() {
        return entityData.get(MISSION_STAGE);
    }

    /** Advances the mission to {@code stage} if the stored progress accepts it. */
    public boolean advanceMissionStage(int stage) {
        // The synced stage is written only after the stored progress accepts the change, so
        // clients never see a stage the store rejected. On the client this always returns false.
        if (level() instanceof ServerLevel server) {
            if (CompanionProgress.get(server).advanceMissionStage(ResourceLocation.parse(getProfileId()), stage)) {
                entityData.set(MISSION_STAGE, stage);
                return true;
            }
        }
        return false;
    }

    /** DEV: force the mission to {@code stage} (can rewind) so it can be replayed/tested. */
    public void devSetMissionStage(int stage) {
        if (level() instanceof ServerLevel server) {
            CompanionProgress.get(server).forceMissionStage(ResourceLocation.parse(getProfileId()), stage);
            // The store receives the raw stage, but the synced value is clamped to at least 0.
            entityData.set(MISSION_STAGE, Math.max(0, stage));
        }
    }

    /**
     * Stage 1 → 2: near open water, with the owner close and no fight or foe about, she voices
     * her doubt to the owner.
     */
    private void updateAwakeningMission(ServerLevel server) {
        // Stage 2 can be reached only from stage 1, with the owner within 24 blocks, and with no
        // flight, party fight or foe within 16 blocks.
        if (!isVisionLocked() || getMissionStage() != 1) return;
        if (!(getOwner() instanceof Player owner) || owner.distanceToSqr(this) > 24 * 24.0
                || isFleeing() || CombatState.partyFighting(this, owner)
                || foeNearby()) return;
        if (nearOpenWater(server)) {
            advanceMissionStage(2);
            String murmur = "...Still nothing. Of course. Foolish of me, to keep asking.";
            speak(murmur);
            owner.displayClientMessage(
                    PartyBanterEngine.styledLine(ResourceLocation.parse(getProfileId()), murmur), false);
            unlockTopic("furina_still_water");
        }
    }

    private boolean foeNearby() {
        return !level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(16),
                e -> Threat.isFoeOf(this, e) && e.isAlive()).isEmpty();
    }

    private boolean nearOpenWater(ServerLevel server) {
        BlockPos here = blockPosition();
        // Rain counts as open water.
        if (server.isRainingAt(here)) return true;
        // This scans a 7×7×3 box of 147 positions, from one block below her to one block above.
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) for (int dy = -1; dy <= 1; dy++) {
            if (server.getFluidState(here.offset(dx, dy, dz)).is(FluidTags.WATER)) return true;
        }
        return false;
    }

    /**
     * Stage 2 → 3: fires once her affinity is at least CLOSE and she has a player owner.
     * Returns true if it fired.
     */
    public boolean tryAwakeningCatalyst() {
        if (!isVisionLocked() || getMissionStage() != 2
                || getAffinityPhase().ordinal() < AffinityPhase.CLOSE.ordinal()) return false;
        if (!(level() instanceof ServerLevel) || !(getOwner() instanceof Player owner)) return false;
        advanceMissionStage(3);
        String murmur = "I can't— I can't do anything. Why am I always so useless—";
        speak(murmur);
        owner.displayClientMessage(
                PartyBanterEngine.styledLine(ResourceLocation.parse(getProfileId()), murmur), false);
        unlockTopic("furina_curtain_call");
        return true;
    }

    /**
     * While she is present, every other recruited companion of the owner within 16 blocks gets a
     * short HAPPY moodlet, refreshed as long as she stays near.
     */
    private void updatePresenceBuff(ServerLevel server) {
        if (!isVisionLocked() || !(getOwner() instanceof Player owner)) return;
        for (CompanionEntity mate : server.getEntitiesOfClass(CompanionEntity.class, getBoundingBox().inflate(16.0),
                c -> c != this && c.isRecruited() && owner.equals(c.getOwner()))) {
            int weight = 3, seconds = 13;
            mate.addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.HAPPY, weight, seconds,
                    "Buoyed by " + CompanionNames.familiar(ResourceLocation.parse(getProfileId()))));
        }
    }

    // --- Hydro-sense warnings ---

    /** Active hydro-sense detection radius (0 = not sensing). */
    public int warnRadius() { return entityData.get(WARN_RADIUS); }

    private int hydroWarnCooldown = 0;

    /**
     * The {@code warn_hostiles} trait: while recruited and near the owner, she warns of foes the
     * owner can't see, with a line, a chime and particles over the foe. A radius below 16 only
     * senses outside the night.
     */
    private void updateHydroSense(ServerLevel server) {
        int tier = (int) traitValue("warn_hostiles");
        if (tier <= 0 || getStage() != RecruitStage.RECRUITED || !(getOwner() instanceof Player owner)
                || owner.level() != level() || distanceToSqr(owner) > 24.0 * 24.0) {
            if (warnRadius() != 0) entityData.set(WARN_RADIUS, 0);
            return;
        }
        boolean sensesAtNight = tier >= 16;
        // Day time is taken modulo one 24000-tick day. Night is [13000, 23000), so a day time of
        // 37000 gives 13000, which counts as night.
        long day = server.getDayTime() % 24000;
        boolean night = day >= 13000 && day < 23000;
        boolean sensing = sensesAtNight || !night;
        // This is written every sensing call, even when the value is unchanged. The radius is the
        // tier itself, or 0 at night for tiers below 16.
        entityData.set(WARN_RADIUS, sensing ? tier : 0);
        // The cooldown drops by 20 on each call, so the 160 set after a warning spans eight calls
        // before another warning.
        if (hydroWarnCooldown > 0) { hydroWarnCooldown -= 20; }
        if (!sensing || hydroWarnCooldown > 0) return;
        LivingEntity t = findUnseenThreat(server, owner, tier);
        if (t == null) return;
        hydroWarnCooldown = 160;
        boolean creeper = t instanceof Creeper;
        String line = creeper ? "A creeper — behind you! Careful!" : "Something's at your back — stay sharp.";
        speak(line);
        owner.displayClientMessage(PartyBanterEngine.styledLine(
                ResourceLocation.parse(getProfileId()), line), false);
        server.playSound(null, owner.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.5f, 1.5f);
        // Mark the foe with particles above it.
        var mark = t.getBoundingBox().getCenter();
        double topY = t.getBoundingBox().maxY + 0.4;
        server.sendParticles(ParticleTypes.END_ROD,
                mark.x, topY, mark.z, 10, 0.2, 0.2, 0.2, 0.01);
        server.sendParticles(ParticleTypes.BUBBLE_POP,
                mark.x, topY, mark.z, 8, 0.25, 0.25, 0.25, 0.02);
    }

    /** Nearest foe within {@code radius} of the owner that the owner doesn't see: either outside
     *  the owner's forward view or not in the owner's line of sight. */
    private LivingEntity findUnseenThreat(ServerLevel server, Player owner, int radius) {
        Vec3 look = owner.getViewVector(1.0F).normalize();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity foe : server.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(radius), e -> e.isAlive() && Threat.isFoeOf(this, e))) {
            double d = foe.distanceToSqr(owner);
            // The inflated box is a cube, so its corners reach past the radius. The
            // squared-distance test trims the search to a sphere.
            if (d > (double) radius * radius) continue;
            // The distance test runs before the cone and line-of-sight checks, so foes farther
            // than the current best never pay for a ray cast.
            if (d >= bestDist) continue;
            // Visible = roughly in front AND the player can see them. Anything else she warns.
            Vec3 to = foe.position().subtract(owner.position()).normalize();
            // A dot product above 0.35 means the foe lies within about 69.5 degrees of the owner's
            // view direction, a cone about 139 degrees wide.
            boolean inCone = look.dot(to) > 0.35;
            if (inCone && owner.hasLineOfSight(foe)) continue;
            best = foe;
            bestDist = d;
        }
        return best;
    }

    /**
     * Turns still water sources within 2 blocks around her into frosted ice, so she and others can
     * walk on it. The ice is scheduled to melt again after 60 to 120 ticks. Not while submerged.
     */
    private void walkOnWater(ServerLevel server) {
        if (isUnderWater()) return;
        final int R = 2;
        BlockState ice = Blocks.FROSTED_ICE.defaultBlockState();
        BlockPos base = blockPosition();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -R; dx <= R; dx++) for (int dz = -R; dz <= R; dz++) {
            // Keeping dx² + dz² within 4 limits the area to 13 columns, a 5×5 square without its
            // 12 outer corner cells.
            if (dx * dx + dz * dz > R * R) continue;
            // The scan runs top-down, and the break after freezing means only the highest
            // qualifying water source in each column turns to ice.
            for (int dy = 1; dy >= -1; dy--) {
                cursor.set(base.getX() + dx, base.getY() + dy, base.getZ() + dz);
                var state = server.getBlockState(cursor);
                // Only water sources with air above.
                if (state.getBlock() != Blocks.WATER
                        || !state.getFluidState().isSource()) continue;
                // Air above is required, so only surface water freezes and nothing gets sealed in.
                if (!server.getBlockState(cursor.above()).isAir()) continue;
                if (!ice.canSurvive(server, cursor)) continue;
                if (!server.isUnobstructed(ice, cursor, CollisionContext.empty())) continue;
                server.setBlockAndUpdate(cursor, ice);
                // The cursor is mutable and reused, so the scheduled tick gets its own copy of the
                // position. The melt delay is between 60 and 120 ticks inclusive.
                server.scheduleTick(cursor.immutable(), Blocks.FROSTED_ICE,
                        Mth.nextInt(server.getRandom(), 60, 120));
                break; // one block per column
            }
        }
    }

    private static boolean isAquaticFoe(Entity e) {
        return e instanceof Drowned || e instanceof Guardian;
    }

    /** The {@code calm_water_mobs} trait: nearby drowned and guardians targeting the owner or one of
     *  the owner's companions from more than 4 blocks away may drop their target. */
    private void calmAquaticFoes(ServerLevel server) {
        if (traitValue("calm_water_mobs") <= 0 || !(getOwner() instanceof Player owner)) return;
        for (Mob foe : server.getEntitiesOfClass(
                Mob.class, getBoundingBox().inflate(10),
                CompanionEntity::isAquaticFoeMob)) {
            var target = foe.getTarget();
            if (target == null) continue;
            boolean partyTarget = target == owner
                    || (target instanceof CompanionEntity f && owner.equals(f.getOwner()));
            if (!partyTarget) continue;
            // 16.0 is 4 blocks squared. Foes already within 4 blocks of their target keep it.
            if (foe.distanceToSqr(target) <= 16.0) continue;
            // Each qualifying foe has a 35% chance to drop its target on every call.
            if (getRandom().nextFloat() < 0.35f) foe.setTarget(null);
        }
    }

    private static boolean isAquaticFoeMob(Mob mob) {
        return mob.isAlive() && isAquaticFoe(mob);
    }

    /**
     * {@code water_breathing_aura} grants Water Breathing and Dolphin's Grace to allies in water;
     * {@code always_on_heal_aura} heals her, the owner and nearby party companions outside fights.
     */
    private void updateKokomiAuras(ServerLevel server) {
        boolean water = traitValue("water_breathing_aura") > 0.0;
        boolean healAura = traitValue("always_on_heal_aura") > 0.0;
        if ((!water && !healAura) || !(getOwner() instanceof Player owner)) return;
        // Heal pulse only on every 40th tick and never during a party fight.
        boolean doHeal = healAura && tickCount % 40 == 0 && !CombatState.partyFighting(this, owner);
        // The heal is at least 1, even when the healing power stat is lower. It is computed only
        // on a heal tick.
        float healAmt = doHeal ? (float) Math.max(1.0, computeStats().get(StatKey.HEALING_POWER)) : 0.0f;
        if (doHeal && getHealth() < getMaxHealth()) heal(healAmt);
        List<LivingEntity> allies = new ArrayList<>();
        // The owner counts only within 10 blocks. Companions are gathered from a box extending 10
        // blocks on each side.
        if (owner.isAlive() && owner.distanceToSqr(this) < 10.0 * 10.0) allies.add(owner);
        allies.addAll(server.getEntitiesOfClass(CompanionEntity.class, getBoundingBox().inflate(10.0),
                c -> c != this && c.isRecruited() && !c.isDowned() && owner.equals(c.getOwner())));
        boolean healed = false;
        for (LivingEntity ally : allies) {
            if (water && ally.isInWater()) {
                // The effects last 60 ticks, are ambient, and show an icon but no particles. Each
                // call renews them while the ally stays in water.
                ally.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 60, 0, true, false, true));
                ally.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 60, 0, true, false, true));
            }
            if (doHeal && ally.getHealth() < ally.getMaxHealth()) {
                ally.heal(healAmt);
                healed = true;
            }
        }
        if (doHeal && (healed || getHealth() < getMaxHealth())) {
            Vec3 center = getBoundingBox().getCenter();
            server.sendParticles(ParticleTypes.HEART, center.x, center.y + 0.5, center.z, 1, 0.4, 0.4, 0.4, 0.0);
        }
    }

    /**
     * Passive mood drift: adds short moodlets for the companion's temperament, being left alone,
     * eerie places, injury, a fine day with the party, and the strain of battle.
     */
    private void updateAmbientMood(ServerLevel server) {
        Temperament t = temperament();
        if (t.hasBaseline()) {
            addOrRefreshMoodlet(Moodlet.ofSeconds(t.baselineEmotion, t.baselineWeight, 13,
                    gender().possessiveCap() + " nature"));
        }
        LivingEntity owner = getOwner();
        boolean alone = owner == null || !owner.isAlive() || owner.level() != level()
                || distanceToSqr(owner) > 40.0 * 40.0;

        if (alone) {
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.BORED, 4, 13, "Left on " + gender().possessive + " own"));
        }
        // The Nether or near-darkness wears on them.
        boolean eerie = level().dimension() == Level.NETHER
                || level().getMaxLocalRawBrightness(blockPosition()) <= 3;
        if (eerie) {
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.TENSE, 4, 13, "An eerie place"));
        }
        // Being badly hurt and the fine-day moodlet exclude each other. The happy moodlet also
        // needs at least 95% health.
        if (getHealth() < getMaxHealth() * 0.3f) {
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.TENSE, 5, 13, "Badly hurt"));
        } else if (!alone && !eerie && getHealth() >= getMaxHealth() * 0.95f
                && level().isDay() && level().canSeeSky(blockPosition())) {
            // Together with the party, healthy, in the open by day.
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.HAPPY, 3, 13, "A fine day together"));
        }
        boolean fighting = CombatState.fightingFoe(this);
        if (fighting) {
            if (getLevel() < 10) {
                // Low-level companions are nervous in battle, less so as they level up.
                int nerve = Math.max(1, Math.round(5.0f * (10 - getLevel()) / 10.0f));
                addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.TENSE, nerve, 13, "Still new to battle"));
            }
            // Three or more live foes within 8 blocks.
            int foesNear = 0;
            for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(8.0), e -> Threat.isFoeOf(this, e))) {
                // Only living foes count, and counting stops at the third.
                if (e.isAlive() && ++foesNear >= 3) break;
            }
            if (foesNear >= 3) {
                addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.TENSE, 4, 13, "Badly outnumbered"));
            }
        }
    }

    /** No knockback during these states or while immune to crowd control. */
    @Override
    public void knockback(double strength, double x, double z) {
        // Any of these states, or crowd-control immunity below, cancels all knockback, because
        // super is never reached.
        if (isOniActive()
                || isUnyielding()
                || RaidenKit.isMusou(this) || RaidenKit.isTransforming(this)
                || RaidenKit.isPuppetUlt(this)
                || HarleyKit.mayhem(this)) return;
        if (isCcImmune()) return;
        super.knockback(strength, x, z);
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Effects are compared by their underlying value, so the check does not depend on the
        // holder instance.
        if (isCcImmune() && (effect.getEffect().value() == MobEffects.MOVEMENT_SLOWDOWN.value()
                || effect.getEffect().value() == MobEffects.LEVITATION.value())) return false;
        if (isUnyielding() && effect.getEffect().value() == MobEffects.MOVEMENT_SLOWDOWN.value()) return false;
        // This profile is immune to poison.
        if (effect.getEffect().value() == MobEffects.POISON.value()
                && "harley_quinn".equals(profile().id().getPath())) return false;
        return super.canBeAffected(effect);
    }
}
