// Stand-in for Minecraft's MappedRegistry, written from the mod's calls.
package net.minecraft.core;

import java.util.*;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A plain map-backed registry: ids to values in registration order. */
public class MappedRegistry<T> implements Registry<T> {
    /** The root registry: every registry made so far, by its key's location (BuiltInRegistries.REGISTRY). */
    public static final MappedRegistry<Registry<?>> ROOT = new MappedRegistry<>(ResourceKey.createRegistryKey(ROOT_REGISTRY_NAME));

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byNum = new ArrayList<>();
    private Supplier<? extends Map<ResourceLocation, ? extends T>> source;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
        if (ROOT != null) ROOT.register(key.location(), this);
    }

    /** Entries (vanilla ones) taken in on first use, so class initialisation order does not matter. */
    public void fillFrom(Supplier<? extends Map<ResourceLocation, ? extends T>> entries) { source = entries; }

    private void fill() {
        if (source == null) return;
        Map<ResourceLocation, ? extends T> m = source.get();
        source = null;
        // Entries whose id was registered before first use are skipped silently rather than
        // reported as duplicates.
        m.forEach((id, v) -> { if (!byId.containsKey(id)) register(id, v); });
    }

    /**
     * This stub has no frozen state, so registering works at any time; Minecraft's MappedRegistry
     * throws an IllegalStateException once the registry is frozen.
     */
    @Override public Holder.Reference<T> register(ResourceLocation id, T value) {
        fill();
        Objects.requireNonNull(value, "value");
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.location());
        Holder.Reference<T> h = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, h);
        byNum.add(h);
        byValue.put(value, h);
        return h;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public T get(ResourceLocation id) { fill(); Holder.Reference<T> h = id == null ? null : byId.get(id); return h == null ? null : h.value(); }
    @Override public ResourceLocation getKey(T value) { fill(); Holder.Reference<T> h = byValue.get(value); return h == null ? null : h.key().location(); }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { fill(); Holder.Reference<T> h = byValue.get(value); return h == null ? Optional.empty() : Optional.of(h.key()); }
    @Override public int getId(T value) { fill(); Holder.Reference<T> h = byValue.get(value); return h == null ? -1 : byNum.indexOf(h); }
    @Override public T byId(int id) { fill(); return id >= 0 && id < byNum.size() ? byNum.get(id).value() : null; }
    @Override public Set<ResourceLocation> keySet() { fill(); return Collections.unmodifiableSet(byId.keySet()); }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        holders().forEach(h -> m.put(h.key(), h.value()));
        return m.entrySet();
    }
    @Override public int size() { fill(); return byNum.size(); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { fill(); return Optional.ofNullable(byId.get(id)); }
    @Override public Stream<Holder.Reference<T>> holders() { fill(); return byNum.stream(); }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
