// Stand-in for Minecraft's net.minecraft.client.renderer.entity.DisplayRenderer, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Display;

/** Display entities; the block display draws its block state. */
public abstract class DisplayRenderer<T extends Display> extends EntityRenderer<T> {
    protected DisplayRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    }

    public static class BlockDisplayRenderer extends DisplayRenderer<Display.BlockDisplay> {
        private final BlockRenderDispatcher blockRenderer;

        public BlockDisplayRenderer(EntityRendererProvider.Context context) {
            super(context);
            this.blockRenderer = context.getBlockRenderDispatcher();
        }

        @Override
        public void render(Display.BlockDisplay entity, float entityYaw, float partialTick, PoseStack poseStack,
                           MultiBufferSource buffer, int packedLight) {
            // The state is drawn straight at the given pose; Minecraft first applies the display's
            // billboard, transformation and brightness override, which this stub ignores.
            if (blockRenderer != null)
                blockRenderer.renderSingleBlock(entity.getBlockState(), poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);
            super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        }
    }
}
