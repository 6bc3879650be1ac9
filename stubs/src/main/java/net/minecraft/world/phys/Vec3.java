// Stand-in for net.minecraft.world.phys.Vec3, written from the mod's calls.
package net.minecraft.world.phys;

public class Vec3 {
}
