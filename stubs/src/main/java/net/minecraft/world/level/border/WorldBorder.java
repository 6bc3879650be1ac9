// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder, written from the mod's calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** The square world border: centred on 0, 0 at the vanilla default size. */
public class WorldBorder {
    private static final double HALF = 5.9999968E7 / 2;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }
    public boolean isWithinBounds(double x, double z) { return Math.abs(x) < HALF && Math.abs(z) < HALF; }
}
