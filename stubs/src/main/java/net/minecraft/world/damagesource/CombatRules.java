// Stand-in for Minecraft's net.minecraft.world.damagesource.CombatRules, written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

/** Armor and protection formulas. */
public final class CombatRules {
    private CombatRules() {}

    /** Damage left after armor: armor points count less against big hits; toughness restores them. */
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float toughness) {
        float f = 2.0F + toughness / 4.0F;
        float effective = Math.max(armor - damage / f, armor * 0.2F);
        effective = Math.min(effective, 20.0F);
        return damage * (1.0F - effective / 25.0F);
    }

    /** Damage left after protection points (capped at 20, 4% each). */
    public static float getDamageAfterMagicAbsorb(float damage, float protection) {
        float p = Math.max(0.0F, Math.min(20.0F, protection));
        return damage * (1.0F - p / 25.0F);
    }
}
