// Stand-in for net.minecraft.world.entity.Pose, written from the mod's calls.
package net.minecraft.world.entity;

public class Pose {
}
