// Stand-in for Minecraft's ItemEnchantments, written from the mod's calls (the enchantments component).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Enchantment id to level. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<ResourceLocation, Integer> levels;

    /**
     * Levels are stored unchecked here; Minecraft's constructor throws for any level outside
     * 0..255.
     */
    private ItemEnchantments(Map<ResourceLocation, Integer> levels) { this.levels = Map.copyOf(levels); }

    public int getLevel(ResourceLocation enchantment) { return levels.getOrDefault(enchantment, 0); }

    public boolean isEmpty() { return levels.isEmpty(); }

    /** A copy with one enchantment set (level 0 removes it). */
    public ItemEnchantments with(ResourceLocation enchantment, int level) {
        Map<ResourceLocation, Integer> next = new LinkedHashMap<>(levels);
        if (level > 0) next.put(enchantment, level); else next.remove(enchantment);
        return new ItemEnchantments(next);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        levels.forEach((id, level) -> tag.putInt(id.toString(), level));
        return tag;
    }

    public static ItemEnchantments load(CompoundTag tag) {
        Map<ResourceLocation, Integer> levels = new LinkedHashMap<>();
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id != null) levels.put(id, tag.getInt(key));
        }
        return new ItemEnchantments(levels);
    }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && levels.equals(e.levels); }

    @Override public int hashCode() { return levels.hashCode(); }
}
