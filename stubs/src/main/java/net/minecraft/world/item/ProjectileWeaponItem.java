// Stand-in for net.minecraft.world.item.ProjectileWeaponItem, written from the mod's calls.
package net.minecraft.world.item;

public class ProjectileWeaponItem {
}
