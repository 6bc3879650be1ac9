// Stand-in for Minecraft's CreativeModeTab, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

/** A creative inventory tab; its contents come from the tab-contents event. */
public class CreativeModeTab {
    private final Component displayName;

    public CreativeModeTab(Component displayName) { this.displayName = displayName; }

    public Component getDisplayName() { return displayName; }
}
