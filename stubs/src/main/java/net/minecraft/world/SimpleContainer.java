// Stand-in for Minecraft's net.minecraft.world.SimpleContainer, written from the mod's calls.
package net.minecraft.world;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) { items = new ItemStack[size]; Arrays.fill(items, ItemStack.EMPTY); }

    @Override public int getContainerSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }
    /**
     * Stores the stack at its full count; Minecraft's SimpleContainer first cuts it to the
     * container's stack limit.
     */
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack; setChanged(); }
    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(count);
        if (s.isEmpty()) items[slot] = ItemStack.EMPTY;
        setChanged();
        return out;
    }
    @Override public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); setChanged(); }

    /** Merges into matching stacks, then empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        ItemStack left = stack.copy();
        for (int i = 0; i < items.length && !left.isEmpty(); i++) {
            ItemStack s = items[i];
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, left)) {
                // Minecraft also caps this at the container's stack limit.
                int move = Math.min(left.getCount(), s.getMaxStackSize() - s.getCount());
                if (move > 0) { s.grow(move); left.shrink(move); }
            }
        }
        for (int i = 0; i < items.length && !left.isEmpty(); i++) {
            if (items[i].isEmpty()) { items[i] = left.copy(); left = ItemStack.EMPTY; }
        }
        setChanged();
        return left;
    }
}
