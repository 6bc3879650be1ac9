// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferUploader, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.RenderType;

/** "Draws" a mesh: counts its vertices under the active render type (or the immediate mode). */
public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        if (mesh == null) return;
        RenderType active = RenderType.activeRenderType();
        String name = active != null ? active.toString()
                : "immediate/" + mesh.mode().name().toLowerCase() + "/" + mesh.format();
        RenderType.recordVertices(name, mesh.vertexCount());
        mesh.close();
    }
}
