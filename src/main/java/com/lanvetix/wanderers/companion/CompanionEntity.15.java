package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.companion.combat.CompanionDamage;
import com.lanvetix.wanderers.companion.combat.Element;
import com.lanvetix.wanderers.companion.combat.ElementSystem;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.companion.combat.UltimateEnergy;
import com.lanvetix.wanderers.companion.social.CombatBarks;
import com.lanvetix.wanderers.companion.stat.StatBlock;
import com.lanvetix.wanderers.companion.stat.StatKey;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CompanionEntity extends TamableAnimal implements GeoEntity {

    /** Synced flag: 1 while the Oni Form exhaustion lasts, 0 otherwise. */
    private static final EntityDataAccessor<Integer> ONI_SPENT =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Shared skill cooldown (ticks). */
    private int skillCooldown = 0;
    /** Ticks until a queued Spirit Beam fires, or -1 if none pending. */
    private int pendingSpiritBeam = -1;
    /** Ultimate gauge; spent on an ultimate. */
    private final UltimateEnergy ultimateEnergy = new UltimateEnergy();
    /** Ticks remaining of the current ultimate's incorporeal window (server-side). */
    private int ultimateIntangibleTicks = 0;

    // ===== SERVER: El Fura — the Sealed sphere ("gather -> sealed -> burst") =====
    /** Ticks since El Fura was cast; -1 idle. Phases: [0..5] gather, (5..14) the Sealed (the sphere pulses),
     *  14 the burst, ends after 23. */
    private int elFuraTick = -1;
    /** The point the sphere gathers on: the cast-time centre of the caster's target. */
    private Vec3 elFuraCentre = null;
    /** Tick until which the Trance Focus bonus applies to the next burst; -1 none. */
    private int elFuraFocusUntil = -1;

    // ===== SERVER: Oni Form =====
    /** The phases of the Oni Form. */
    public enum OniPhase {
        /** Dormant. */
        NONE,
        /** Start of the windup. */
        RISING,
        /** Second part of the windup. */
        MANIFEST,
        /** The form is live and drains the pact partner. */
        ACTIVE,
        /** Start of the ending. */
        RECEDING,
        /** Last part of the ending; exhaustion follows. */
        FADING;

        /** Ordinal -> phase, treating anything out of range as dormant. */
        static OniPhase byOrdinal(int i) {
            OniPhase[] v = values();
            // Any ordinal outside the enum, negative ones included, reads as NONE rather than
            // throwing.
            return (i >= 0 && i < v.length) ? v[i] : NONE;
        }
    }
    /** Ticks into the current windup or ending; -1 while idle. */
    private int oniTick = -1;
    /** Remaining manifested ticks while ACTIVE. */
    private int oniActiveTicks = 0;
    /** Ticks remaining in the spent/exhausted state. */
    private int oniSpentTicks = 0;
    /** Ticks toward the next pact-partner drain while ACTIVE. */
    private int oniDrainTick = 0;

    /** Moonlit Melancholy ticks left; 0 when inactive. */
    private int melancholyTicks = 0;
    /** Tick of the last Blood Toll drained from this companion. Starts far in the past so that a tickCount of 0
     *  does not read as a toll taken on the first tick. */
    private int bloodTollTick = Integer.MIN_VALUE / 2;

    public boolean isOniReady() { return hasAbility("oni_form")
            && ultimateEnergy.ready() && oniSpentTicks <= 0 && getOniPhase() == OniPhase.NONE
            && !isCasting() && pactPartnerNear() != null; }
    /** Manifested time (ticks): a base plus the ability's bonus. */
    private int oniDuration() { return 300 + (int) abilityParam("oni_form", "duration_ticks"); }

    /** Starts the Oni Form windup and spends the ultimate gauge. */
    public void castOniForm() {
        // Runs only on the server. On the client, or when not ready, nothing is spent and no phase
        // changes.
        if (!(level() instanceof ServerLevel) || !isOniReady()) return;
        playActionAnim("ultimate");
        oniTick = 0; // -> windup
        ultimateEnergy.spend(1200);
        setOniPhase(OniPhase.RISING);
        CombatBarks.ultimate(this);
    }

    /** Ends the manifested form and starts the ending phases. */
    private void endOniForm(ServerLevel server) {
        // A companion partner's relation with this one grows.
        if (pactPartnerNear() instanceof CompanionEntity pp) {
            // Only a partner that is itself a companion gains relation (+2). Other partners just
            // end the form.
            CompanionProgress.get(server).addRelation(
                    ResourceLocation.parse(getProfileId()), ResourceLocation.parse(pp.getProfileId()), 2);
        }
        playActionAnim("oni_out");
        oniTick = 0; // -> the receding beat
        oniActiveTicks = 0;
        setOniPhase(OniPhase.RECEDING);
    }

    /** Exhaustion after the form ends: a spent window shortened by the ability's relief (capped at 75%),
     *  worn as mana-burn moodlets for the same time. */
    private void beginOniExhaustion() {
        double relief = Math.min(0.75, abilityParam("oni_form", "exhaustion_reduction"));
        // Example: a relief of 0 gives 600 ticks (30 s), 0.5 gives 300 ticks, and the 0.75 cap
        // gives a floor of 150 ticks.
        oniSpentTicks = (int) (600 * (1.0 - relief));
        entityData.set(ONI_SPENT, 1);
        // Integer division truncates, so 150 ticks wear as 7-second moodlets.
        int seconds = oniSpentTicks / 20;
        addMoodlet(Moodlet.ofSeconds(Emotion.SAD, 4, seconds, "Mana-burned"));
        addMoodlet(Moodlet.ofSeconds(Emotion.TENSE, 3, seconds, "Mana-burned"));
    }

    /** Drains one toll of health from the pact partner. Returns false when the partner would drop below 4 HP. */
    private boolean drainPartner(LivingEntity partner) {
        double relief = Math.min(0.75, abilityParam("oni_form", "drain_reduction"));
        // Toll example: a relief of 0 gives 2.0 HP, 0.5 gives 1.0 HP, and the 0.75 cap gives at
        // least 0.5 HP.
        float toll = (float) (2 * (1.0 - relief));
        // The check runs before any health is taken, so a refused toll leaves the partner
        // untouched. For example, a partner at 5.5 HP facing a toll of 2.0 would land on 3.5,
        // below 4, so nothing is drained and the form ends.
        if (partner.getHealth() - toll < 4f) return false;
        partner.setHealth(partner.getHealth() - toll);
        if (partner instanceof CompanionEntity pc) {
            // A companion partner feels the drain and records when the toll was taken.
            pc.addMoodlet(Moodlet.ofSeconds(Emotion.TENSE, 3, 60, "She's drawing on me"));
            // The partner's own tickCount is stored, not this companion's, so the record is
            // measured on the partner's clock.
            pc.bloodTollTick = pc.tickCount;
        }
        return true;
    }

    /** One tick of the Oni Form. Phases: windup (RISING, then MANIFEST from tick 15) -> ACTIVE -> ending
     *  (RECEDING, then FADING from tick 30) -> spent state. Server-side. */
    private void tickOniForm(ServerLevel server) {
        // The spent state decays on its own clock, independent of the phases.
        if (oniSpentTicks > 0 && --oniSpentTicks == 0) {
            entityData.set(ONI_SPENT, 0);
        }
        switch (getOniPhase()) {
            case RISING, MANIFEST -> { // windup
                // The phase check keeps MANIFEST from being set again on every tick from 15
                // through 58.
                if (++oniTick >= 15 && getOniPhase() == OniPhase.RISING) setOniPhase(OniPhase.MANIFEST);
                // The windup runs ticks 1 to 59 of oniTick: RISING until 14, then MANIFEST.
                if (oniTick >= 59) {   // windup done -> open the manifested window
                    oniTick = -1;
                    oniActiveTicks = oniDuration();
                    oniDrainTick = 0;
                    setOniPhase(OniPhase.ACTIVE);
                }
            }
            case ACTIVE -> { // manifested — the form is live and on the clock
                LivingEntity partner = pactPartnerNear();
                // Losing the partner ends the form at once. The return skips the duration
                // countdown, because endOniForm has already moved the phase on.
                if (partner == null) { endOniForm(server); return; }
                // The first drain comes on the 40th ACTIVE tick. With the base 300-tick duration,
                // drains land at ticks 40, 80, and so on up to 280, which makes 7 tolls.
                if (++oniDrainTick >= 40) { // drain every 2 seconds
                    oniDrainTick = 0;
                    if (!drainPartner(partner)) { endOniForm(server); return; } // partner too weak: end early
                }
                // endOniForm resets oniTick to 0, and the ending phases count up from there.
                if (--oniActiveTicks <= 0) endOniForm(server);
            }
            case RECEDING, FADING -> { // ending
                // The ending runs RECEDING until tick 29, then FADING, and finishes on tick 40.
                if (++oniTick >= 30 && getOniPhase() == OniPhase.RECEDING) setOniPhase(OniPhase.FADING);
                if (oniTick >= 40) {   // ending done -> dormant again, spent clock begins
                    oniTick = -1;
                    setOniPhase(OniPhase.NONE);
                    beginOniExhaustion();
                }
            }
            default -> { }
        }
    }

    // ===== Pact bond: movement speed for a nearby pact partner =====
    private static final ResourceLocation PACT_BOND_ID =
            ResourceLocation.fromNamespaceAndPath("wanderers", "pact_bond");
    private static final double PACT_BOND_SPEED = 0.03;
    private LivingEntity bondedPartner;
    private double bondedRanks;
    private static final int SHATTER_SLAM_AT = 25;
    private static final int SHATTER_END = 40;
    private static final int SHATTER_COOLDOWN = 700;
    private static final double SHATTER_BASE_MULT = 2.6;

    /** While the pact partner is near, its movement speed gets a transient ADD_MULTIPLIED_BASE bonus scaled by
     *  the pact_bond rank. Re-applied only when the partner or rank changes. */
    private void updatePactBond() {
        // Without a pact the rank is 0, so the partner resolves to null and the bonus is cleared.
        double ranks = hasPact() ? traitValue("pact_bond") : 0;
        LivingEntity partner = ranks > 0 ? pactPartnerNear() : null;
        // An unchanged partner and rank leave the modifier in place. Clearing before re-adding
        // keeps at most one modifier under PACT_BOND_ID.
        if (partner == bondedPartner && ranks == bondedRanks) return;
        clearPactBond();
        if (partner != null) {
            AttributeInstance a = partner.getAttribute(Attributes.MOVEMENT_SPEED);
            if (a != null) {
                // The bonus is 0.03 per rank of base speed. Rank 2, for example, gives +6%.
                a.addTransientModifier(new AttributeModifier(
                        PACT_BOND_ID, PACT_BOND_SPEED * ranks,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
                // These are recorded only when the modifier was actually added. If the partner has
                // no speed attribute, the fields stay empty and the next update tries again.
                bondedPartner = partner;
                bondedRanks = ranks;
            }
        }
    }
    /** Drops the pact speed bonus from the current bonded partner. */
    private void clearPactBond() {
        if (bondedPartner != null) {
            AttributeInstance a = bondedPartner.getAttribute(Attributes.MOVEMENT_SPEED);
            if (a != null) a.removeModifier(PACT_BOND_ID);
            bondedPartner = null;
            bondedRanks = 0;
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Cleared before removal so the partner does not keep the speed bonus after this entity is
        // gone.
        clearPactBond();
        // End an active Moonlit Melancholy before the entity goes.
        if (melancholyTicks > 0 && level() instanceof ServerLevel sl) moonlitMelancholyEnd(sl);
        // A discarded body clears the stored body UUID, but only if this entity is still the recorded body.
        if (reason == Entity.RemovalReason.DISCARDED && level() instanceof ServerLevel server
                && getProfileId() != null && !getProfileId().isEmpty()) {
            ResourceLocation myId = ResourceLocation.parse(getProfileId());
            CompanionProgress store = CompanionProgress.get(server);
            // Only a body whose UUID matches the stored one clears the record. A newer body
            // recorded under the same profile keeps its entry.
            if (getUUID().equals(store.bodyUUID(myId))) store.setBodyUUID(myId, null);
        }
        super.remove(reason);
    }

    /** Action-point bonus from the pact and the Oni Form. */
    private double pactApBonus() {
        if (isOniActive()) return 0.6;
        if (isOniSpent()) return -0.3;   // mana-burned
        if (pactPartnerNear() == null) return 0;
        // Oni states take precedence over the pact bonus. Outside them, a nearby partner gives 0.1
        // plus 0.05 per rank, so rank 2 gives 0.2.
        return 0.1 + 0.05 * traitValue("pact_bond");
    }

    /** Sets the glow bit of the target's shared flags byte directly (data only, no effects) and returns the
     *  previous glow bit so the caller can restore it. */
    public static boolean setClientGlow(Entity target, boolean glowing) {
        byte flags = target.getEntityData().get(Entity.DATA_SHARED_FLAGS_ID);
        boolean was = (flags & 0x40) != 0;
        // The flags are written only when the glow bit actually changes. All other bits of the
        // byte are preserved.
        if (was != glowing)
            target.getEntityData().set(Entity.DATA_SHARED_FLAGS_ID, (byte) (glowing ? (flags | 0x40) : (flags & ~0x40)));
        return was;
    }

    // ===== SERVER: Shattering Blow — a windup, then a slam around her =====
    /** Ticks since the Shattering Blow was cast; -1 idle. */
    private int shatterTick = -1;
    private static final int EL_HUMA_ERUPT_AT = 32;
    private static final int EL_HUMA_END = 45;
    private static final int EL_HUMA_COOLDOWN = 220;
    private static final int EL_HUMA_BASE_SPEARS = 1;
    private static final double EL_HUMA_BASE_RADIUS = 1.8;
    private static final double EL_HUMA_BASE_MULT = 0.8;
    private static final double EL_HUMA_CAST_RANGE = 12.0;
    private static final double EL_HUMA_MIN_RANGE = 5.5;

    public boolean isShatteringBlowReady() {
        return hasAbility("shattering_blow") && hasMorningstar() && ultimateEnergy.ready() && shatterTick < 0
                && !isCasting();
    }
    public boolean isCastingShatteringBlow() { return shatterTick >= 0; }

    public void castShatteringBlow(LivingEntity target) {
        if (level() instanceof ServerLevel && isShatteringBlowReady() && target != null) {
            playActionAnim("ultimate");
            shatterTick = 0;
            // The incorporeal window is 40 ticks, matching SHATTER_END.
            ultimateIntangibleTicks = 40;
            ultimateEnergy.spend(700);
            CombatBarks.ultimate(this);
            CompanionSounds.play(this, "ultimate");
        }
    }

    /** One tick of the Shattering Blow: she stands still facing her target until the slam tick, then lands it. */
    private void tickShatteringBlow(ServerLevel server) {
        // For ticks 0 to 24 she holds still and faces the target. The slam lands on tick 25, and
        // she is idle again once the counter passes 40.
        if (shatterTick < SHATTER_SLAM_AT) {
            getNavigation().stop();
            setDeltaMovement(0, getDeltaMovement().y, 0);
            LivingEntity target = getTarget();
            if (target != null && target.isAlive()) getLookControl().setLookAt(target, 30f, 30f);
            server.sendParticles(ParticleTypes.CRIT, getX(), getY(0.2), getZ(), 2, 0.2, 0.05, 0.2, 0.02);
        } else if (shatterTick == SHATTER_SLAM_AT) {
            shatteringBlowLand(server);
        }
        if (++shatterTick > SHATTER_END) shatterTick = -1;
    }

    /** The slam: damages every foe within the radius, knocks it back and, unless it is CC-immune, up. */
    private void shatteringBlowLand(ServerLevel server) {
        double radius = 3.0 + abilityParam("shattering_blow", "radius");
        var stats = computeStats();
        // Example: with damage_mult 0.5, the multiplier is 2.6 × 1.5 = 3.9 times scaled attack
        // damage.
        double base = stats.get(StatKey.ATTACK_DAMAGE) * identityScalingPower(stats) * SHATTER_BASE_MULT
                * (1.0 + abilityParam("shattering_blow", "damage_mult"));
        boolean crit = stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        if (crit) base *= 1.0 + stats.get(StatKey.CRIT_DMG);
        setDeltaMovement(0, getDeltaMovement().y, 0);
        Vec3 at = position();
        ShatterVfx.slam(server, at, radius, blockUnderfoot());
        for (LivingEntity foe : server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius),
                e -> e.isAlive() && e != this && Threat.isFoeOf(this, e))) {
            // The inflated box is a cube, and this trims hits to a sphere around her feet
            // position.
            if (foe.position().distanceToSqr(at) > radius * radius) continue;
            foe.hurt(damageSources().mobAttack(this), (float) base);
            Vec3 away = foe.position().subtract(at);
            // A foe standing exactly on her position has no direction to be pushed in, so it takes
            // damage but no knockback.
            if (away.lengthSqr() > 1.0e-6) {
                // knockback pushes opposite to the vector it is given, so passing the negated
                // offset sends the foe away from her.
                foe.knockback(1.4, -away.x, -away.z);
                if (!ccImmune(foe)) foe.setDeltaMovement(foe.getDeltaMovement().add(0, 0.55, 0));
                // Marks the velocity change so it is sent to clients.
                foe.hurtMarked = true;
            }
        }
    }

    private BlockState blockUnderfoot() { return level().getBlockState(blockPosition().below()); }

    // ===== SERVER: El Huma — ice spears erupting at the target =====
    /** Ticks since El Huma was cast; -1 idle. */
    private int elHumaTick = -1;
    /** The point the spears erupt from: the cast-time centre of the caster's target. */
    private Vec3 elHumaCentre = null;

    public boolean isElHumaReady() { return hasAbility("el_huma") && skillCooldown <= 0 && elHumaTick < 0 && !isCasting(); }
    public boolean isCastingElHuma() { return elHumaTick >= 0; }
    /** Maximum cast range. */
    public double elHumaRange() { return EL_HUMA_CAST_RANGE; }
    /** Minimum cast range. */
    public double elHumaMinRange() { return EL_HUMA_MIN_RANGE; }

    public void castElHuma(LivingEntity target) {
        if (level() instanceof ServerLevel && isElHumaReady() && target != null) {
            playActionAnim("skill");
            elHumaTick = 0;
            elHumaCentre = target.getBoundingBox().getCenter();
            double faster = abilityParam("el_huma", "cast_speed");
            // Cast speed shortens the cooldown by at most half, with a floor of 20 ticks. Example:
            // 0.5 or more gives 110 ticks.
            skillCooldown = (int) Math.max(20, EL_HUMA_COOLDOWN * (1.0 - Math.min(0.5, faster)));
            CompanionSounds.play(this, "skill");
        }
    }

    /** One tick of El Huma: the gather effect until the eruption tick, then the eruption; idle again after the end. */
    private void tickElHuma(ServerLevel server) {
        Vec3 c = elHumaCentre;
        // With no stored centre, the cast is dropped instead of erupting at an unknown point.
        if (c == null) { elHumaTick = -1; return; }
        getNavigation().stop();
        double radius = EL_HUMA_BASE_RADIUS + abilityParam("el_huma", "radius");
        if (elHumaTick < EL_HUMA_ERUPT_AT) ElHumaVfx.gather(server, c, elHumaTick, EL_HUMA_ERUPT_AT, radius);
        else if (elHumaTick == EL_HUMA_ERUPT_AT) elHumaErupt(server, c, radius);
        // The centre is cleared along with the counter once tick 45 has passed.
        if (++elHumaTick > EL_HUMA_END) { elHumaTick = -1; elHumaCentre = null; }
    }

    /** The eruption: cryo damage to every foe within the radius, then a freeze (with the freeze trait) or a chill. */
    private void elHumaErupt(ServerLevel server, Vec3 c, double radius) {
        int spears = EL_HUMA_BASE_SPEARS + (int) abilityParam("el_huma", "spears");
        ElHumaVfx.erupt(server, c, radius, spears);
        var stats = computeStats();
        double base = stats.get(StatKey.ATTACK_DAMAGE) * identityScalingPower(stats) * EL_HUMA_BASE_MULT;
        boolean crit = stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        if (crit) base *= 1.0 + stats.get(StatKey.CRIT_DMG);
        double chillSeconds = abilityParam("el_huma", "chill_seconds");
        // Freeze needs the trait, and it replaces the chill rather than stacking with it.
        double freezeSeconds = traitValue("freeze") > 0 ? abilityParam("el_huma", "freeze_seconds") : 0;
        for (LivingEntity foe : server.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(radius),
                e -> e.isAlive() && Threat.isFoeOf(this, e))) {
            if (foe.getBoundingBox().getCenter().distanceToSqr(c) > radius * radius) continue;
            foe.hurt(CompanionDamage.magic(level(), this, this), (float) base);
            ElementSystem.applyElement(this, foe, Element.CRYO, (float) base);
            if (freezeSeconds > 0) {
                // Seconds become ticks at 20 per second. For example, 1.5 s becomes 30 ticks.
                int ticks = (int) (freezeSeconds * 20);
                foe.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 250, false, false));
                foe.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 4, false, false));
                markChilled(foe, ticks);
            } else if (chillSeconds > 0) {
                int ticks = (int) (chillSeconds * 20);
                foe.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 1, false, true));
                markChilled(foe, ticks);
            }
        }
    }

    /** Chilled foes by UUID -> game time the chill ends. */
    private final Map<UUID, Long> chilled = new HashMap<>();
    private static final int ULTIMATE_COOLDOWN = 700;
    private static final int ULTIMATE_BURST_DELAY = 25;
    private static final int ULTIMATE_ANIM_TICKS = 43;
    private static final int ULTIMATE_BASE_DURATION = 260;
    static final double ULTIMATE_BURST_RADIUS = 5.0;
    private static final int FROZEN_WORLD_COOLDOWN = 1000;
    private static final int FROZEN_WORLD_BURST_DELAY = 20;
    private static final int FROZEN_WORLD_ANIM_TICKS = 30;
    private static final double FROZEN_WORLD_BASE_RADIUS = 5.0;
    private static final int FROZEN_WORLD_BASE_ICY_TICKS = 60;

    private void markChilled(LivingEntity foe, int ticks) {
        // A new chill overwrites the stored end time, even when it ends sooner than the old one.
        chilled.put(foe.getUUID(), level().getGameTime() + ticks);
    }

    /** Whether the foe is still chilled; an expired entry is dropped. */
    public boolean isChilled(LivingEntity foe) {
        Long until = chilled.get(foe.getUUID());
        if (until == null) return false;
        // The comparison is strict, so a foe still counts as chilled on its end tick itself.
        if (level().getGameTime() > until) {
            chilled.remove(foe.getUUID());
            return false;
        }
        return true;
    }

    public void consumeChill(LivingEntity foe) { chilled.remove(foe.getUUID()); }

    // ===== SERVER: El Fura =====

    public boolean isElFuraReady() { return hasAbility("wind_sphere") && skillCooldown <= 0 && elFuraTick < 0 && !isCasting(); }
    public boolean isCastingElFura() { return elFuraTick >= 0; }

    /** Starts El Fura at the caster's target (range/LoS gating lives in the AI). The sphere forms on the target. */
    public void castElFura(LivingEntity target) {
        if (level() instanceof ServerLevel && isElFuraReady() && target != null) {
            playActionAnim("skill");
            elFuraTick = 0;
            elFuraCentre = target.getBoundingBox().getCenter();
            // Example: cooldown_mult −0.5 gives 200 ticks. The 20-tick floor applies to any
            // multiplier at or below −0.95.
            skillCooldown = (int) Math.max(20, 400 * (1.0 + abilityParam("wind_sphere", "cooldown_mult")));
        }
    }

    /** One tick of El Fura. All damage resolves on the burst tick. */
    private void tickElFura(ServerLevel server) {
        Vec3 c = elFuraCentre;
        if (c == null) { elFuraTick = -1; return; }
        getNavigation().stop();
        final double BASE_RADIUS = 2.6; // the sphere's core radius
        // Ticks 0 to 5 gather, 6 to 13 are sealed (pulsing from 9), 14 is the burst, and the cast
        // is idle after 23.
        if (elFuraTick <= 5) ElFuraVfx.gather(server, c, elFuraTick, 5, BASE_RADIUS);
        else if (elFuraTick < 14) ElFuraVfx.sealed(server, c, BASE_RADIUS, elFuraTick >= 9);
        else if (elFuraTick == 14) {
            elFuraBurst(server, c);
            ElFuraVfx.burst(server, c, BASE_RADIUS, 4.6);
        }
        if (++elFuraTick > 23) { elFuraTick = -1; elFuraCentre = null; }
    }

    /** The burst: full damage inside the core radius, 25% in the outer ring up to the release radius; a crit
     *  refunds part of the cooldown; a granted Trance Focus boosts this burst (+15% unless the ability sets it). */
    private void elFuraBurst(ServerLevel server, Vec3 c) {
        final double BASE_RADIUS = 2.6;
        var stats = computeStats();
        double base = stats.get(StatKey.ATTACK_DAMAGE) * identityScalingPower(stats) * 2.6
                * (1.0 + (double) abilityParam("wind_sphere", "damage_mult"));
        boolean crit = stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        if (crit) {
            base *= 1.0 + stats.get(StatKey.CRIT_DMG);
            double refund = abilityParam("wind_sphere", "cooldown_on_crit");
            // The cooldown was already set at cast time, so the refund shortens this cast's own
            // cooldown. For example, 2 s gives 40 ticks back, never going below 0.
            if (refund > 0 && skillCooldown > 0) skillCooldown = Math.max(0, skillCooldown - (int) (refund * 20));
        }
        // The focus is spent on use. An expired window simply fails the tick comparison.
        if (elFuraFocusUntil >= 0 && tickCount <= elFuraFocusUntil
                && traitValue("trance_focus") > 0) {
            double focus = abilityParam("wind_sphere", "focus_damage_mult");
            // A focus parameter of zero or less falls back to the default +15%.
            base *= 1.0 + (focus > 0 ? focus : 0.15);
            elFuraFocusUntil = -1;
        }
        final double RELEASE_RADIUS = 4.6;
        double core2 = BASE_RADIUS * BASE_RADIUS;
        double graze2 = RELEASE_RADIUS * RELEASE_RADIUS;
        for (LivingEntity foe : server.getEntitiesOfClass(LivingEntity.class, new AABB(c, c)
                .inflate(RELEASE_RADIUS), e -> e.isAlive() && Threat.isFoeOf(this, e))) {
            double dist2 = foe.getBoundingBox().getCenter().distanceToSqr(c);
            if (dist2 > graze2) continue;
            boolean inCore = dist2 <= core2;
            // The outer ring takes a quarter of the damage. For example, a base of 10 deals 2.5.
            double dmg = inCore ? base : base * 0.25;
            foe.hurt(CompanionDamage.wind(level(), this, this), (float) dmg);
            ElementSystem.applyElement(this, foe, Element.ANEMO, (float) dmg);
            Vec3 away = foe.getBoundingBox().getCenter().subtract(c);
            if (away.lengthSqr() > 1.0e-6)
                foe.knockback(inCore ? 1.1 : 0.4, -away.x, -away.z);
        }
    }

    // ===== SERVER: Spirit Beam =====

    /** Plays the skill animation and queues the Spirit Beam to fire 8 ticks later. */
    public void castSpiritBeam() {
        if (!(level() instanceof ServerLevel) || !isSpiritBeamReady()) return;
        playActionAnim("skill");
        // The cooldown starts at cast time, not when the beam fires 8 ticks later.
        pendingSpiritBeam = 8;
        skillCooldown = (int) Math.max(20, 500 * (1.0 + abilityParam("skill", "cooldown_mult")));
    }

}
