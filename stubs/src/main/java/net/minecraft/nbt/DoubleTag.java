// Stand-in for Minecraft's DoubleTag, written from the mod's calls.
package net.minecraft.nbt;

/** An NBT double. */
public final class DoubleTag extends NumericTag {
    private final double value;
    private DoubleTag(double v) { value = v; }
    public static DoubleTag valueOf(double v) { return new DoubleTag(v); }
    public double value() { return value; }
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public String toString() { return value + "d"; }
}
