// Stand-in for net.minecraft.client.gui.screens.ConfirmScreen, written from the mod's calls.
package net.minecraft.client.gui.screens;

public class ConfirmScreen {
}
