// Stand-in for Minecraft's StringTag, written from the mod's calls.
package net.minecraft.nbt;

/** An NBT string. */
public final class StringTag implements Tag {
    private final String value;
    private StringTag(String v) { value = v; }
    public static StringTag valueOf(String v) { return new StringTag(java.util.Objects.requireNonNull(v, "Null string not allowed")); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    @Override public String getAsString() { return value; }
    @Override public String toString() { return quoteAndEscape(value); }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }

    /**
     * Always wraps in double quotes; the game switches to single quotes when a double quote comes
     * first in the text.
     */
    public static String quoteAndEscape(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '"') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}
