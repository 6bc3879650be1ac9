// Stand-in for Mojang's com.mojang.blaze3d.platform.Window, written from the mod's calls.
package com.mojang.blaze3d.platform;

/** The game window's size; nothing is opened (fixed 854x480 at GUI scale 2). */
public final class Window {
    private int width = 854;
    private int height = 480;
    private double guiScale = 2;

    public Window() {
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }

    /** Resizes the (virtual) window. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
    }
}
