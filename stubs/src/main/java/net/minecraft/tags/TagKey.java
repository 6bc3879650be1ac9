// Stand-in for Minecraft's TagKey, written from the mod's calls.
package net.minecraft.tags;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A named tag of a registry. Members come from data: the loader calls bind(...). */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    /** Tag -> entries ("ns:id", or "#ns:tag" for a nested tag). Filled by the data loader. */
    public static final Map<TagKey<?>, Set<String>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Adds entries to a tag (replace=true clears it first). */
    public static void bind(TagKey<?> tag, Collection<String> entries, boolean replace) {
        Set<String> set = MEMBERS.computeIfAbsent(tag, k -> ConcurrentHashMap.newKeySet());
        if (replace) set.clear();
        set.addAll(entries);
    }
    public static boolean isBound(TagKey<?> tag) { return MEMBERS.containsKey(tag); }


    /** True when the id is in this tag, following nested "#tag" entries. */
    public boolean contains(ResourceLocation id) { return contains(id.toString(), new HashSet<>()); }

    private boolean contains(String id, Set<TagKey<?>> seen) {
        if (!seen.add(this)) return false;
        Set<String> set = MEMBERS.get(this);
        if (set == null) return false;
        if (set.contains(id) || set.contains(id + "?")) return true; // "id?": an optional entry
        for (String e : set) {
            if (e.startsWith("#") && new TagKey<>(registry, ResourceLocation.parse(e.substring(1).replace("?", ""))).contains(id, seen)) return true;
        }
        return false;
    }

    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
