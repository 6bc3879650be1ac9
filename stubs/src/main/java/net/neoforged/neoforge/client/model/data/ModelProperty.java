// Stand-in for NeoForge's net.neoforged.neoforge.client.model.data.ModelProperty, written from the mod's calls.
package net.neoforged.neoforge.client.model.data;

/** A typed key into ModelData (compared by identity). */
public class ModelProperty<T> {
    public ModelProperty() {
    }
}
