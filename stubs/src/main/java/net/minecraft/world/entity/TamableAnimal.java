// Stand-in for net.minecraft.world.entity.TamableAnimal, written from the mod's calls.
package net.minecraft.world.entity;

public class TamableAnimal {
}
