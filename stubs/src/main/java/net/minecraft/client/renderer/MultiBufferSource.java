// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SequencedMap;

/** Hands out one vertex consumer per render type; vertices are counted per type (see RenderType.record). */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder shared) {
        return new BufferSource(shared, new LinkedHashMap<>());
    }

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final LinkedHashMap<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();

        public BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return startedBuilders.computeIfAbsent(type, BufferBuilder::forType);
        }

        public void endLastBatch() {
            if (startedBuilders.isEmpty()) return;
            endBatch(startedBuilders.sequencedKeySet().getLast());
        }

        public void endBatch() {
            for (RenderType t : new java.util.ArrayList<>(startedBuilders.keySet())) endBatch(t);
        }

        /** "Draws" the type's pending vertices: runs its state setup/clear (they were counted as written). */
        public void endBatch(RenderType type) {
            BufferBuilder b = startedBuilders.remove(type);
            if (b == null || b.vertexCount() == 0) return;
            type.setupRenderState();
            type.clearRenderState();
        }
    }
}
