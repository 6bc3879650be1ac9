package com.lanvetix.wanderers.companion;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Either a specific {@link Item}, or an item {@link TagKey} (any item in the tag
 * qualifies). Used for recruit items. Both null means "no item required".
 */
public record RecruitReq(@Nullable Item item, @Nullable TagKey<Item> tag) {

    public static final RecruitReq NONE = new RecruitReq(null, null);

    public static RecruitReq of(Item item) {
        return new RecruitReq(item, null);
    }

    public static RecruitReq ofTag(TagKey<Item> tag) {
        return new RecruitReq(null, tag);
    }

    public boolean isEmpty() {
        return item == null && tag == null;
    }

    public boolean test(ItemStack stack) {
        // An empty or null stack never meets the requirement, even for NONE.
        if (stack == null || stack.isEmpty()) return false;
        if (item != null && stack.is(item)) return true;
        if (tag != null && stack.is(tag)) return true;
        return false;
    }

    /** Human-readable label, e.g. the item's name or "any berry" for a tag. */
    public String describe() {
        if (item != null) return new ItemStack(item).getHoverName().getString();
        if (tag == null) return "";
        // The label comes from the tag path: "sweet_berries" becomes "any sweet berrie", since
        // only a single trailing "s" is dropped.
        String name = tag.location().getPath().replace('_', ' ');
        if (name.endsWith("s")) name = name.substring(0, name.length() - 1);
        return "any " + name;
    }

    /** A representative item to render in a slot (the tag's first member when tag-based). */
    public Item displayItem() {
        if (item != null) return item;
        if (tag != null) {
            // The first member comes from the registry's tag set, which holds nothing until tags
            // are bound; AIR is the fallback for an unbound or empty tag.
            return BuiltInRegistries.ITEM.getTag(tag)
                    .flatMap(set -> set.stream().findFirst())
                    .map(Holder::value)
                    .orElse(Items.AIR);
        }
        return Items.AIR;
    }
}
