// Stand-in for Minecraft's net.minecraft.client.renderer.RenderBuffers, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

/** The client's buffer sources (Minecraft.renderBuffers()). */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(786432));

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
