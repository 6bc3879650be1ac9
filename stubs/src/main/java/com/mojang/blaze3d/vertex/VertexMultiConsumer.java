// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexMultiConsumer, written from the mod's calls.
package com.mojang.blaze3d.vertex;

/** Writes each vertex to two consumers. */
public class VertexMultiConsumer {
    public static VertexConsumer create(VertexConsumer first, VertexConsumer second) {
        // The same consumer passed twice gets each vertex twice here; Minecraft rejects duplicate
        // delegates with an IllegalArgumentException.
        return new Double(first, second);
    }

    private record Double(VertexConsumer a, VertexConsumer b) implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) { a.addVertex(x, y, z); b.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int r, int g, int bl, int al) { a.setColor(r, g, bl, al); b.setColor(r, g, bl, al); return this; }
        @Override public VertexConsumer setUv(float u, float v) { a.setUv(u, v); b.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { a.setUv1(u, v); b.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { a.setUv2(u, v); b.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { a.setNormal(x, y, z); b.setNormal(x, y, z); return this; }
    }
}
