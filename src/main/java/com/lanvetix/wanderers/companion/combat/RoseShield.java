package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.social.CombatRole;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Rosemary's bubble shield.
 * <p>
 * While a caster holds a bubble on an ally with charges left, incoming damage to that ally is
 * cancelled and absorbed by the bubble instead. Attackers close to the victim are marked with
 * Hydro, and once the last charge is gone nearby foes are splashed as well.
 * <p>
 * Damage of the {@link CompanionDamage#SHIELD_BREAKER} type passes through, and a blow from a
 * companion whose Cartethyia kit is breaking guards shatters the bubble.
 * <p>
 * The priority ladder decides who she shields — see {@link #priority}.
 */
@EventBusSubscriber(modid = "wanderers")
public final class RoseShield {

    public static final String ABILITY = "bubble";

    /** Parameter key for the number of charges a bubble carries. */
    public static final String PARAM_CHARGES = "charges";
    public static final int BASE_CHARGES = 3;
    /** How long the bubble holds, in ticks. */
    public static final int DURATION_TICKS = 600;
    public static final int COOLDOWN_TICKS = 100;
    public static final int BROKEN_COOLDOWN_TICKS = 300;
    /** How far she looks for allies to shield. */
    public static final double RANGE = 16.0;

    /** Radius around an ally in which nearby hostiles count. */
    private static final double CROWDED = 6.0;
    /** Ticks since the last hit for an ally to count as recently attacked. */
    private static final int HIT_RECENT = 60;

    private RoseShield() {}

    /**
     * Ladder (lower rank beats higher, 0 means no need): under attack and below half health;
     * else the owner under attack; else anyone under attack; else below a third of health alone;
     * else a companion with a non-melee role that has a foe close by.
     */
    public static int priority(CompanionEntity caster, LivingEntity ally) {
        // A dead ally ranks 0, so it is never chosen and no later check runs for it.
        if (!ally.isAlive()) {
            return 0;
        }
        // Health as a fraction of max, e.g. 9 of 20 gives 0.45, which is under half.
        float hp = ally.getHealth() / ally.getMaxHealth();
        boolean hit = underAttack(ally);
        // Checked before the owner rung, so any ally under attack and below half health outranks
        // the owner under attack at full health.
        if (hit && hp < 0.5f) {
            return 1;
        }
        if (hit && ally == caster.getOwner()) {
            return 2;
        }
        if (hit) {
            return 3;
        }
        // The threshold is 0.34, e.g. 6.7 of 20 (0.335) qualifies and 6.8 of 20 (0.34) does not.
        if (hp < 0.34f) {
            return 4;
        }
        // A companion with no role never reaches rank 5.
        if (ally instanceof CompanionEntity c && c.classification().role() != null) {
            CombatRole r = c.classification().role();
            boolean melee = r == CombatRole.BRUISER || r == CombatRole.TANK || r == CombatRole.DUELIST
                    || r == CombatRole.PALADIN || r == CombatRole.ASSASSIN;
            if (!melee && crowded(c)) {
                return 5;
            }
        }
        return 0;
    }

    public static boolean underAttack(LivingEntity ally) {
        // The last attacker counts only while alive and for fewer than HIT_RECENT ticks, e.g. hit
        // at tick 100 counts through tick 159.
        if (ally.getLastHurtByMob() != null && ally.getLastHurtByMob().isAlive()
                && ally.tickCount - ally.getLastHurtByMobTimestamp() < HIT_RECENT) {
            return true;
        }
        // a mob close by that is targeting them counts, hit or not
        return !ally.level().getEntitiesOfClass(Mob.class, ally.getBoundingBox().inflate(CROWDED),
                m -> m.isAlive() && m.getTarget() == ally).isEmpty();
    }

    private static boolean crowded(LivingEntity ally) {
        // The ally is the side asked about, so the ally's own rivals count as foes here, not only
        // general foes.
        return !ally.level().getEntitiesOfClass(LivingEntity.class, ally.getBoundingBox().inflate(CROWDED),
                e -> e.isAlive() && Threat.isFoeOf(ally, e)).isEmpty();
    }

    /**
     * Pick the most deserving ally in range by ladder rank, ties → the lowest health. The caster
     * gets a tiny health handicap so others win exact ties.
     */
    public static LivingEntity chooseAlly(CompanionEntity caster, ServerLevel level) {
        LivingEntity best = null;
        // Starting at MAX_VALUE lets the first ranked ally win, and the result stays null when
        // nobody ranks above 0.
        int bestRank = Integer.MAX_VALUE;
        float bestHp = Float.MAX_VALUE;
        for (LivingEntity ally : candidates(caster, level)) {
            int rank = priority(caster, ally);
            if (rank == 0) {
                continue;
            }
            // At equal fractions of 0.5 the caster counts as 0.501, so the other ally wins the
            // tie.
            float hp = ally.getHealth() / ally.getMaxHealth() + (ally == caster ? 0.001f : 0);
            if (rank < bestRank || (rank == bestRank && hp < bestHp)) {
                best = ally;
                bestRank = rank;
                bestHp = hp;
            }
        }
        return best;
    }

    public static List<LivingEntity> candidates(CompanionEntity caster, ServerLevel level) {
        LivingEntity owner = caster.getOwner();
        // Others qualify as the owner, a recruited companion of the same owner, or a tamed animal
        // of the owner; the caster qualifies as herself. With no owner, only the caster can match.
        return level.getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(RANGE),
                o -> o.isAlive() && o != caster
                        ? (o == owner || (o instanceof CompanionEntity c
                                ? owner != null && owner.equals(c.getOwner()) && c.isRecruited()
                                : o instanceof TamableAnimal t && owner != null && owner.equals(t.getOwner())))
                        : o == caster && caster.isAlive());
    }

    /** The bubble stops the blow and absorbs it, unless the strike breaks it. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Bubbles act only on the server level.
        if (victim.level().isClientSide() || !(victim.level() instanceof ServerLevel)) {
            return;
        }
        // Damage that bypasses invulnerability is never absorbed, and it skips the caster search.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        // Only a caster whose bubble is on this victim and still has charges takes the blow.
        CompanionEntity caster = casterFor(victim, (ServerLevel) victim.level());
        if (caster == null) {
            return;
        }
        // Shield-breaking damage lands in full and costs the bubble no charge.
        if (event.getSource().is(CompanionDamage.SHIELD_BREAKER)) {
            return; // shield-breaking damage goes through the bubble
        }
        // A guard-breaking companion's blow is still cancelled, but it shatters the bubble instead
        // of spending a charge, and no Hydro is applied.
        if (event.getSource().getEntity() instanceof CompanionEntity a
                && a.cartethyia() != null && a.cartethyia().isBreakingGuards()) {
            event.setCanceled(true);
            caster.shatterBubble(victim);
            return;
        }
        event.setCanceled(true);
        caster.absorbWithBubble(victim);
        // Runs after absorbWithBubble, so the charge check inside sees the bubble as it stands
        // after this blow.
        splashHydro(caster, victim, event.getSource(), (ServerLevel) victim.level());
    }

    /**
     * Marks a close direct attacker with Hydro. Once the bubble has no charges left, every foe
     * within 3 blocks of the victim is marked too, with a splash.
     */
    private static void splashHydro(CompanionEntity caster, LivingEntity victim, DamageSource source, ServerLevel level) {
        // Only a direct hit counts (the source entity is also the direct entity), from within 4
        // blocks, by a foe the caster may harm.
        if (source.getEntity() instanceof LivingEntity attacker
                && source.getDirectEntity() == attacker
                && attacker.distanceTo(victim) <= 4.0
                && Threat.isFoeOf(caster, attacker) && Threat.canHarm(caster, attacker)) {
            ElementSystem.applyElement(caster, attacker, Element.HYDRO, 0.0f);
        }
        if (caster.bubbleCharges() <= 0) {
            // The box is a cube, and the distance check trims it to 3 blocks from the victim.
            for (LivingEntity foe : level.getEntitiesOfClass(LivingEntity.class,
                    victim.getBoundingBox().inflate(3.0),
                    e -> e.isAlive() && e.distanceTo(victim) <= 3.0
                            && Threat.isFoeOf(caster, e) && Threat.canHarm(caster, e))) {
                ElementSystem.applyElement(caster, foe, Element.HYDRO, 0.0f);
            }
            // The splash shows whenever charges are at 0, even if no foe was marked.
            level.sendParticles(ParticleTypes.SPLASH, victim.getX(), victim.getY(0.6), victim.getZ(), 30, 1.0, 0.4, 1.0, 0.1);
        }
    }

    private static CompanionEntity casterFor(LivingEntity victim, ServerLevel level) {
        // The first matching caster within 24 blocks is used, so only one bubble answers a blow.
        for (CompanionEntity c : level.getEntitiesOfClass(CompanionEntity.class, victim.getBoundingBox().inflate(24),
                c -> c.isAlive() && c.bubbleTargetId() == victim.getId() && c.bubbleCharges() > 0)) {
            return c;
        }
        return null;
    }

    public static void placedEffect(ServerLevel level, LivingEntity ally) {
        level.sendParticles(ParticleTypes.END_ROD, ally.getX(), ally.getY(0.6), ally.getZ(), 18,
                0.4, 0.6, 0.4, 0.02);
        level.playSound(null, ally.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7f, 1.6f);
    }

    /** Shards and a glass-break sound when the bubble shatters. */
    public static void brokenEffect(ServerLevel level, LivingEntity ally) {
        level.sendParticles(ParticleTypes.CRIT, ally.getX(), ally.getY(0.8), ally.getZ(), 30,
                0.5, 0.5, 0.5, 0.15);
        level.playSound(null, ally.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.8f, 1.3f);
    }
}
