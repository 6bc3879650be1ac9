// Stand-in for net.minecraft.world.level.BlockAndTintGetter, written from the mod's calls.
package net.minecraft.world.level;

public class BlockAndTintGetter {
}
