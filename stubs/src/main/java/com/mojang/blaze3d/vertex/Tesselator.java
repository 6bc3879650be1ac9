// Stand-in for Mojang's com.mojang.blaze3d.vertex.Tesselator, written from the mod's calls.
package com.mojang.blaze3d.vertex;

/** Hands out immediate-mode builders; their vertices are counted when drawn. */
public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final ByteBufferBuilder memory = new ByteBufferBuilder(786432);

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(memory, mode, format);
    }
}
