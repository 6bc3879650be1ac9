// Stand-in for Minecraft's net.minecraft.world.level.BlockAndTintGetter, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** Blocks plus light. */
public interface BlockAndTintGetter extends BlockGetter {
    /** Light 0..15 at pos: sky light lowered by skyDarken, or block light if brighter. */
    int getRawBrightness(BlockPos pos, int skyDarken);
}
