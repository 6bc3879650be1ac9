/*
 * Client renderer for the tornado: it culls against a box sized to the funnel and passes each
 * frame to the shared effects helper.
 */
package com.lanvetix.wanderers.boss.hypostasis;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/** Draws the tornado; the drawing itself is done by {@link HypostasisFx#drawTornado}. */
public class WindTornadoRenderer extends EntityRenderer<WindTornado> {

    public WindTornadoRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(WindTornado e, Frustum f,
                                double x, double y, double z) {
        // The culling box is fixed at 6 blocks wide and 6 tall from the entity's feet, so the
        // funnel keeps drawing while only its top or edge is on screen.
        return f.isVisible(new AABB(e.getX() - 3, e.getY(), e.getZ() - 3,
                e.getX() + 3, e.getY() + 6, e.getZ() + 3));
    }

    @Override
    public void render(WindTornado e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Only the entity, partial tick, pose stack and buffers are passed on.
        HypostasisFx.drawTornado(e, partialTick, pose, buffers);
    }

    @Override
    public ResourceLocation getTextureLocation(WindTornado e) {
        // render never binds this texture; it only fills the abstract getter.
        return ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    }
}
