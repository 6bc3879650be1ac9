// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexFormat, written from the mod's calls.
package com.mojang.blaze3d.vertex;

/** A named vertex layout; only the name matters here (nothing is uploaded). */
public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        LINES(2), TRIANGLES(3), TRIANGLE_FAN(3), QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
