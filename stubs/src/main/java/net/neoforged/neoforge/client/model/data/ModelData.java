// Stand-in for NeoForge's net.neoforged.neoforge.client.model.data.ModelData, written from the mod's calls.
package net.neoforged.neoforge.client.model.data;

import java.util.IdentityHashMap;
import java.util.Map;

/** An immutable map of model properties to values. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData(new IdentityHashMap<>());
    private final Map<ModelProperty<?>, Object> values;

    private ModelData(Map<ModelProperty<?>, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) values.get(property);
    }

    public boolean has(ModelProperty<?> property) {
        return values.containsKey(property);
    }

    public Builder derive() {
        return new Builder(new IdentityHashMap<>(values));
    }

    public static Builder builder() {
        return new Builder(new IdentityHashMap<>());
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> values;

        private Builder(Map<ModelProperty<?>, Object> values) {
            this.values = values;
        }

        /**
         * NeoForge tests the value against the property's predicate here and throws if the test
         * fails, but this stub stores any value unchecked.
         */
        public <T> Builder with(ModelProperty<T> property, T value) {
            values.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(values);
        }
    }
}
