// Stand-in for Minecraft's Tier, written from the mod's calls.
package net.minecraft.world.item;

/** A tool material: durability, mining speed and damage bonus. */
public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();
}
