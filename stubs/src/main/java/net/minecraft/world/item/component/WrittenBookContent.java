// Stand-in for Minecraft's WrittenBookContent, written from the mod's calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

/** A signed book: title, author, copy generation and its pages. */
public record WrittenBookContent(Filterable<String> title, String author, int generation,
                                 List<Filterable<Component>> pages, boolean resolved) {
    public WrittenBookContent { pages = List.copyOf(pages); }

    /** NBT form used when the stack is saved. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("title", title.raw());
        tag.putString("author", author);
        tag.putInt("generation", generation);
        List<Component> raw = new ArrayList<>();
        // Only each page's raw text is saved; Minecraft also keeps a filtered variant, which this
        // stub drops, and load rebuilds the title and every page as pass-through.
        for (Filterable<Component> page : pages) raw.add(page.raw());
        tag.put("pages", DataComponents.textList(raw));
        tag.putBoolean("resolved", resolved);
        return tag;
    }

    public static WrittenBookContent load(CompoundTag tag) {
        List<Filterable<Component>> pages = new ArrayList<>();
        for (Component page : DataComponents.texts(tag.getList("pages", Tag.TAG_COMPOUND))) pages.add(Filterable.passThrough(page));
        return new WrittenBookContent(Filterable.passThrough(tag.getString("title")), tag.getString("author"),
                tag.getInt("generation"), pages, tag.getBoolean("resolved"));
    }
}
