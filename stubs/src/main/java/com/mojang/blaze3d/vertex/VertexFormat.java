// Stand-in for com.mojang.blaze3d.vertex.VertexFormat, written from the mod's calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public static class Mode {
    }
}
