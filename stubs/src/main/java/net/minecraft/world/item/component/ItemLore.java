// Stand-in for Minecraft's ItemLore, written from the mod's calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Extra tooltip lines shown under a stack's name. */
public record ItemLore(List<Component> lines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());

    public ItemLore { lines = List.copyOf(lines); }
}
