// Stand-in for Minecraft's SectionPos, written from the mod's calls.
package net.minecraft.core;

/** 16x16x16 section coordinates packed into a long. */
public final class SectionPos {
    private SectionPos() {}
    public static long asLong(int x, int y, int z) { return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20; }
    public static long asLong(BlockPos p) { return asLong(p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4); }
    public static int x(long packed) { return (int) (packed << 0 >> 42); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }
}
