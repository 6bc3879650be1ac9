package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvetix.wanderers.client.cinema.CinemaPlayer;
import com.lanvetix.wanderers.client.fx.KurageFieldFx;
import com.lanvetix.wanderers.companion.BakeKurageEntity;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the kurage model and its field effect.
 *
 * The model is skipped while a camera is close to its centre, so it does not fill the lens. The
 * field effect is still drawn there, except during the Iris shadow pass.
 */
public class BakeKurageRenderer extends GeoEntityRenderer<BakeKurageEntity> {

    public BakeKurageRenderer(EntityRendererProvider.Context context) {
		super(context, new BakeKurageModel());
		// Zero radius means no ground shadow is drawn.
		this.shadowRadius = 0.0f;
	}

	@Override
	public void render(BakeKurageEntity entity, float entityYaw, float partialTick,
					   PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		Vec3 lens = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		Vec3 centre = entity.getBoundingBox().getCenter();
		boolean inTheShot = CinemaPlayer.cameraNear(centre, 1.8)
				|| lens.distanceToSqr(centre) < 3.24;

		if (!inTheShot) {
			super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		}
		// The field is drawn even when the model was skipped above.
		if (!IrisCompat.isRenderingShadowPass()) {
			KurageFieldFx.render(entity, partialTick, poseStack, bufferSource);
		}
	}
}
