// Stand-in for net.minecraft.world.level.pathfinder.Node, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

public class Node {
}
