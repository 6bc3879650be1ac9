// Stand-in for net.minecraft.world.entity.boss.enderdragon.EnderDragon, written from the mod's calls.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
