// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor, written from the mod's calls.
package net.minecraft.world.level.material;

/** A block's colour on maps; the terrain map shades it by brightness. */
public final class MapColor {
    public enum Brightness {
        LOW(0, 180), NORMAL(1, 220), HIGH(2, 255), LOWEST(3, 135);

        public final int id, modifier;
        Brightness(int id, int modifier) { this.id = id; this.modifier = modifier; }
        public static Brightness byId(int id) { for (Brightness b : values()) if (b.id == id) return b; return LOW; }
    }

    /**
     * Only some of Minecraft's map colours are defined here; those present keep Minecraft's ids
     * and colour values.
     */
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor ICE = new MapColor(5, 0xA0A0FF);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 0xD87F33);
    public static final MapColor COLOR_LIGHT_GREEN = new MapColor(19, 0x7FCC19);
    public static final MapColor COLOR_PURPLE = new MapColor(24, 0x7F3FB2);
    public static final MapColor COLOR_BROWN = new MapColor(26, 0x664C33);
    public static final MapColor COLOR_GREEN = new MapColor(27, 0x667F33);
    public static final MapColor COLOR_RED = new MapColor(28, 0x993333);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);
    public static final MapColor DEEPSLATE = new MapColor(59, 0x646464);

    public final int id, col;

    private MapColor(int id, int col) { this.id = id; this.col = col; }

    /** ABGR colour at this brightness (as map textures store it). */
    public int calculateRGBColor(Brightness b) {
        if (this == NONE) return 0;
        int m = b.modifier;
        int r = (col >> 16 & 255) * m / 255, g = (col >> 8 & 255) * m / 255, bl = (col & 255) * m / 255;
        return 0xFF000000 | bl << 16 | g << 8 | r;
    }
}
