// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder, written from the mod's calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A square border around a centre. */
public class WorldBorder {
    private double centerX, centerZ, size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }
    public boolean isWithinBounds(double x, double z) { return Math.abs(x - centerX) < size / 2 && Math.abs(z - centerZ) < size / 2; }
    public double getSize() { return size; }
    public void setSize(double size) { this.size = size; }
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
}
