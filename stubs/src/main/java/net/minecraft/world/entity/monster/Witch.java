// Stand-in for Minecraft's net.minecraft.world.entity.monster.Witch, written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A witch (throws potions). */
public class Witch extends Monster implements RangedAttackMob {
    public Witch(EntityType<? extends Witch> type, Level level) { super(type, level); }

    @Override
    public void performRangedAttack(LivingEntity target, float velocity) {}
}
