// Stand-in for net.minecraft.client.gui.GuiGraphics, written from the mod's calls.
package net.minecraft.client.gui;

public class GuiGraphics {
}
