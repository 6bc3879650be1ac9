// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal, written from the mod's calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An ageable mob that can be fed (isFood) and bred. */
public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public abstract boolean isFood(ItemStack stack);

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }
}
