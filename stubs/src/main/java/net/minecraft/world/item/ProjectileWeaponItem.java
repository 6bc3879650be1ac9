// Stand-in for Minecraft's ProjectileWeaponItem, written from the mod's calls.
package net.minecraft.world.item;

/** Bows and crossbows. */
public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) { super(properties); }
}
