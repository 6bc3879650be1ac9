package com.lanvetix.wanderers.companion.combat;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * The one place a shield value becomes absorption on an entity. A shield that would be bigger
 * raises what is there; a smaller one never strips what is already up.
 * <p>
 * Shields run on {@link net.minecraft.world.effect.MobEffects#ABSORPTION}, the same pool vanilla
 * uses, so the HUD and damage handling need no second system.
 */
public final class Shields {

    private Shields() {}

    /**
     * Put up a shield of {@code amount} for {@code ticks}.
     * <p>
     * The effect is only re-applied when it is missing, weaker or shorter; its amplifier never
     * drops. The stored absorption amount is raised to {@code amount}, never lowered.
     */
    public static void grant(LivingEntity e, float amount, int ticks) {
        // A zero or negative amount or duration grants nothing and leaves any existing shield as
        // it is.
        if (amount <= 0.0f || ticks <= 0) {
            return;
        }
        // Read before the effect is re-applied, so the max below compares against what was already
        // up.
        float current = e.getAbsorptionAmount();
        // 4 absorption points per amplifier step
        int amplifier = Math.max(0, (int) Math.ceil(amount / 4.0f) - 1);
        MobEffectInstance prior = e.getEffect(MobEffects.ABSORPTION);
        if (prior == null || prior.getAmplifier() < amplifier || prior.getDuration() < ticks) {
            // keep the higher of the existing and the new amplifier
            int amp = prior == null ? amplifier : Math.max(amplifier, prior.getAmplifier());
            // The amplifier is never lowered; the duration becomes {@code ticks}.
            e.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, ticks, amp, false, true));
        }
        // the live absorption store - raised, never stripped
        e.setAbsorptionAmount(Math.max(current, amount));
    }
}
