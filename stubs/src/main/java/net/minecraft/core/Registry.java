// Stand-in for Minecraft's Registry, written from the mod's calls.
package net.minecraft.core;

import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Ids to values with holders and tags; MappedRegistry is the implementation. */
public interface Registry<T> extends Iterable<T>, HolderLookup.RegistryLookup<T> {
    ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    /** The registry with this key (every registry made is kept in the root registry); made empty on first use. */
    @SuppressWarnings("unchecked")
    static <T> Registry<T> of(ResourceKey<? extends Registry<T>> key) {
        Registry<?> r = MappedRegistry.ROOT.get(key.location());
        return r != null ? (Registry<T>) r : new MappedRegistry<>(key);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> id, T value) { return register(registry, id.location(), value); }
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) { return registry.register(id, value); }

    /** Adds an entry (an id can be used once); returns its holder. */
    Holder.Reference<T> register(ResourceLocation id, T value);

    ResourceKey<? extends Registry<T>> key();
    T get(ResourceLocation id);
    ResourceLocation getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    int getId(T value);
    T byId(int id);
    Set<ResourceLocation> keySet();
    default Set<ResourceKey<T>> registryKeySet() { Set<ResourceKey<T>> s = new LinkedHashSet<>(); holders().forEach(h -> s.add(h.key())); return s; }
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    int size();
    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);
    Stream<Holder.Reference<T>> holders();

    default T get(ResourceKey<T> id) { return id == null ? null : get(id.location()); }
    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }
    default Optional<T> getOptional(ResourceKey<T> id) { return Optional.ofNullable(get(id)); }
    default boolean containsKey(ResourceLocation id) { return getHolder(id).isPresent(); }
    default boolean containsKey(ResourceKey<T> id) { return containsKey(id.location()); }
    default Stream<T> stream() { return holders().map(Holder.Reference::value); }
    @Override default Iterator<T> iterator() { return stream().iterator(); }

    @Override default Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) { return getHolder(id.location()); }
    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> id) {
        return getHolder(id).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + id));
    }

    /** The members of a tag (tags come from data; see TagKey.bind); empty when the tag is unbound. */
    @Override default Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        if (!TagKey.isBound(tag)) return Optional.empty();
        return Optional.of(new HolderSet.Named<>(tag, holders().filter(h -> tag.contains(h.key().location())).<Holder<T>>map(h -> h).toList()));
    }
    /** True when the value's id is listed in the tag. */
    default boolean isIn(T value, TagKey<T> tag) { ResourceLocation id = getKey(value); return id != null && tag.contains(id); }
}
