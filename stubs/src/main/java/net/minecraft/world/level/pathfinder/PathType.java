// Stand-in for net.minecraft.world.level.pathfinder.PathType, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

public class PathType {
}
