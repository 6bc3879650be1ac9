// Stand-in for net.minecraft.world.entity.boss.wither.WitherBoss, written from the mod's calls.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
