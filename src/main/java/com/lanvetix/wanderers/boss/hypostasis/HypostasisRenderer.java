package com.lanvetix.wanderers.boss.hypostasis;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.DefaultedEntityGeoModel;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoEntityRenderer;
import com.lanvetix.wanderers.lib.geckolib.renderer.layer.AutoGlowingGeoLayer;

import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Renderer for the Hypostasis boss: no hurt overlay, no death roll, and the boss VFX drawn
 *  around its Core bone. */
public class HypostasisRenderer extends GeoEntityRenderer<HypostasisEntity> {

    public HypostasisRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(
                ResourceLocation.fromNamespaceAndPath(Wanderers.MODID, "hypostasis_anemo")));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        // A zero radius draws no shadow under the boss.
        this.shadowRadius = 0f;
    }

    /** No default death roll. */
    @Override
    protected float getDeathMaxRotation(HypostasisEntity animatable) {
        return 0f;
    }

    /** No white hurt-flash (or any) overlay. */
    @Override
    public int getPackedOverlay(HypostasisEntity animatable, float u, float partialTick) {
        return OverlayTexture.NO_OVERLAY;
    }

    /** Renders the model, then anchors the boss VFX at the Core bone's position relative to
     *  the entity. */
    @Override
    public void render(HypostasisEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
        // Bone world positions are only kept for bones that track their matrices.
        Optional<GeoBone> core =
                getGeoModel().getBone("Core");
        // Tracking must be on before super.render, so the Core's world position is filled during
        // this frame's render.
        core.ifPresent(b -> b.setTrackingMatrices(true));
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // Fallback offset used until the Core bone has a world position.
        Vec3 rel = new Vec3(0, 1.25, 0);
        if (core.isPresent()) {
            Vector3d w = core.get().getWorldPosition();
            // A near-zero position is taken as not yet computed, for example on the first frame,
            // and the fallback offset is kept.
            if (w.lengthSquared() > 1e-6) {
                // Converted to an offset from the interpolated entity position. A Core at y=65.3
                // over an entity at y=64 gives (0, 1.3, 0).
                rel = new Vec3(w.x, w.y, w.z)
                        .subtract(entity.getPosition(partialTick));
            }
        }
        // Drawn after the model with the same pose stack, so the VFX sits relative to the entity.
        HypostasisFx.drawBoss(entity, partialTick, poseStack, bufferSource, rel);
    }

}
