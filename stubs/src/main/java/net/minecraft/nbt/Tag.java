// Stand-in for Minecraft's Tag (NBT), written from the mod's calls.
package net.minecraft.nbt;

/** An NBT value; toString gives SNBT text that TagParser reads back. */
public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12;
    /** Any numeric type, for contains(key, TAG_ANY_NUMERIC). */
    int TAG_ANY_NUMERIC = 99;

    byte getId();
    Tag copy();
    /** Plain string form (a StringTag gives its text unquoted). */
    default String getAsString() { return toString(); }
}
