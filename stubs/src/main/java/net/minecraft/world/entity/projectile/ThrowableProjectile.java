// Stand-in for net.minecraft.world.entity.projectile.ThrowableProjectile, written from the mod's calls.
package net.minecraft.world.entity.projectile;

public class ThrowableProjectile {
}
