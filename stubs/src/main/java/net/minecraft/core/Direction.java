// Stand-in for net.minecraft.core.Direction, written from the mod's calls.
package net.minecraft.core;

public class Direction {
}
