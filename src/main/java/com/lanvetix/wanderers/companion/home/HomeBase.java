package com.lanvetix.wanderers.companion.home;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * A named base: one axis-aligned box centred on a position, in one dimension.
 *
 * XZ extents are independent: {@code halfX} and {@code halfZ} each give that
 * axis's reach in blocks. The Y axis is never measured; see {@link #contains}.
 */
public record HomeBase(int id, String name, UUID owner, String dimension,
                       BlockPos center, int halfX, int halfZ) {

    /**
     * How far past the base's box its plot reaches, on each side.
     */
    public static final int PLOT_MARGIN = 12;

    /**
     * The larger half-extent, for callers that want one square reach.
     */
    public int radius() { return Math.max(halfX, halfZ); }

    public int plotHalfX() { return halfX + PLOT_MARGIN; }
    public int plotHalfZ() { return halfZ + PLOT_MARGIN; }
    public int plotRadius() { return Math.max(plotHalfX(), plotHalfZ()); }

    /** Horizontal square test: is this point within the plot, widened by the given slack. */
    public boolean containsPlot(int x, int z, int halfOverride) {
        // Bounds are inclusive: with halfX 16 and slack 0, plot x runs from centre minus 28 to
        // centre plus 28.
        return Math.abs(x - center.getX()) <= plotHalfX() + halfOverride
            && Math.abs(z - center.getZ()) <= plotHalfZ() + halfOverride;
    }

    public boolean containsPlot(BlockPos pos, int halfOverride) {
        return containsPlot(pos.getX(), pos.getZ(), halfOverride);
    }

    /**
     * Horizontal square test, widened by the given slack. Y is deliberately
     * unmeasured.
     */
    public boolean contains(int x, int z, int halfOverride) {
        // Y and dimension are not checked; callers must compare the dimension themselves.
        return Math.abs(x - center.getX()) <= halfX + halfOverride
            && Math.abs(z - center.getZ()) <= halfZ + halfOverride;
    }

    public boolean contains(BlockPos pos, int halfOverride) {
        return contains(pos.getX(), pos.getZ(), halfOverride);
    }

    /** The footprint as the player reads it, width by depth in blocks. */
    public String size() {
        // Half-extents count blocks on each side of the centre: halfX 4 reads as 9 wide.
        return (halfX * 2 + 1) + " \u00d7 " + (halfZ * 2 + 1);
    }

    public HomeBase withName(String newName) {
        return new HomeBase(id, newName, owner, dimension, center, halfX, halfZ);
    }

    public HomeBase withHalves(int newHalfX, int newHalfZ) {
        return new HomeBase(id, name, owner, dimension, center, newHalfX, newHalfZ);
    }
}
