// Stand-in for Minecraft's HolderLookup, written from the mod's calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Lookup of holders by key; Provider gives a lookup per registry. */
public interface HolderLookup<T> {
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }

    interface RegistryLookup<T> extends HolderLookup<T> {}

    interface Provider {
        <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);
    }
}
