// Stand-in for net.minecraft.world.phys.HitResult, written from the mod's calls.
package net.minecraft.world.phys;

public class HitResult {
}
