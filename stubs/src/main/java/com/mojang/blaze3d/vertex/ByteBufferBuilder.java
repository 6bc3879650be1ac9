// Stand-in for Mojang's com.mojang.blaze3d.vertex.ByteBufferBuilder, written from the mod's calls.
package com.mojang.blaze3d.vertex;

/** Backing memory of a BufferBuilder; the stand-in keeps only the requested capacity. */
public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    @Override
    public void close() {
    }
}
