// Stand-in for net.neoforged.neoforge.client.gui.VanillaGuiLayers, written from the mod's calls.
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}
