// Stand-in for Minecraft's IntTag, written from the mod's calls.
package net.minecraft.nbt;

/** An NBT int. */
public final class IntTag extends NumericTag {
    private final int value;
    private IntTag(int v) { value = v; }
    public static IntTag valueOf(int v) { return new IntTag(v); }
    public int value() { return value; }
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_INT; }
    @Override public String toString() { return value + ""; }
}
