// Stand-in for Minecraft's RegistryAccess, written from the mod's calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/** Access to every registry; the stand-in has one shared set (BuiltInRegistries.REGISTRY). */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess ALL = new RegistryAccess() {};

    @SuppressWarnings("unchecked")
    default <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) MappedRegistry.ROOT.get(key.location()));
    }

    @SuppressWarnings("unchecked")
    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return Registry.of((ResourceKey<Registry<E>>) (ResourceKey<?>) key);
    }

    @SuppressWarnings("unchecked")
    @Override default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return Optional.ofNullable((HolderLookup.RegistryLookup<T>) MappedRegistry.ROOT.get(key.location()));
    }
}
