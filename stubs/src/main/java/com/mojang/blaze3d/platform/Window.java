// Stand-in for Mojang's com.mojang.blaze3d.platform.Window, written from the mod's calls.
package com.mojang.blaze3d.platform;

/** The game window's size; nothing is opened (fixed 854x480 at GUI scale 2). */
public final class Window {
    private final int width = 854;
    private final int height = 480;
    private final double guiScale = 2;

    public Window() {
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
