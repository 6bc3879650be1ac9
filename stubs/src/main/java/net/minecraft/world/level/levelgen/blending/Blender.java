// Stand-in for net.minecraft.world.level.levelgen.blending.Blender, written from the mod's calls.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
