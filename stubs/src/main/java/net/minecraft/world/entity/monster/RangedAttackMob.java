// Stand-in for Minecraft's net.minecraft.world.entity.monster.RangedAttackMob, written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;

/** A mob that shoots at its target. */
public interface RangedAttackMob {
    void performRangedAttack(LivingEntity target, float velocity);
}
