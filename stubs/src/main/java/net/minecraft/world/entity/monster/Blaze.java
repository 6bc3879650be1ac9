// Stand-in for Minecraft's net.minecraft.world.entity.monster.Blaze, written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A blaze (a ranged foe to the mod's threat scoring). */
public class Blaze extends Monster {
    public Blaze(EntityType<? extends Blaze> type, Level level) { super(type, level); }
}
