// Stand-in for Minecraft's DataComponentType, written from the mod's calls.
package net.minecraft.core.component;

import net.minecraft.nbt.CompoundTag;

/** A kind of data an item stack can carry; persistent ones can write their value into NBT and read it back. */
public final class DataComponentType<T> {
    final String name;
    final Writer<T> writer;
    final Reader<T> reader;

    DataComponentType(String name, Writer<T> writer, Reader<T> reader) {
        this.name = name;
        this.writer = writer;
        this.reader = reader;
    }

    @Override public String toString() { return "minecraft:" + name; }

    interface Writer<T> { void write(CompoundTag tag, String key, T value); }

    interface Reader<T> { T read(CompoundTag tag, String key); }
}
