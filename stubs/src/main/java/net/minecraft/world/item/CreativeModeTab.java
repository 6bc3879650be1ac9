// Stand-in for Minecraft's CreativeModeTab, written from the mod's calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** A creative inventory tab: its title and the stacks it shows (filled by the tab-contents event). */
public class CreativeModeTab {
    private final Component displayName;
    private final List<ItemStack> displayItems = new ArrayList<>();

    public CreativeModeTab(Component displayName) { this.displayName = displayName; }

    public Component getDisplayName() { return displayName; }

    public List<ItemStack> getDisplayItems() { return displayItems; }
}
