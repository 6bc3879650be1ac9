// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition, written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.*;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

/** The properties of a block and its states; states are made on demand and shared (one per value set). */
public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner; this.properties = List.copyOf(properties); this.factory = factory;
    }

    public O getOwner() { return owner; }
    public Collection<Property<?>> getProperties() { return properties; }
    public Property<?> getProperty(String name) {
        for (Property<?> p : properties) if (p.getName().equals(name)) return p;
        return null;
    }
    /** The state with each property at its first value. */
    public S any() {
        Map<Property<?>, Comparable<?>> v = new LinkedHashMap<>();
        for (Property<?> p : properties) v.put(p, p.getPossibleValues().get(0));
        return state(v);
    }
    /** Every state: each combination of property values. */
    public List<S> getPossibleStates() {
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (var c : combos) for (Comparable<?> v : p.getPossibleValues()) { var m = new LinkedHashMap<>(c); m.put(p, v); next.add(m); }
            combos = next;
        }
        List<S> out = new ArrayList<>();
        for (var c : combos) out.add(state(c));
        return out;
    }
    /** The shared state for exactly these values. */
    public synchronized S state(Map<Property<?>, Comparable<?>> values) {
        // States are built and cached the first time they are asked for, keyed by an unmodifiable
        // copy of the values. Minecraft builds every state when the definition is created.
        return states.computeIfAbsent(Collections.unmodifiableMap(new LinkedHashMap<>(values)), k -> factory.apply(owner, k));
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Only duplicate names are rejected here. Minecraft also rejects badly formed
                // names and properties with fewer than two values.
                if (properties.stream().anyMatch(q -> q.getName().equals(p.getName()))) throw new IllegalArgumentException("Duplicate property " + p.getName());
                properties.add(p);
            }
            return this;
        }
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
