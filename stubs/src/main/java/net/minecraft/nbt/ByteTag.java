// Stand-in for Minecraft's ByteTag, written from the mod's calls.
package net.minecraft.nbt;

/** An NBT byte. */
public final class ByteTag extends NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0), ONE = new ByteTag((byte) 1);
    public static ByteTag valueOf(boolean b) { return b ? ONE : ZERO; }
    private final byte value;
    private ByteTag(byte v) { value = v; }
    /**
     * Makes a new tag on each call; the game hands out a cached tag per byte value.
     */
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }
    public byte value() { return value; }
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public String toString() { return value + "b"; }
}
