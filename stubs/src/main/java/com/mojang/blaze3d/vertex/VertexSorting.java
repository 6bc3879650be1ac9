// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexSorting, written from the mod's calls.
package com.mojang.blaze3d.vertex;

/** How translucent quads would be sorted; only identity matters without a GPU. */
public final class VertexSorting {
    public static final VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting("distance_to_origin");
    public static final VertexSorting ORTHOGRAPHIC_Z = new VertexSorting("orthographic_z");
    private final String name;

    private VertexSorting(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
