// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferUploader, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

/** "Draws" a mesh: counts its vertices under the active render type, else under the set shader. */
public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        if (mesh == null) return;
        RenderType active = RenderType.activeRenderType();
        ShaderInstance shader = RenderSystem.getShader();
        String name = active != null ? active.toString()
                : "immediate/" + (shader != null ? shader.getName() : mesh.format()) + "/" + mesh.mode().name().toLowerCase();
        RenderType.recordVertices(name, mesh.vertexCount());
        mesh.close();
    }
}
