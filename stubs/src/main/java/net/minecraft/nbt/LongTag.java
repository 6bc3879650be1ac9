// Stand-in for Minecraft's LongTag, written from the mod's calls.
package net.minecraft.nbt;

/** An NBT long. */
public final class LongTag extends NumericTag {
    private final long value;
    private LongTag(long v) { value = v; }
    public static LongTag valueOf(long v) { return new LongTag(v); }
    public long value() { return value; }
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_LONG; }
    @Override public String toString() { return value + "L"; }
}
