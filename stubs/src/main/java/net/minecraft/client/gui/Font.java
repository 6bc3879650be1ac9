// Stand-in for net.minecraft.client.gui.Font, written from the mod's calls.
package net.minecraft.client.gui;

public class Font {
}
