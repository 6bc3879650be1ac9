package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * The energy a wanderer gathers towards her ultimate.
 * <ul>
 *   <li>Landing a hit: +0.5, at most every 10 ticks</li>
 *   <li>Getting hit: +1.0, at most every 20 ticks</li>
 *   <li>Using an ability: +4.0</li>
 *   <li>Over time: 1.5/second in combat, 1.0/second otherwise</li>
 * </ul>
 */
@EventBusSubscriber(modid = "wanderers")
public final class UltimateEnergy {

    /**
     * Energy cost per second of the ultimate's cooldown.
     */
    public static final float PER_SECOND_OF_COOLDOWN = 2.0f;
    /**
     * Ticks after spending before the ultimate may be ready again.
     */
    private static final int MIN_GAP_TICKS = 100;

    /**
     * 0.075 per tick, so 1.5 per second at 20 ticks per second.
     */
    private static final float COMBAT_PER_TICK = 1.5f / 20f; // 1.5/s in combat
    private static final float IDLE_PER_TICK = 1.0f / 20f; // 1/s otherwise

    /**
     * Gain for landing a hit, at most once per {@code HIT_INTERVAL} ticks.
     */
    private static final float ON_HIT = 0.5f;
    private static final int HIT_INTERVAL = 10;
    /**
     * Gain for getting hit, at most once per {@code HURT_INTERVAL} ticks.
     */
    private static final float ON_HURT = 1.0f;
    private static final int HURT_INTERVAL = 20;

    /**
     * Gain for using an ability.
     */
    public static final float ON_SKILL = 4.0f;

    /**
     * Energy needed to fill the meter.
     */
    private float cost = 70.0f;
    /**
     * Starts at 0, so a new meter is full and, with no gap, ready at once.
     */
    private float missing; // energy still needed
    private int gap, hitWait, hurtWait;

    /** Full and past the minimum gap since the last use. */
    public boolean ready() {
        return missing <= 0f && gap <= 0;
    }

    public boolean isFull() {
        return missing <= 0f;
    }

    public float fraction() {
        // A cost of 0 reads as full, and the result is clamped to 0..1, e.g. 35 missing of 70
        // gives 0.5.
        return cost <= 0f ? 1f : Math.max(0f, Math.min(1f, 1f - missing / cost));
    }

    public float cost() {
        return cost;
    }

    /**
     * Empties the meter; the new cost follows the given cooldown.
     */
    public void spend(int cooldownTicks) {
        // A 600-tick cooldown is 30 s, so the cost is 60 energy. A cooldown of 0 leaves the meter
        // full, but the gap still holds readiness for 100 ticks.
        cost = cooldownTicks / 20f * PER_SECOND_OF_COOLDOWN;
        missing = cost;
        gap = MIN_GAP_TICKS;
    }

    /**
     * Adds energy, never beyond full.
     */
    public void gain(float amount) {
        // Clamped at 0, so gains past full are lost.
        missing = Math.max(0f, missing - amount);
    }

    /**
     * Fills the meter and clears the gap.
     */
    public void fill() {
        missing = 0f;
        gap = 0;
    }

    public void tick(CompanionEntity she, ServerLevel server, boolean hasUltimate) {
        // Captured before this tick's gain, so particles fire only on the tick the meter fills.
        boolean wasFull = isFull();
        gain(inCombat(she) ? COMBAT_PER_TICK : IDLE_PER_TICK);
        // The gap counts down whether or not the meter is full.
        if (gap > 0) {
            gap--;
        }
        if (hitWait > 0) {
            hitWait--;
        }
        if (hurtWait > 0) {
            hurtWait--;
        }

        // particles the moment the meter fills
        if (!wasFull && isFull() && hasUltimate) {
            server.sendParticles(ParticleTypes.END_ROD, she.getX(), she.getY() + she.getBbHeight() * 0.6,
                    she.getZ(), 14, 0.35, 0.5, 0.35, 0.03);
        }
    }

    private static boolean inCombat(CompanionEntity she) {
        // Any recorded last attacker counts as combat, whatever its age.
        return she.getTarget() != null || she.getLastHurtByMob() != null;
    }

    /**
     * Grants energy to a companion that deals damage and to a companion that takes it, each
     * rate-limited on its own.
     */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Blows whose final damage is 0 grant nothing.
        if (victim.level().isClientSide() || event.getNewDamage() <= 0.0f) {
            return;
        }
        // Self-inflicted damage grants no hit energy.
        if (event.getSource().getEntity() instanceof CompanionEntity attacker && attacker != victim) {
            UltimateEnergy e = attacker.ultimateEnergy();
            if (e.hitWait <= 0) {
                // The wait is set on every granted hit, so at most one hit gain per 10 ticks,
                // however many targets are struck.
                e.hitWait = HIT_INTERVAL;
                e.gain(ON_HIT);
            }
        }
        if (victim instanceof CompanionEntity she) {
            UltimateEnergy e = she.ultimateEnergy();
            if (e.hurtWait <= 0) {
                e.hurtWait = HURT_INTERVAL;
                e.gain(ON_HURT);
            }
        }
    }
}
