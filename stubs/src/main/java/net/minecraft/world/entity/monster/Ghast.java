// Stand-in for net.minecraft.world.entity.monster.Ghast, written from the mod's calls.
package net.minecraft.world.entity.monster;

public class Ghast {
}
