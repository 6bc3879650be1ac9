// Stand-in for Minecraft's ListTag, written from the mod's calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags of one type. Typed getters return 0/""/empty for a mistyped or missing index. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {}

    @Override public byte getId() { return TAG_LIST; }
    public int getElementType() { return type; }
    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }

    @Override public Tag set(int i, Tag t) { check(t); return list.set(i, t); }
    @Override public void add(int i, Tag t) { check(t); list.add(i, t); }
    @Override public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = TAG_END; return t; }
    private void check(Tag t) {
        if (type == TAG_END) type = t.getId();
        else if (t.getId() != type) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
    }

    public CompoundTag getCompound(int i) { return i >= 0 && i < size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(int i) { return i >= 0 && i < size() && list.get(i) instanceof ListTag l ? l : new ListTag(); }
    public String getString(int i) {
        if (i < 0 || i >= size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag ? t.getAsString() : t.toString();
    }
    /**
     * Any number tag is converted here; the game's getInt, getDouble and getFloat read only a tag
     * of that exact type and give 0 for other numbers.
     */
    private NumericTag num(int i) { return i >= 0 && i < size() && list.get(i) instanceof NumericTag n ? n : null; }
    public int getInt(int i) { NumericTag n = num(i); return n == null ? 0 : n.getAsInt(); }
    public double getDouble(int i) { NumericTag n = num(i); return n == null ? 0 : n.getAsDouble(); }
    public float getFloat(int i) { NumericTag n = num(i); return n == null ? 0 : n.getAsFloat(); }

    @Override public ListTag copy() {
        ListTag l = new ListTag();
        for (Tag t : list) l.add(t.copy());
        return l;
    }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) sb.append(i > 0 ? "," : "").append(list.get(i));
        return sb.append(']').toString();
    }
    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
}
