// Stand-in for Minecraft's net.minecraft.server.packs.PackSelectionConfig, written from the mod's calls.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

/** Whether a pack is always on, and where it sits in the list. */
public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {}
