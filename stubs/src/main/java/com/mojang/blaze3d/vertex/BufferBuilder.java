// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferBuilder, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.RenderType;

/**
 * Records vertices instead of writing GPU memory. A builder made for a RenderType (label set)
 * counts each vertex under that type's name as it arrives; an unlabelled one is counted when drawn.
 */
public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final String label;
    private int vertices;
    private boolean built;
    // Last vertex written (position, packed colour), handy for tests.
    public float lastX, lastY, lastZ;
    public int lastColor = -1;

    public BufferBuilder(ByteBufferBuilder memory, VertexFormat.Mode mode, VertexFormat format) {
        this(mode, format, null);
    }

    BufferBuilder(VertexFormat.Mode mode, VertexFormat format, String label) {
        this.mode = mode;
        this.format = format;
        this.label = label;
    }

    public int vertexCount() { return vertices; }
    public VertexFormat.Mode mode() { return mode; }
    public VertexFormat format() { return format; }

    /** A builder counting under a render type's name (used by buffer sources). */
    public static BufferBuilder forType(RenderType type) {
        return new BufferBuilder(type.mode(), type.format(), type.toString());
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (built) throw new IllegalStateException("Not building!");
        vertices++;
        lastX = x;
        lastY = y;
        lastZ = z;
        if (label != null) RenderType.recordVertices(label, 1);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        lastColor = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255;
        return this;
    }

    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

    /** Null when nothing was written, as the game does. */
    public MeshData build() {
        built = true;
        return vertices == 0 ? null : new MeshData(vertices, mode, format);
    }

    public MeshData buildOrThrow() {
        MeshData m = build();
        if (m == null) throw new IllegalStateException("BufferBuilder was empty");
        return m;
    }

    /** True when vertices were already counted under a render type. */
    boolean labelled() {
        return label != null;
    }
}
