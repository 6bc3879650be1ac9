// Stand-in for Minecraft's net.minecraft.client.OptionInstance, written from the mod's calls.
package net.minecraft.client;

/** One stored option value. */
public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public T get() { return value; }

    public void set(T value) { this.value = value; }

    @Override
    public String toString() { return key + "=" + value; }
}
