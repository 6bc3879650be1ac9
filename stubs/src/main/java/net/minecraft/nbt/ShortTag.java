// Stand-in for Minecraft's ShortTag, written from the mod's calls.
package net.minecraft.nbt;

/** An NBT short. */
public final class ShortTag extends NumericTag {
    private final short value;
    private ShortTag(short v) { value = v; }
    public static ShortTag valueOf(short v) { return new ShortTag(v); }
    public short value() { return value; }
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public String toString() { return value + "s"; }
}
