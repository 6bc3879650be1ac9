// Stand-in for net.minecraft.world.phys.AABB, written from the mod's calls.
package net.minecraft.world.phys;

public class AABB {
}
