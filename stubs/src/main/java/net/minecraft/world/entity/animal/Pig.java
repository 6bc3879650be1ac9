// Stand-in for net.minecraft.world.entity.animal.Pig, written from the mod's calls.
package net.minecraft.world.entity.animal;

public class Pig {
}
