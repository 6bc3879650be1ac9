// Stand-in for net.minecraft.world.level.pathfinder.PathFinder, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

public class PathFinder {
}
