// Stand-in for net.minecraft.client.gui.components.Button, written from the mod's calls.
package net.minecraft.client.gui.components;

public class Button {
}
