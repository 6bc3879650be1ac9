// Stand-in for net.minecraft.server.packs.PackSelectionConfig, written from the mod's calls.
package net.minecraft.server.packs;

public class PackSelectionConfig {
}
