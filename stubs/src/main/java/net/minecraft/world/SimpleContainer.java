// Stand-in for net.minecraft.world.SimpleContainer, written from the mod's calls.
package net.minecraft.world;

public class SimpleContainer {
}
