// Stand-in for Minecraft's FloatTag, written from the mod's calls.
package net.minecraft.nbt;

/** An NBT float. */
public final class FloatTag extends NumericTag {
    private final float value;
    private FloatTag(float v) { value = v; }
    public static FloatTag valueOf(float v) { return new FloatTag(v); }
    public float value() { return value; }
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public String toString() { return value + "f"; }
}
