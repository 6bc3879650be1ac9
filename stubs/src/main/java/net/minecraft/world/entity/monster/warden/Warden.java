// Stand-in for Minecraft's net.minecraft.world.entity.monster.warden.Warden, written from the mod's calls.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** The warden. */
public class Warden extends Monster {
    public Warden(EntityType<? extends Warden> type, Level level) { super(type, level); }
}
