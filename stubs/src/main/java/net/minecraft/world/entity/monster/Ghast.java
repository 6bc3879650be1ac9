// Stand-in for Minecraft's net.minecraft.world.entity.monster.Ghast, written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A ghast (a flying ranged foe). */
public class Ghast extends Mob implements Enemy {
    public Ghast(EntityType<? extends Ghast> type, Level level) { super(type, level); }
}
