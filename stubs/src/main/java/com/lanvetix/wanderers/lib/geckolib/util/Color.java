// Stand-in for GeckoLib's util.Color, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.util;

/** An ARGB colour packed in one int. */
public record Color(int argbInt) {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    public static Color ofARGB(int a, int r, int g, int b) {
        return new Color((a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255);
    }

    public static Color ofRGBA(float r, float g, float b, float a) {
        return ofARGB((int) (a * 255f + 0.5f), (int) (r * 255f + 0.5f), (int) (g * 255f + 0.5f), (int) (b * 255f + 0.5f));
    }

    public int getColor() { return argbInt; }
    public int getAlpha() { return argbInt >>> 24; }
    public int getRed() { return argbInt >> 16 & 255; }
    public int getGreen() { return argbInt >> 8 & 255; }
    public int getBlue() { return argbInt & 255; }
}
