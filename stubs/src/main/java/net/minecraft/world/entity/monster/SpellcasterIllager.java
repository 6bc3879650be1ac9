// Stand-in for Minecraft's net.minecraft.world.entity.monster.SpellcasterIllager, written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** An illager that casts spells (evoker, illusioner). */
public abstract class SpellcasterIllager extends Monster {
    protected SpellcasterIllager(EntityType<? extends SpellcasterIllager> type, Level level) { super(type, level); }
}
