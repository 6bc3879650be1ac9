// Stand-in for Mojang's com.mojang.blaze3d.vertex.MeshData, written from the mod's calls.
package com.mojang.blaze3d.vertex;

/** A finished batch of vertices: how many, in which mode and format. */
public class MeshData implements AutoCloseable {
    private final int vertexCount;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private boolean closed;

    public MeshData(int vertexCount, VertexFormat.Mode mode, VertexFormat format) {
        this.vertexCount = vertexCount;
        this.mode = mode;
        this.format = format;
    }

    public int vertexCount() { return vertexCount; }
    public VertexFormat.Mode mode() { return mode; }
    public VertexFormat format() { return format; }

    /** The stand-in keeps no vertex positions and draws no pixels, so there is no order to change. */
    public void sortQuads(ByteBufferBuilder indexBuffer, VertexSorting sorting) {
    }

    @Override
    public void close() {
        closed = true;
    }
}
