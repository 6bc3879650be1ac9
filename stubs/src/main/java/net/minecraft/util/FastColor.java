// Stand-in for Minecraft's FastColor, written from the mod's calls.
package net.minecraft.util;

/** Packed ARGB colour helpers. */
public final class FastColor {
    private FastColor() {}

    public static final class ARGB32 {
        private ARGB32() {}
        public static int alpha(int c) { return c >>> 24; }
        public static int red(int c) { return c >> 16 & 0xFF; }
        public static int green(int c) { return c >> 8 & 0xFF; }
        public static int blue(int c) { return c & 0xFF; }
        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }
        public static int colorFromFloat(float a, float r, float g, float b) {
            return color((int) Math.floor(a * 255f), (int) Math.floor(r * 255f), (int) Math.floor(g * 255f), (int) Math.floor(b * 255f));
        }
    }
}
