package com.lanvetix.wanderers.client.render;

import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * The flower is a block display: {@link DisplayRenderer.BlockDisplayRenderer} draws it the
 * vanilla way.
 */
public class MoonFlowerRenderer extends DisplayRenderer.BlockDisplayRenderer {

    /**
     * No additional state; the block display's own data decides what is drawn.
     */
    public MoonFlowerRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
