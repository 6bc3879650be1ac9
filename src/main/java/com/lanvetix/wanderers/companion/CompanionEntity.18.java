package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.combat.ChillSystem;
import com.lanvetix.wanderers.companion.combat.ColumbinaCharged;
import com.lanvetix.wanderers.companion.combat.HarleyKit;
import com.lanvetix.wanderers.companion.combat.Shields;
import com.lanvetix.wanderers.companion.combat.UltimateEnergy;
import com.lanvetix.wanderers.companion.home.HomeChatter;
import com.lanvetix.wanderers.companion.mercenary.MercCamp;
import com.lanvetix.wanderers.companion.party.FormationTalk;
import com.lanvetix.wanderers.companion.social.Audience;
import com.lanvetix.wanderers.companion.social.CombatState;
import com.lanvetix.wanderers.companion.social.ManaPact;
import com.lanvetix.wanderers.companion.social.village.VillagerGrief;
import com.lanvetix.wanderers.companion.traversal.Evade;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CompanionEntity extends TamableAnimal implements GeoEntity {

    /** Weapon shown by Harley's kit; bit 16 marks Mayhem. */
    private static final EntityDataAccessor<Byte> KIT_WEAPON =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BYTE);
    /** Anim-clock value at which the dodge roll started. */
    private static final EntityDataAccessor<Integer> DODGE_ANIM_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Id of the enemy this dodge strikes through (-1 = none). */
    private static final EntityDataAccessor<Integer> DODGE_TARGET_ID =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** The ultimate-charge fraction, synced to clients; -1 on companions without the kit. */
    private static final EntityDataAccessor<Float> ULTIMATE_ENERGY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.FLOAT);
    /** Ticks until the skill can be used again (0 = ready). */
    private int skillCooldown = 0;
    /** Countdown (ticks) until the Bake Kurage spawns. -1 = idle. */
    private int pendingKurageSpawn = -1;
    /** Shard Storm phase tick (-1 = inactive). */
    private int shardStormTick = -1;
    /** Whether the Shard Storm is holding an aerial hover. */
    private boolean shardStormHovering = false;
    /** Countdown until the spirit beam is thrown. -1 = idle. */
    private int pendingSpiritBeam = -1;
    /** The per-kit ultimate-charge bar — see {@link UltimateEnergy}. */
    private final UltimateEnergy ultimateEnergy = new UltimateEnergy();
    /** Countdown until the ultimate burst fires. -1 = idle. */
    private int pendingUltimateBurst = -1;
    /** Ticks left on the active ultimate. 0 = none. */
    private int ultimateActiveTicks = 0;
    /** Ultimate intangibility ticks. */
    private int ultimateIntangibleTicks = 0;
    /** Ticks left on the multi-phase burst visual. */
    private int burstFxTicks = 0;
    /** Ticks left on the dodge cooldown. */
    private int dodgeCooldown = 0;
    /** I-frame ticks left after a dodge. */
    private int dodgeIframeTicks = 0;
    /** Ticks the companion's body stays turned toward the dodge direction. */
    private int dodgeFacingTicks = 0;
    private float dodgeFacingYaw = 0;
    /** Ticks the body stays snapped toward a melee target after a swing. */
    private int attackFacingTicks = 0;
    private float attackFacingYaw = 0;
    /** Everlasting-contract cooldown. */
    private int contractCooldown = 0;

    /** Ticks left in the ice shell (0 = none): held frozen, shatters when it ends. */
    private int contractShellTicks = 0;
    /** Countdown to the next idle ambient line. */
    private int ambientSoundCooldown = 200 + new java.util.Random().nextInt(400);
    /** Low-HP latch — announces once below 30% health, resets above half. */
    private boolean lowHpAnnounced;

    /** The form last shown on the client. */
    private String formShown = "";
    private boolean formPrimed;

    /** Ticks until the next single-body check. */
    private int bodyCheckCooldown = 1;
    /** True while this entity is a story apparition: it skips the single-body check and is
     *  discarded once DreamGate no longer holds it as live. */
    private boolean storyApparition;
    /** True while walking home; ticks tickGoHome instead of the home anchor. */
    private boolean travelingHome = false;

    private final com.lanvetix.wanderers.companion.senses.CompanionSenses senses
            = new com.lanvetix.wanderers.companion.senses.CompanionSenses(this);
    private final com.lanvetix.wanderers.companion.traversal.Traversal traversal
            = new com.lanvetix.wanderers.companion.traversal.Traversal(this);

    /** Ticks of attack recoil left; the body is pushed along the recoil direction. */
    private int attackRecoilTicks = 0;
    private double attackRecoilDirX;
    private double attackRecoilDirZ;

    /** Ticks left while downed (0 = conscious). */
    private int downedTicks = 0;
    /** The body's yaw, frozen while downed. */
    private float downedBodyYaw = 0;
    private boolean downedYawCaptured = false;
    private boolean flying = false;
    /** Post-downed rise ticks remaining. */
    private int getUpTicks;

    /** El Fura phase tick (-1 = idle). */
    private int elFuraTick = -1;

    /** Shattering Blow phase tick (-1 = idle). */
    private int shatterTick = -1;
    /** El Huma phase tick (-1 = idle). */
    private int elHumaTick = -1;
    /** The last conversation, for follow-up replies; cleared after two minutes. */
    private RecentConversation recentConversation;

    /** Tick at which the dodge strike resolves (-1 = none). */
    private int dodgeStrikeTick = -1;
    /** Ticks left on the dodge's forward drive (0 = idle). */
    private int dodgeDriveTicks = 0;
    /** Delay before the dodge drive fires. */
    private int dodgeDriveDelay = 0;
    /** Speed of the current dodge drive. */
    private double dodgeDriveSpeed = 0.5;
    /** Dodge direction, held for the whole drive. */
    private double dodgeDirX, dodgeDirZ;

    /** The nearby recruited companion this spirit is bound to, sharing the given owner and
     *  following; null if none. */
    @Nullable
    private CompanionEntity findBondPartner(@Nullable LivingEntity owner) {
        // Both an owner and a spiritOf profile are required, otherwise there is no partner.
        if (owner == null || profile().spiritOf() == null)
            return null;
        String bonded = profile().spiritOf().toString();
        // Partners are searched within 48 blocks. If several match, the first one returned is
        // used.
        return level().getEntitiesOfClass(CompanionEntity.class, getBoundingBox().inflate(48),
                        c -> c != this && c.isRecruited() && bonded.equals(c.getProfileId())
                                && owner.equals(c.getOwner())
                                && c.getCommandMode() == CommandMode.FOLLOW)
                .stream().findFirst().orElse(null);
    }
    /** The spirit's bond partner to anchor to, or null. */
    @Nullable
    public CompanionEntity findAnchorCompanion() {
        // Non-spirits always get null.
        return profile().isSpirit() ? findBondPartner(getOwner()) : null;
    }
    /** The spirit's bond partner for {@code player}, or null. */
    @Nullable
    public CompanionEntity findReunionPartner(net.minecraft.world.entity.player.Player player) {
        return profile().isSpirit() ? findBondPartner(player) : null;
    }

    /** Damped flight seek: eases velocity 0.3 of the way per tick toward a velocity aimed at
     *  {@code target} and capped at {@code maxSpeed}. */
    public void steerFlightToward(Vec3 target, double maxSpeed) {
        Vec3 to = target.subtract(position());
        double dist = to.length();
        // Below 1e-3 blocks the desired velocity is zero, which avoids dividing by a near-zero
        // distance. The desired speed is 0.35 of the distance, capped at maxSpeed. Example: 2
        // blocks away with maxSpeed 1 gives a speed of 0.7, and from rest the first tick adds
        // 0.21.
        Vec3 desired = dist < 1.0E-3 ? Vec3.ZERO
                : to.scale(Math.min(maxSpeed, dist * 0.35) / dist);
        Vec3 vel = getDeltaMovement();
        setDeltaMovement(vel.add(desired.subtract(vel).scale(0.3)));
        hasImpulse = true;
    }

    @Override
    public void tick() {
        super.tick();
        // RaidenKit ticks on the server before the other kit and combat updates.
        if (!level().isClientSide()) RaidenKit.tick(this);
        ensureSpiritFlight();
        tickFlightFeel();
        tickEyes();
        // On the client, the first observed form is recorded once, before any change is compared.
        if (level().isClientSide() && !formPrimed) { formPrimed = true; formShown = getForm(); }
        if (!level().isClientSide()) {
            tickExpression();
            if (level() instanceof net.minecraft.server.level.ServerLevel kitServer
                    && cartethyia() != null) {
                cartethyia().tick(kitServer);
                // CC immunity strips slowness and levitation and breaks any freeze.
                if (isCcImmune()) {
                    removeEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN);
                    removeEffect(net.minecraft.world.effect.MobEffects.LEVITATION);
                    ChillSystem.breakFreeze(this);
                }
            }
            tickEternalTides();
            ColumbinaCharged.tick(this);
            tickTideMeter();
            if (level() instanceof net.minecraft.server.level.ServerLevel sensesServer) {
                senses.tick(sensesServer);
                traversal.tick(sensesServer);
                // Harley's kit only: tick it, sync the shown weapon (+16 while in Mayhem)
                // and watch for projectiles to evade.
                if (HarleyKit.isHer(this)) {
                    HarleyKit.tick(this, sensesServer);
                    // The low bits carry the weapon shown, and 16 is OR'd in while Mayhem is on.
                    // The result must fit in a byte.
                    entityData.set(KIT_WEAPON, (byte) (HarleyKit.weaponShown(this)
                            | (HarleyKit.mayhem(this) ? 16 : 0)));
                    Evade.watchProjectiles(this);
                }
            }
            syncLookFocus();
            updateSwingSlow();
            updateMovementTraits();
            if (level() instanceof net.minecraft.server.level.ServerLevel eatServer) {
                tickConsuming(eatServer);
                tickOffer(eatServer);
                updateProp();
                tickFormHold();
                tickWaterWalk();
                updateWaterForm(eatServer);
                tickAuthority(eatServer);
                // The form policy is re-evaluated only once a second.
                if (tickCount % 20 == 0) updateFormPolicy();
            }
            updateCrouch();
            updateEnchant();
            if (level() instanceof net.minecraft.server.level.ServerLevel roseServer) {
                tickBubbleCast(roseServer);
                tickShieldThrow(roseServer);
                tickStagger(roseServer);
                tickHealingTears(roseServer);
                if (tickCount % 20 == 0) { updateBubble(roseServer); updateTearsDecision(roseServer); }
            }
            // Shield and held-weapon sync runs every 10 ticks.
            if (tickCount % 10 == 0) { syncCarriesShield(); syncHeldWeapon(); }
            if (getUpTicks > 0) getUpTicks--;
        }
        tickFlight();
        tickSwim();
        tickWingCatch();
        tickSpeech();
        com.lanvetix.wanderers.DevHooks.server.noteBody(this);
        if (level().isClientSide() && profile().isSpirit()) sampleClientFlySpeed();
        // Client: airborne pose; "v_" kit clips pin the body yaw to the head yaw.
        if (level().isClientSide()) { tickAirState(); if (getKitClip().startsWith("v_")) { yBodyRot = getYRot(); yBodyRotO = yRotO; } }
        // While downed the body holds the yaw it had when it went down.
        if (isDowned()) {
            // The yaw is captured only on the first downed tick. Leaving the downed state clears
            // the latch, so the next downing captures a fresh yaw.
            if (!downedYawCaptured) { downedYawCaptured = true; downedBodyYaw = yBodyRot; }
            yBodyRot = downedBodyYaw;
            yBodyRotO = downedBodyYaw;
            setYRot(downedBodyYaw);
            yRotO = downedBodyYaw;
        } else downedYawCaptured = false;
        if (level() instanceof net.minecraft.server.level.ServerLevel skillServer) {
            // A held-back companion never stays in the world.
            if (CompanionRegistry.isHeldBack(net.minecraft.resources.ResourceLocation.parse(getProfileId()))) {
                discard(); return;
            }
            // Euthymia figures skip the body check, the skill timers and the rest of this block.
            if (isEuthymiaFigure()) return;
            // Apparitions live only while DreamGate holds them; everyone else gets the
            // single-body check every 40 ticks.
            if (storyApparition) {
                if (!com.lanvetix.wanderers.world.DreamGate.isLiveApparition(getUUID())) { discard(); return; }
            } else if (--bodyCheckCooldown <= 0) {
                bodyCheckCooldown = 40;
                // A true result ends this tick with no further work.
                if (enforceSingleBody(skillServer)) return;
            }
            // While downed, only tickDowned runs, and tick() returns here. Everything below is
            // skipped for downed companions, including the once-a-second, home and regen blocks.
            if (downedTicks > 0) { tickDowned(skillServer); return; }
            if (isMeleeFighter()) {
                updateBerserk(skillServer);
                tickRise(skillServer);
                // Non-sword melee fighters stand still while attacking. Horizontal motion is
                // zeroed, and vertical motion is kept.
                if (isAttacking() && !fightsWithSword()) {
                    getNavigation().stop();
                    setDeltaMovement(0, getDeltaMovement().y, 0);
                }
                if (attackRecoilTicks > 0) {
                    attackRecoilTicks--;
                    // Recoil replaces the horizontal velocity with the stored direction at 0.35
                    // blocks per tick, each tick it lasts.
                    setDeltaMovement(attackRecoilDirX * 0.35, getDeltaMovement().y,
                            attackRecoilDirZ * 0.35);
                    hasImpulse = true;
                }
                // dodgeStrikeTick is an absolute tickCount, not a countdown. The strike resolves
                // only once, because the tick is reset before resolveDodgeStrike runs.
                if (dodgeStrikeTick >= 0 && tickCount >= dodgeStrikeTick) {
                    dodgeStrikeTick = -1;
                    resolveDodgeStrike();
                }
                // Clear the dodge target once the roll clip has run its 26 ticks.
                if (entityData.get(DODGE_TARGET_ID) >= 0
                        && animClock() - entityData.get(DODGE_ANIM_TICK) > 26)
                    entityData.set(DODGE_TARGET_ID, -1);
            }
            // Dodge drive: stand still through the delay, then launch and carry for 7 ticks.
            if (dodgeDriveDelay > 0) {
                getNavigation().stop();
                setDeltaMovement(0, getDeltaMovement().y, 0);
                // After the delay the launch adds the leap height once. The chosen speed is stored
                // so the next 7 carry ticks use the same speed. Those carry ticks keep the current
                // vertical velocity, so gravity takes over again.
                if (--dodgeDriveDelay == 0) {
                    double drive = dodgeDriveSpeed();
                    setDeltaMovement(dodgeDirX * drive, dodgeLeapHeight(), dodgeDirZ * drive);
                    hasImpulse = true; hurtMarked = true; dodgeDriveSpeed = drive;
                    dodgeDriveTicks = 7;
                }
            }
            if (dodgeDriveTicks > 0) {
                dodgeDriveTicks--;
                getNavigation().stop();
                setDeltaMovement(dodgeDirX * dodgeDriveSpeed, getDeltaMovement().y,
                        dodgeDirZ * dodgeDriveSpeed);
                hasImpulse = true;
            }
            tickPendingVoice();
            // Idle ambient line — only when awake, not resting, casting or fighting,
            // and not already voicing one.
            if (--ambientSoundCooldown <= 0) {
                // The cooldown is reset before the gates are checked. A line that gets suppressed
                // waits for the next window of 300–799 ticks rather than retrying each tick.
                ambientSoundCooldown = 300 + getRandom().nextInt(500);
                boolean fighting = CombatState.fightingFoe(this)
                        || (getOwner() instanceof net.minecraft.server.level.ServerPlayer o
                            && CombatState.partyFighting(this, o));
                if (isAlive() && !isSleeping() && !isSpiritResting() && !isCasting()
                        && !fighting && !CompanionSounds.hasVoice(this, "ambient"))
                    CompanionSounds.play(this, "ambient");
            }
            // This is a hysteresis latch. The line is announced below 30% health and re-armed only
            // above 50%, so hovering near 30% does not repeat it.
            float hpFraction = getHealth() / getMaxHealth();
            if (!lowHpAnnounced && isAlive() && hpFraction < 0.3f) {
                lowHpAnnounced = true;
                if (!isSleeping() && !isSpiritResting()) CompanionSounds.speak(this, "low_hp");
            } else if (lowHpAnnounced && hpFraction > 0.5f) lowHpAnnounced = false;
            // Anchored spirits run their skill cooldown faster: an extra tick every
            // cdExtraInterval ticks (at least every other tick).
            double anchorCd = (skillCooldown <= 0 && ultimateEnergy.isFull())
                    ? 0 : anchoredSpiritCooldownFraction();
            int cdExtraInterval = anchorCd > 0
                    ? Math.max(2, (int) Math.round(1.0 / anchorCd)) : 0;
            if (skillCooldown > 0) {
                skillCooldown--;
                // The skillCooldown > 0 check keeps the extra decrement from pushing the cooldown
                // below zero.
                if (cdExtraInterval > 0 && skillCooldown > 0 && tickCount % cdExtraInterval == 0) skillCooldown--;
            }
            // A pending countdown set to n fires on the (n+1)th server tick after it is set: 0
            // fires on the next tick. A value of -1 stays idle.
            if (pendingKurageSpawn >= 0 && --pendingKurageSpawn < 0) spawnBakeKurage(skillServer);
            if (pendingSpiritBeam >= 0 && --pendingSpiritBeam < 0) throwSpiritBeam(skillServer);
            if (elFuraTick >= 0) tickElFura(skillServer);
            if (elHumaTick >= 0) tickElHuma(skillServer);
            if (shatterTick >= 0) tickShatteringBlow(skillServer);
            tickIntercept();
            tickClairvoyance();
            // Once the storm is over, a leftover hover (or no-gravity with nothing holding it
            // up) ends: gravity returns and the held shards are discarded.
            if (shardStormTick >= 0) tickShardStorm(skillServer);
            else if (shardStormHovering || (!profile().isSpirit() && !flying && isNoGravity()
                    && !(cartethyia() != null && cartethyia().isAirborne()))) {
                shardStormHovering = false; setNoGravity(false); discardHeldShards();
            }
            ultimateEnergy.tick(this, skillServer, hasUltimateKit());
            // Anchored spirits also gain ultimate charge on the same faster cadence.
            if (cdExtraInterval > 0 && tickCount % cdExtraInterval == 0) ultimateEnergy.gain(0.1f);
            // The synced bar value is refreshed every 5 ticks. -1 tells clients that this
            // companion has no ultimate kit.
            if (tickCount % 5 == 0)
                entityData.set(ULTIMATE_ENERGY, hasUltimateKit() ? ultimateEnergy.fraction() : -1f);
            if (pendingUltimateBurst >= 0 && --pendingUltimateBurst < 0) {
                if (hasAbility("trilune_blessing")) moonlitMelancholyOpen(skillServer);
                else if (hasAbility("frozen_world")) frozenWorldBurst(skillServer);
                else ultimateBurst(skillServer);
            }
            // The 30-tick burst visual, stepped by elapsed phase.
            if (burstFxTicks > 0) {
                // The phase runs from 0 (burstFxTicks = 30) to 29 (burstFxTicks = 1), out of 30.
                UltimateVfx.burstStep(skillServer, this, 30 - burstFxTicks, 30);
                burstFxTicks--;
            }
            if (ultimateIntangibleTicks > 0) ultimateIntangibleTicks--;
            // Everlasting contract: every 5s a spirit shields its guard target.
            if (isSpirit() && tickCount % 100 == 0
                    && traitValue("everlasting_contract") > 0) {
                var ward = spiritGuardTarget();
                if (ward != null && ward.isAlive()) {
                    // The shield lasts 120 ticks, longer than the 100-tick grant interval.
                    Shields.grant(ward, 4.0f, 120);
                    net.minecraft.world.phys.Vec3 wc = ward.getBoundingBox().getCenter();
                    skillServer.sendParticles(net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
                            wc.x, wc.y, wc.z, 24, 0.5, 0.7, 0.5, 0.02);
                    skillServer.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                            wc.x, wc.y, wc.z, 8, 0.45, 0.6, 0.45, 0.01);
                }
            }
            // Dodge timers.
            if (dodgeCooldown > 0) dodgeCooldown--;
            if (dodgeIframeTicks > 0) dodgeIframeTicks--;
            if (dodgeFacingTicks > 0) {                     // hold the body on the dodge heading
                dodgeFacingTicks--;
                if (!isFlying()) faceYaw(dodgeFacingYaw);
            }
            // This counter only runs down while not flying, unlike the dodge facing counter above,
            // which counts down regardless.
            if (attackFacingTicks > 0 && !isFlying()) {        // keep facing the swing
                attackFacingTicks--;
                faceYaw(attackFacingYaw);
            }
            if (contractCooldown > 0) contractCooldown--;
            // Ice shell: no rising, frozen in place, ignored by nearby mobs; shatters when it ends.
            if (contractShellTicks > 0) {
                contractShellTicks--;
                // Min(0, y) lets the companion keep falling but never rise. The freeze counter is
                // held 200 ticks past the threshold so it stays frozen all shell long. Every Mob
                // within 24 blocks targeting it is cleared on each tick.
                setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
                hurtMarked = true;
                setTicksFrozen(getTicksRequiredToFreeze() + 200);
                getNavigation().stop();
                for (net.minecraft.world.entity.Mob m : skillServer.getEntitiesOfClass(
                        net.minecraft.world.entity.Mob.class, getBoundingBox().inflate(24)))
                    if (m.getTarget() == this) m.setTarget(null);
                // The shatter happens on the same tick the counter reaches zero, so it runs
                // exactly once per shell.
                if (contractShellTicks == 0) shatterIce(skillServer);
            }
            // Ice walk: while standing idle on slippery blocks, horizontal drift is halved.
            if (traitValue("ice_walk") > 0 && onGround() && getNavigation().isDone()) {
                var below = blockPosition().below();
                // Vanilla default friction is 0.6, so only slipperier blocks such as ice qualify.
                // The drift is halved again on every tick.
                if (level().getBlockState(below).getBlock().getFriction() > 0.6f)
                    setDeltaMovement(getDeltaMovement().x * 0.5, getDeltaMovement().y,
                            getDeltaMovement().z * 0.5);
            }
            // Active ultimate: garment aura, plus water walking where the trait allows it.
            if (ultimateActiveTicks > 0) {
                UltimateVfx.garmentAura(skillServer, this, ultimateActiveTicks);
                if (traitValue("walk_on_water_during_ult") > 0) walkOnWater(skillServer);
                ultimateActiveTicks--;
            }
            tickMoonlitMelancholy(skillServer);
            tickOniForm(skillServer);
            if (tickCount % 20 == 0) updatePactBond();
        }
        // Once a second: storage state, moodlets, follow-ups, combat voice and offers.
        if (level() instanceof ServerLevel server && tickCount % 20 == 0) {
            ResourceLocation id = ResourceLocation.parse(getProfileId());
            // A downloaded profile that is not enabled is removed, and the rest of this tick is
            // skipped.
            if (CompanionStorage.isDownloaded(id) && !CompanionStorage.isEnabled(id)) {
                discard(); return;
            }
            CompanionProgress store = CompanionProgress.get(server);
            boolean expired = store.tickMoodlets(id, 20);
            if (expired || !store.moodlets(id).isEmpty()) syncMood(store, id);
            // 2400 ticks is two minutes of game time.
            if (recentConversation != null && server.getGameTime() - recentConversation.time > 2400L)
                clearFollowup();
            updateCombatVoice();
            CompanionOffers.consider(this, server);
            updateMorningstarOwnership(server);
            updateWeaponDrawn(server);
            if (getStage() == RecruitStage.RECRUITED) updateAwakeningDiscord(server);
            updateHydroSense(server);
            if (getStage() == RecruitStage.RECRUITED) {
                calmAquaticFoes(server);
                updateKokomiAuras(server);
            }
        }
        // Every 5s: stranding check, and the last-seen place of a recruit.
        if (level() instanceof ServerLevel seenServer && (tickCount % 100 == 0 && !isRemoved())) {
            updateStrandedFromLeader(seenServer);
            // The stranding check may remove the entity. Returning here keeps a removed companion
            // from writing a last-seen place.
            if (isRemoved()) return;
            if (isRecruited())
                CompanionProgress.get(seenServer).setLastSeen(ResourceLocation.parse(getProfileId()),
                        blockPosition(), seenServer.dimension().location().toString());
        }
        // Every 5s for recruits: mood, story, relationships and party talk.
        if (level() instanceof ServerLevel moodServer
                && (tickCount % 100 == 0 && !isRemoved() && getStage() == RecruitStage.RECRUITED)) {
            updateAmbientMood(moodServer);
            updateStoryTopics(moodServer);
            updateRelationships(moodServer);
            updatePresenceBuff(moodServer);
            updateAwakeningMission(moodServer);
            ManaPact.checkBroken(moodServer, this);
            updateTattle(moodServer);
            FormationTalk.maybeTalk(moodServer, this);
            VillagerGrief.checkForLosses(this, getOwner() instanceof Player owner ? Audience.party(owner) : null);
            tryPartyChatter(moodServer);
        }
        // Home: walk home while traveling, otherwise check the home anchor every 5s.
        if (level() instanceof ServerLevel homeServer) {
            // While travelingHome is set, the 100-tick home anchor and home-life checks do not
            // run.
            if (travelingHome) tickGoHome(homeServer);
            else if (tickCount % 100 == 0) {
                updateHomeAnchor(homeServer);
                if (!isRemoved()) {
                    updateHomeLife(homeServer);
                    updateTattle(homeServer);
                }
            }
        }
        // Regen runs once a second on the server, after every other update in this tick.
        if (!level().isClientSide && !isRemoved() && tickCount % 20 == 0) tickPassiveRegen();
    }

    /** Tick of the last blood toll; regen pauses for 3s after it. */
    private int bloodTollTick = Integer.MIN_VALUE / 2;
    private static final int REGEN_AFTER_ATTACK = 300;  // 15s since last hit by an attacker
    private long lastOwnerStrikeTick = Long.MIN_VALUE / 2;
    private static final int REGEN_AFTER_ANY_DAMAGE = 100;  // 5s since last damage
    private int lastDamageTick = Integer.MIN_VALUE / 2;   // so regen isn't blocked early on
    private int lastAttackedTick = Integer.MIN_VALUE / 2; // last hit from an attacking entity
    private static final int OWNER_STRIKE_GRACE = 200;
    /** Game time before which the follow teleport is suppressed. */
    private long noFollowTeleportUntil = Long.MIN_VALUE / 2;

    private static final double SEEN_RANGE = 20;
    /**
     * 6000 ticks is five minutes.
     */
    private static final long ABSENCE_FLOOR = 6000; // ~5 minutes
    /**
     * 600 ticks is thirty seconds.
     */
    private static final int HOMECOMING_WINDOW = 600; // 30 seconds
    private long absenceTicks;
    private int absenceBlocks;
    private long homecomingUntil;

    private static final int BUBBLE_MIN_TICKS = 100;   // 5s
    private static final int BUBBLE_MAX_TICKS = 260;   // 13s
    private static final float BUBBLE_TICKS_PER_CHAR = 2.4f;
    private static final int BUBBLE_BASE_TICKS = 40;
    private int speechTicks;

    /** Keeps the follow teleport from pulling this companion for {@code ticks}. */
    public void suppressFollowTeleport(int ticks) {
        // This is an absolute game-time deadline, so it counts down across ticks without being
        // decremented.
        noFollowTeleportUntil = level().getGameTime() + ticks;
    }

    public boolean followTeleportSuppressed() {
        return level().getGameTime() < noFollowTeleportUntil;
    }

    /** Records when the companion last took any damage, and when it was last hit by an
     *  entity, so passive regen waits for a lull. */
    @Override
    protected void actuallyHurt(DamageSource source, float amount) {
        super.actuallyHurt(source, amount);
        if (!level().isClientSide) {
            // This is server-side only. Any damage stamps lastDamageTick, and only damage with a
            // causing entity also stamps lastAttackedTick.
            lastDamageTick = tickCount;
            if (source.getEntity() != null) lastAttackedTick = tickCount;
        }
    }
    /** Ticks since this companion last took any damage. */
    public int ticksSinceDamage() { return tickCount - lastDamageTick; }

    /** Slow out-of-combat self-regen, run server-side once a second: waits 15s after a hit
     *  from an attacker, 5s after any damage and 3s after a blood toll. */
    private void tickPassiveRegen() {
        // Regen is skipped when dead, downed, rising or already at full health.
        if (!isAlive() || isDowned() || isRising() || getHealth() >= getMaxHealth()) return;
        if (CombatState.fighting(this)) return;                                  // never while in a fight
        if (tickCount - lastAttackedTick < REGEN_AFTER_ATTACK) return;           // hasn't been attacked recently
        if (tickCount - lastDamageTick < REGEN_AFTER_ANY_DAMAGE) return;         // hasn't been damaged recently
        if (tickCount - bloodTollTick < 60) return;                              // ~3s after a blood toll
        // ~1.25% max HP per second (full heal in ~80s), with a small floor for low max HP.
        heal(Math.max(0.25f, getMaxHealth() * 0.0125f));
    }

    /** Life at home for an unrecruited companion with a home base that is awake: visits,
     *  grief, homecoming, mood, relationships and chatter. Otherwise it stands up unless
     *  it is at a mercenary camp. */
    private void updateHomeLife(ServerLevel server) {
        // A homeBaseId of 0 counts as no home base. Sleeping or recruited companions skip home
        // life.
        if (!isRecruited() && getHomeBaseId() != 0 && !isSleeping()) {
            maybeVisit(server);
            VillagerGrief.checkForLosses(this, Audience.household(server, blockPosition(), getHomeBaseId()));
            updateHomecoming(server);
            updateHomeMood(server);
            updateHomeRelationships(server);
            HomeChatter.tryHomeChatter(server, this);
            return;
        }
        // Outside a mercenary camp, a companion without active home life is made to stand up.
        if (!MercCamp.atCamp(this)) setSitting(false);
    }
}
