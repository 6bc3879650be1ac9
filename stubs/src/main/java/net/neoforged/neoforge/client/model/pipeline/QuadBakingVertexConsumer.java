// Stand-in for NeoForge's net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer, written from the mod's calls.
package net.neoforged.neoforge.client.model.pipeline;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.IQuadTransformer;

/** Packs four vertices into a BakedQuad's int data (block vertex layout, see IQuadTransformer). */
public class QuadBakingVertexConsumer implements VertexConsumer {
    private int[] data = new int[IQuadTransformer.STRIDE * 4];
    private int vertex = -1;
    /**
     * This stub fixes the tint index at -1 for every quad, while NeoForge's consumer has a
     * setTintIndex method to change it.
     */
    private final int tintIndex = -1;
    private Direction direction = Direction.DOWN;
    private TextureAtlasSprite sprite;
    private boolean shade = true;
    private boolean hasAmbientOcclusion = true;

    public QuadBakingVertexConsumer() {
    }

    private int at(int offset) {
        return vertex * IQuadTransformer.STRIDE + offset;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (++vertex > 3) throw new IllegalStateException("A quad has four vertices");
        data[at(IQuadTransformer.POSITION)] = Float.floatToRawIntBits(x);
        data[at(IQuadTransformer.POSITION + 1)] = Float.floatToRawIntBits(y);
        data[at(IQuadTransformer.POSITION + 2)] = Float.floatToRawIntBits(z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        data[at(IQuadTransformer.COLOR)] = (a & 255) << 24 | (b & 255) << 16 | (g & 255) << 8 | r & 255;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        data[at(IQuadTransformer.UV0)] = Float.floatToRawIntBits(u);
        data[at(IQuadTransformer.UV0 + 1)] = Float.floatToRawIntBits(v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        data[at(IQuadTransformer.UV2)] = (u & 0xFFFF) | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        data[at(IQuadTransformer.NORMAL)] = ((int) (x * 127f) & 255) | ((int) (y * 127f) & 255) << 8 | ((int) (z * 127f) & 255) << 16;
        return this;
    }

    public void setDirection(Direction direction) { this.direction = direction; }
    public void setSprite(TextureAtlasSprite sprite) { this.sprite = sprite; }
    public void setShade(boolean shade) { this.shade = shade; }
    public void setHasAmbientOcclusion(boolean ao) { this.hasAmbientOcclusion = ao; }

    public BakedQuad bakeQuad() {
        if (vertex != 3) throw new IllegalStateException("Not enough vertices available. Vertices in buffer: " + (vertex + 1));
        BakedQuad quad = new BakedQuad(data, tintIndex, direction, sprite, shade, hasAmbientOcclusion);
        data = new int[IQuadTransformer.STRIDE * 4];
        vertex = -1;
        return quad;
    }
}
