// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher, written from the mod's calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Matrix4f;

/** Draws a block as a unit cube with the block's texture (recorded per block). */
public class BlockRenderDispatcher {
    public BlockRenderDispatcher() {
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                  int packedOverlay) {
        // Only null and air are skipped here; Minecraft skips any state whose render shape is
        // invisible and draws the rest from their baked models, not a textured cube.
        if (state == null || state.isAir()) return;
        ResourceLocation id = Blocks.idOf(state.getBlock());
        if (id == null) id = ResourceLocation.withDefaultNamespace("missing");
        ResourceLocation tex = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/block/" + id.getPath() + ".png");
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutout(tex));
        PoseStack.Pose pose = poseStack.last();
        Matrix4f m = pose.pose();
        float[][] faces = {
                {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, -1}, {0, 0, 1, 0, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1},
                {0, 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, -1, 0, 0}, {1, 0, 0, 1, 0, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0},
                {0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0, 0, -1, 0}, {0, 1, 0, 1, 1, 0, 1, 1, 1, 0, 1, 1, 0, 1, 0}};
        for (float[] f : faces)
            for (int i = 0; i < 4; i++)
                vc.addVertex(m, f[i * 3], f[i * 3 + 1], f[i * 3 + 2]).setColor(-1).setUv(i == 1 || i == 2 ? 1 : 0, i >= 2 ? 1 : 0)
                        .setOverlay(packedOverlay).setLight(packedLight).setNormal(pose, f[12], f[13], f[14]);
    }
}
