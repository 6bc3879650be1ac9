package com.lanvetix.wanderers.boss.hypostasis;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/** The wind attack effects, each as a thin client renderer; the real drawing lives in
 *  {@link HypostasisFx}. One file for the two small-effect entities keeps the wiring legible. */
public final class WindFxRenderers {
    private WindFxRenderers() {}

    /** Placeholder texture; these renderers just hand the frame to {@link HypostasisFx}. */
    private static final ResourceLocation NONE =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    public static class Orb extends EntityRenderer<WindOrb> {
        public Orb(EntityRendererProvider.Context c) { super(c); }

        @Override
        public void render(WindOrb e, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
            // All drawing goes through HypostasisFx. Because super.render() is not called, the
            // default name-tag drawing does not happen.
            HypostasisFx.drawOrb(e, partial, pose, buffers);
        }

        @Override
        public ResourceLocation getTextureLocation(WindOrb e) {
            return NONE;
        }
    }

    public static class Updraft extends EntityRenderer<WindUpdraft> {
        public Updraft(EntityRendererProvider.Context c) { super(c); }

        @Override
        public boolean shouldRender(WindUpdraft e, Frustum f,
                                    double x, double y, double z) {
            // Culls against the full column, 2 blocks out on each side and up to the synced
            // height(). A tall column therefore stays drawn while its base is off screen.
            return f.isVisible(new AABB(e.getX() - 2, e.getY(), e.getZ() - 2,
                    e.getX() + 2, e.getY() + e.height(), e.getZ() + 2));
        }

        @Override
        public void render(WindUpdraft e, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
            // Draws through HypostasisFx. It reads height() on the client, which works because
            // that value is synced.
            HypostasisFx.drawUpdraft(e, partial, pose, buffers);
        }

        @Override
        public ResourceLocation getTextureLocation(WindUpdraft e) {
            return NONE;
        }
    }

}
