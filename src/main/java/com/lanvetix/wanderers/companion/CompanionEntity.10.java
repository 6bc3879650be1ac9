package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.companion.combat.EternalTides;
import com.lanvetix.wanderers.companion.party.PartyFormation;
import com.lanvetix.wanderers.companion.social.BanterTopic;
import com.lanvetix.wanderers.companion.social.CombatBarks;
import com.lanvetix.wanderers.companion.social.CombatRole;
import com.lanvetix.wanderers.companion.social.CombatState;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.registry.ModItems;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class CompanionEntity extends TamableAnimal implements GeoEntity {

    private static final EntityDataAccessor<Boolean> ETERNAL_TIDES_SINGING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> ETERNAL_TIDES_STACKS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> EYE_PHASE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WING_PHASE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private int skillCooldown = 0;
    private final SimpleContainer inventory = new SimpleContainer(19);

    // Moonbeam's hit marks within Columbina's basic attack, shifted by the impact lag.
    private static final int[] MOONBEAM_MARKS = {7, 15, 41};
    /**
     * Static, so one lag value is shared by every companion instance; all of them shift their
     * moonbeam hits by the same amount.
     */
    private static int moonbeamImpactLag = 0;

    private boolean flying = false;

    /** Frames of the basic-attack animation on which hits land, per form. */
    public int[] basicAttackHitFrames() {
        String p = profile().id().getPath();
        if ("columbina".equals(p)) {
            // Moonbeam: each mark delayed by the measured impact lag.
            int[] f = new int[MOONBEAM_MARKS.length];
            // Every mark moves by the same lag: with a lag of 2 the hits land on frames 9, 17 and
            // 43.
            for (int i = 0; i < f.length; i++) f[i] = MOONBEAM_MARKS[i] + moonbeamImpactLag;
            return f;
        }
        if ("emilia".equals(p)) return new int[] { 6, 11, 18 };
        if ("puck".equals(p)) {
            // One hit per shard, 6 frames apart starting at frame 5.
            int n = puckShardCount();
            int[] f = new int[n];
            // Three shards give hits on frames 5, 11 and 17.
            for (int i = 0; i < n; i++) f[i] = 5 + i * 6;
            return f;
        }
        if ("ram".equals(p)) return new int[] { 20 };
        if ("rem".equals(p)) return new int[] { 10, 18, 30 };
        if (RaidenKit.isHer(this)) return RaidenKit.hitFrames(this);
        if (cartethyia() != null) return cartethyia().hitFrames();
        if (fightsWithSword()) return new int[] { nextSwingIsAlt() ? 5 : 4 };
        return new int[] { 5, 18, 40 };
    }
    /** Puck's shard count per basic attack: two plus the ability's extra shards. */
    private int puckShardCount() {
        // The cast to int truncates, so an extra shard count of 1.7 adds one shard.
        return 2 + (int) abilityParam("basic_attack", "shard_count");
    }
    /** Basic-attack hold in ticks, per form. */
    public int basicAttackComboTicks() {
        String p = profile().id().getPath();
        if ("columbina".equals(p)) return 69;
        if ("emilia".equals(p)) return 29;
        // This matches the hit frames: three shards put the last hit on frame 17, so the hold
        // lasts 5 + 12 + 6 = 23 ticks.
        if ("puck".equals(p)) return 5 + (puckShardCount() - 1) * 6 + 6; // through the last extra spawn + settle
        if ("ram".equals(p)) return 32;
        if ("rem".equals(p)) return 40;
        if (RaidenKit.isHer(this)) return RaidenKit.comboTicks(this);
        if (cartethyia() != null) return cartethyia().comboTicks();
        if (fightsWithSword()) return nextSwingIsAlt() ? 14 : 15;
        return 67;
    }
    /** Ticks until the next basic attack may start, per form. */
    public int basicAttackCadenceTicks() {
        String p = profile().id().getPath();
        if ("columbina".equals(p)) return 90;
        if ("emilia".equals(p)) return hasAnchoredSpirit() ? 62 : 72;
        if ("puck".equals(p)) { // cadence_reduction is given in seconds
            // Seconds are turned into ticks at 20 per second and truncated: 1.5 s cuts 30 ticks,
            // giving 90.
            int cut = (int) (abilityParam("basic_attack", "cadence_reduction") * 20.0);
            // The cadence never drops below 40 ticks, however large the reduction.
            return Math.max(40, 120 - cut);
        }
        if ("ram".equals(p)) return isOniActive() ? 55 : 110;
        // Without berserk the cadence is 50 ticks; a 0.3 bonus gives 35. The bonus is capped at
        // 0.6, so the cadence never falls below 20.
        if ("rem".equals(p)) return (int) Math.round(50.0 * (1.0 - berserkAttackSpeed())); // berserk speeds her up
        if (RaidenKit.isHer(this)) return RaidenKit.cadenceTicks(this);
        if (cartethyia() != null) return cartethyia().cadenceTicks();
        if (fightsWithSword()) return swordCadenceTicks();
        return 82;
    }

    // Recoil after an attack: remaining ticks and horizontal direction.
    private int attackRecoilTicks = 0;
    private double attackRecoilDirX;
    private double attackRecoilDirZ;

    private boolean wasBerserk;
    private boolean wasBraced;
    private int interceptCooldown;
    private static final int RISE_TICKS = 34;
    private static final int FIGHT_OVER_TICKS = 200;
    private boolean risenThisFight;
    private int riseTicks;
    private int peaceTicks;
    private static final int DOWN_BLEED_TICKS = 600;
    private static final int DOWN_LAST_CALL = 200;
    private static final double RESCUE_RANGE = 4.0;
    private static final int RESCUE_CHANNEL_TICKS = 50;
    private static final float RESCUE_HEALTH_FRACTION = 0.3F;
    private static final int REVIVE_BOND = 12;

    public boolean isMeleeFighter() {
        // Spirits never count as melee fighters, whatever their role.
        if (isSpirit()) return false;
        CombatRole role = classification().role();
        return role == CombatRole.BRUISER || role == CombatRole.TANK || role == CombatRole.DUELIST
                || role == CombatRole.PALADIN || role == CombatRole.ASSASSIN;
    }

    public boolean hasMorningstar() {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(ModItems.RZ_REMWEAPON.get())) return true;
        }
        return false;
    }

    /** Rem only fights in melee while she carries her morningstar. */
    public boolean isArmedForMelee() {
        // Forms other than Rem are always armed for melee.
        return !"rem".equals(profile().id().getPath()) || hasMorningstar();
    }

    public boolean isBerserk() {
        // Berserk requires a positive berserk trait and a living entity.
        if (!(traitValue("berserk") <= 0.0) && isAlive()) {
            double threshold = berserkThreshold();
            // With the default threshold of 0.35 and 20 max health, berserk starts at 7 health or
            // less.
            return getHealth() <= getMaxHealth() * threshold;
        }
        return false;
    }

    public boolean isUnyielding() {
        return traitValue("unyielding") > 0.0 && isBerserk();
    }

    /** Health fraction at or below which berserk kicks in (0.35 when unset). */
    public double berserkThreshold() {
        double t = abilityParam("berserk", "threshold");
        // A zero or negative threshold counts as unset.
        return t > 0.0 ? t : 0.35;
    }

    public double berserkCrit() { return isBerserk() ? abilityParam("berserk", "crit_rate") : 0.0; }

    public double berserkArmor() { return isBerserk() ? abilityParam("berserk", "armor") : 0.0; }

    /** Berserk attack-speed bonus, capped at 0.6. */
    public double berserkAttackSpeed() {
        return isBerserk() ? Math.min(0.6, abilityParam("berserk", "attack_speed")) : 0.0;
    }

    public boolean isRising() { return riseTicks > 0; }

    /** Struck down instead of dying: held at minimal health while rising back up. */
    private void fall(DamageSource source) {
        // This allows only one fall per fight. The flag clears in tickRise after a stretch of
        // peace.
        risenThisFight = true;
        riseTicks = RISE_TICKS;
        // Health is held just above zero so the entity stays alive through the rise.
        setHealth(0.1F);
        getNavigation().stop();
        // Horizontal motion is cleared but vertical motion is kept, so a fall in the air still
        // reaches the ground.
        setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        setTarget(null);
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.DAMAGE_INDICATOR, getX(), getY(0.9), getZ(), 25, 0.4, 0.3, 0.4, 0.1);
            sl.playSound(null, blockPosition(), SoundEvents.PLAYER_BIG_FALL, SoundSource.HOSTILE, 1.0F, 0.7F);
        }
        addMoodlet(Moodlet.ofMinutes(Emotion.ANGRY, 8, 3, "Struck down"));
    }

    private void tickRise(ServerLevel sl) {
        if (riseTicks > 0) {
            getNavigation().stop();
            // Particles spawn every fourth tick, which gives 8 bursts over the 34-tick rise.
            if (riseTicks % 4 == 0) {
                sl.sendParticles(ParticleTypes.CRIMSON_SPORE, getX(), getY(0.4), getZ(), 6, 0.35, 0.1, 0.35, 0.01);
            }
            // On the last rise tick health is restored to a third of max.
            if (--riseTicks == 0) {
                setHealth(getMaxHealth() * 0.33F);
                sl.sendParticles(ParticleTypes.CRIMSON_SPORE, getX(), getY(1.0), getZ(), 60, 0.5, 0.9, 0.5, 0.08);
                sl.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.9F, 0.8F);
                CombatBarks.bark(this, BanterTopic.COMBAT_LOW_HEALTH, 1.0F, null);
            }
            // Returning here keeps the peace counter from advancing during a rise.
            return;
        }
        if (!risenThisFight) return;
        // The rise is available again once the fight has been over long enough.
        boolean fighting = CombatState.fightingFoe(this) || getTarget() != null;
        // Any tick of fighting resets the count, so 200 unbroken calm ticks (10 s) are needed.
        peaceTicks = fighting ? 0 : peaceTicks + 1;
        if (peaceTicks >= FIGHT_OVER_TICKS) {
            risenThisFight = false;
            peaceTicks = 0;
        }
    }

    public void tickIntercept() {
        if (interceptCooldown > 0) interceptCooldown--;
    }

    public boolean canIntercept() {
        return traitValue("intercept") > 0.0 && interceptCooldown <= 0 && isAlive() && !isSleeping() && !isCasting();
    }

    public double interceptRange() {
        double r = abilityParam("intercept", "range");
        return r > 0.0 ? r : 6.0;
    }

    /** Leaps to the player and takes the hit in their place. */
    public void intercept(Player who, float amount) {
        if (level() instanceof ServerLevel sl) {
            // The cooldown is given in seconds and has a floor of 5 s, which is 100 ticks.
            interceptCooldown = (int) (Math.max(5.0, abilityParam("intercept", "cooldown_seconds")) * 20.0);
            Vec3 toward = who.position().subtract(position());
            // The teleport happens only when the player is more than one block away. The check
            // uses squared length.
            if (toward.lengthSqr() > 1.0) teleportTo(who.getX(), who.getY(), who.getZ());
            hurt(damageSources().generic(), amount);
            sl.sendParticles(ParticleTypes.CRIT, getX(), getY(1.0), getZ(), 25, 0.4, 0.5, 0.4, 0.2);
            sl.playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.9F, 0.8F);
            CombatBarks.bark(this, BanterTopic.COMBAT_OWNER_DANGER, 1.0F, null);
        }
    }

    private int downedTicks = 0;
    private float downedBodyYaw = 0.0F;
    private boolean downedYawCaptured = false;
    private int rescueTicks = -1;
    private UUID rescuerUUID = null;
    private static final float FALL_THAT_HURTS = 3.0F;
    private static final double FALL_PROBE = 24.0;
    private static final float WING_CATCH_FALL = 0.6F;
    private static final int WING_ARRIVE_TICKS = 10;
    private static final int WING_LIFT_AT = 18;
    private static final int WING_LIFT_TICKS = 12;
    private static final double WING_LIFT_SPEED = 0.25;
    private static final double WING_GLIDE_SPEED = -0.1;
    private static final int WING_GLIDE_MAX = 600;
    private static final int DODGE_WING_TICKS = 34;
    private static final int DODGE_WING_CUT = 29;
    private static final int DODGE_CLIP_TICKS = 55;
    private int wingCatchTicks = -1;
    private boolean wingsCarried = false;

    public double wingBeatSpeed() { return wingBeat; }

    // Eased flight values for the animation: wing-beat rate, turn rate and speed.
    private double wingBeat = 1.0;
    private float turnRate = 0.0F;
    private double flightSpeed = 0.0;
    private static final double SPEED_EASE = 0.15;
    private static final double WING_BEAT_EASE = 0.12;
    private static final float TURN_EASE = 0.2F;

    public double flightSpeed() { return flightSpeed; }

    public float flightTurnRate() { return turnRate; }

    private void tickFlightFeel() {
        double climb = getY() - yo;
        double dx = getX() - xo;
        double dz = getZ() - zo;
        double moved = Math.sqrt(dx * dx + dz * dz + climb * climb);
        // Each tick closes 15% of the gap to the measured speed.
        flightSpeed += (moved - flightSpeed) * SPEED_EASE;
        // Beat faster while climbing, slower while descending.
        double want = climb > 0.0 ? Math.min(2.4, 1.0 + climb * 7.0) : Math.max(0.38, 1.0 + climb * 4.0);
        if (!isFlying()) want = 1.0;
        wingBeat += (want - wingBeat) * WING_BEAT_EASE;
        // The difference wraps into -180..180, so crossing the ±180 seam does not spike the turn
        // rate.
        float turn = Mth.degreesDifference(yRotO, getYRot());
        turnRate += (turn - turnRate) * TURN_EASE;
    }

    private int eternalTidesTicks = 0;
    private boolean eternalTidesCrescendo = false;
    private int eternalTidesCollapse = -1;
    private static final int COLLAPSE_TICKS = 30;
    private int ultimateWings = 0;
    private int skillWings = 0;
    public static final int SKILL_WINGS_TICKS = 30;

    public void openSkillWings() {
        // Skill wings never open over ultimate wings or during flight.
        if (ultimateWings <= 0 && !flying) skillWings = SKILL_WINGS_TICKS;
    }

    private int ultimateWingTick = 0;
    private int eternalTidesCastHold = 0;
    private int eternalTidesWave = -1;
    private static final int ETERNAL_TIDES_CAST_HOLD = 34;
    private static final int TIDE_DECAY = 40;

    public int getEternalTidesStacks() { return entityData.get(ETERNAL_TIDES_STACKS); }

    public boolean isEternalTidesActive() { return eternalTidesTicks > 0; }

    public boolean isSinging() { return entityData.get(ETERNAL_TIDES_SINGING); }

    /** Adds stacks, capped at 40. */
    public void addEternalTidesStacks(int amount) {
        entityData.set(ETERNAL_TIDES_STACKS, Math.min(40, getEternalTidesStacks() + amount));
    }

    public boolean isEternalTidesReady() {
        return hasAbility("nocturne") && skillCooldown <= 0 && eternalTidesTicks <= 0 && !isCasting();
    }

    public void castEternalTides() {
        if (level() instanceof ServerLevel sl && isEternalTidesReady()) {
            playActionAnim("skill");
            // The cast hold applies only when the song starts in flight.
            eternalTidesCastHold = flying ? ETERNAL_TIDES_CAST_HOLD : 0;
            // The song lasts 300 ticks (15 s).
            eternalTidesTicks = 300;
            entityData.set(ETERNAL_TIDES_SINGING, true);
            eternalTidesCrescendo = false;
            skillCooldown = EternalTides.cooldownFor(this);
            EternalTides.open(this, sl);
        }
    }

    private int tideIdle = 0;

    /** Out of the song and out of combat, stacks drain one every TIDE_DECAY ticks. */
    private void tickTideMeter() {
        if (!(level() instanceof ServerLevel)) return;
        int stacks = getEternalTidesStacks();
        if (stacks > 0 && !isEternalTidesActive() && !CombatState.fightingFoe(this)) {
            // One stack drains per 40 idle ticks, so a full 40 stacks take 1600 ticks to empty.
            if (++tideIdle >= TIDE_DECAY) {
                tideIdle = 0;
                entityData.set(ETERNAL_TIDES_STACKS, stacks - 1);
            }
            return;
        }
        // Activity resets the idle count, so draining restarts from zero afterwards.
        tideIdle = 0;
    }

    private void endEternalTides(ServerLevel sl) {
        // When no song is running this does nothing, so EternalTides.close runs at most once per
        // song.
        if (eternalTidesTicks <= 0) return;
        eternalTidesTicks = 0;
        entityData.set(ETERNAL_TIDES_SINGING, false);
        eternalTidesCollapse = -1;
        eternalTidesWave = -1;
        eternalTidesCastHold = 0;
        EternalTides.close(this, sl);
    }

    private void tickEternalTides() {
        // While downed the song is frozen: its timers do not count down.
        if (eternalTidesTicks > 0 && !isDowned() && level() instanceof ServerLevel sl) {
            // Shimmer twice as often during the crescendo.
            if (eternalTidesCrescendo ? eternalTidesTicks % 8 == 0 : eternalTidesTicks % 16 == 0) {
                EternalTides.shimmer(this, sl, true);
            }
            // A value of -1 means no collapse is pending. The collapse fires on the tick the
            // counter drops below zero, 31 ticks after it is set, and clears the stacks.
            if (eternalTidesCollapse >= 0 && --eternalTidesCollapse < 0) {
                EternalTides.burst(this, sl);
                EternalTides.interfere(this, sl);
                entityData.set(ETERNAL_TIDES_STACKS, 0);
            }
            // This is the song's seventh tick, since the first tick sees 300.
            if (eternalTidesTicks == 294) EternalTides.blow(this, sl);
            // A note plays at 280, 240 and so on down to 40, seven in all. Each note starts a wave
            // run.
            if (eternalTidesTicks % 40 == 0 && eternalTidesTicks != 300) {
                EternalTides.note(this, sl);
                eternalTidesWave = 0;
            }
            if (eternalTidesWave >= 0) {
                EternalTides.waves(this, sl, eternalTidesWave);
                // A wave run covers steps 0 to 7, which is shorter than the 40-tick note spacing,
                // so runs never overlap.
                if (++eternalTidesWave >= 8) eternalTidesWave = -1;
            }
            // Full stacks start the crescendo and schedule the collapse.
            if (!eternalTidesCrescendo && eternalTidesCollapse < 0 && getEternalTidesStacks() >= 40) {
                eternalTidesCrescendo = true;
                eternalTidesCollapse = COLLAPSE_TICKS;
            }
            // Natural end of the song. It mirrors endEternalTides for the synced flag and the
            // collapse.
            if (--eternalTidesTicks <= 0) {
                entityData.set(ETERNAL_TIDES_SINGING, false);
                eternalTidesCollapse = -1;
                EternalTides.close(this, sl);
            }
        }
    }

    // Eye phase: 0 veiled, 1 unveiling, 2 open, 3 veiling.
    public int getEyePhase() { return entityData.get(EYE_PHASE); }

    public boolean isUnveiled() {
        int phase = getEyePhase();
        // A client-side hook can show the eyes open from the very start of unveiling. By default
        // it never does.
        if (phase == 1 && level().isClientSide() && UNVEIL_AT_ONCE.test(this)) return true;
        // Out of the 20-tick transition, the mask lifts 6 ticks into unveiling and returns 10
        // ticks into veiling.
        return phase == 2 || phase == 1 && eyeTicks >= MASK_LIFTS_AT || phase == 3 && eyeTicks < MASK_RETURNS_AT;
    }

    public static Predicate<CompanionEntity> UNVEIL_AT_ONCE = e -> false;
    private static final int EYE_TRANSITION = 20;
    private static final int MASK_LIFTS_AT = 6;
    private static final int MASK_RETURNS_AT = 10;
    private int eyeTicks = 0;
    private int eyesOpenFor = 0;
    private int blinkIn = 0;
    public static final int WINGS_STOW_TICKS = 32;
    private static final int WINGS_FLYIN_TICKS = 42;

    /** Opens the eyes (if veiled or veiling) and keeps them open for at least {@code ticks}. */
    public void revealEyes(int ticks) {
        // If the eyes are already unveiling or open, only the duration is extended. Interrupting a
        // veil restarts the unveil from tick 0.
        if (getEyePhase() == 0 || getEyePhase() == 3) {
            entityData.set(EYE_PHASE, 1);
            eyeTicks = 0;
        }
        // A shorter request never cuts an existing open time.
        eyesOpenFor = Math.max(eyesOpenFor, ticks);
    }

    public void veilEyes() {
        if (getEyePhase() == 2 || getEyePhase() == 1) {
            entityData.set(EYE_PHASE, 3);
            eyeTicks = 0;
            eyesOpenFor = 0;
        }
    }

    private void tickEyes() {
        // Phases advance only on the server; clients see them through the synced value.
        if (level().isClientSide()) return;
        eyeTicks++;
        switch (getEyePhase()) {
            case 1:
                if (eyeTicks >= EYE_TRANSITION) {
                    entityData.set(EYE_PHASE, 2);
                    eyeTicks = 0;
                    // A blink comes every 60 to 139 ticks.
                    blinkIn = 60 + getRandom().nextInt(80);
                }
                break;
            case 2:
                // Open time is counted only in phase 2. If nothing is left, the eyes start veiling
                // on the first open tick.
                if (--eyesOpenFor <= 0) {
                    entityData.set(EYE_PHASE, 3);
                    eyeTicks = 0;
                    break;
                }
                if (--blinkIn <= 0) {
                    blinkIn = 60 + getRandom().nextInt(80);
                    playFaceAnim("expression_eyesopened_blink");
                }
                break;
            case 3:
                if (eyeTicks >= EYE_TRANSITION) {
                    entityData.set(EYE_PHASE, 0);
                    eyeTicks = 0;
                }
                break;
            default:
                break;
        }
    }

    public void playFaceAnim(String action) {
        // Triggered on the server only, so the animation is started once rather than from both
        // sides.
        if (!level().isClientSide()) triggerAnim("face", action);
    }

    public int getWingPhase() { return entityData.get(WING_PHASE); }

    public boolean isGliding() {
        int phase = getWingPhase();
        // Phases 2 and 3 count as gliding. Phase 0 means no wings.
        return phase == 2 || phase == 3;
    }

    public boolean hasWingsOut() { return getWingPhase() != 0; }

    private void setWingPhase(int phase) { entityData.set(WING_PHASE, phase); }

    private int wingsLeaveIn = -1;
    private static final double SWIM_ACCEL = 0.022;
    private static final double SWIM_SPEED = 0.16;
    private static final double SWIM_CATCHUP_AT = 10.0;
    private static final double SWIM_CATCHUP = 1.5;
    private static final int SWIM_AIR_FLOOR = 60;
    private static final double DIVE_NEAR = 2.5;
    private static final double DIVE_RANGE = 24.0;
    private static final double SWIM_NEAR = 3.5;
    private static final float SWIM_TURN = 7.0F;
    private static final double SWIM_EASE = 3.0;

    /** Where to swim: toward (or away from, when kiting) the dive target, else to the owner's travel slot. */
    private Vec3 swimTarget() {
        LivingEntity foe = diveTarget();
        // An owner returned as dive target falls through to the travel-slot logic below.
        if (foe != null && foe != getOwner()) {
            double keep = combatKiteRange();
            // Inside the kite range the swim point is 2 blocks directly away from the foe.
            if (keep > 0.0 && distanceToSqr(foe) < keep * keep) {
                return position().add(position().subtract(foe.position()).normalize().scale(2.0));
            }
            // The swim point is 40% up the foe's height.
            return foe.position().add(0.0, foe.getBbHeight() * 0.4, 0.0);
        }
        LivingEntity owner = getOwner();
        // Following applies only while off the ground or while the owner is underwater.
        if (owner != null && owner.isAlive() && isFollowingOwner() && (!onGround() || owner.isUnderWater())) {
            double distance = distanceToSqr(owner);
            // These are squared distances: between 3.5 and 24 blocks.
            if (distance > 12.25 && distance < 576.0) {
                Vec3 slot = PartyFormation.travelSlot(this, owner);
                // The height is half the owner's height underwater, otherwise one fifth.
                return new Vec3(slot.x, owner.getY(owner.isUnderWater() ? 0.5 : 0.2), slot.z);
            }
        }
        return null;
    }

    public boolean wantsToDive() {
        if (!isInWater() || isDowned() || isSleeping() || isPassenger() || isSpirit() || walksOnWater()) return false;
        // Diving stops below 60 air so the companion can surface.
        if (getAirSupply() < SWIM_AIR_FLOOR) return false;
        return diveTarget() != null;
    }

    private LivingEntity diveTarget() {
        LivingEntity target = getTarget();
        // A target counts only while it is in water and within 24 blocks.
        if (target != null && target.isAlive() && target.isInWater() && distanceToSqr(target) < 576.0) return target;
        LivingEntity owner = getOwner();
        if (owner != null && owner.isAlive() && isFollowingOwner() && owner.isUnderWater()) {
            double distance = distanceToSqr(owner);
            // These are squared distances, between 2.5 and 24 blocks. Outside that band the result
            // is null rather than falling through.
            return distance > 6.25 && distance < 576.0 ? owner : null;
        }
        return null;
    }
}
