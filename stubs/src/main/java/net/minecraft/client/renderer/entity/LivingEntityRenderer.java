// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Quaternionf;

/** Draws a living entity's model (facing, flipped as the game does), then its layers. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                       int packedLight) {
        if (NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, poseStack, buffer, packedLight)).isCanceled())
            return;
        poseStack.pushPose();
        float bodyRot = entity.yBodyRotO + (entity.yBodyRot - entity.yBodyRotO) * partialTick;
        float ageInTicks = entity.tickCount + partialTick;
        // Only body yaw turns the model here; Minecraft's setup also tips dying entities over and
        // applies the entity's scale.
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180f - bodyRot)));
        poseStack.scale(-1f, -1f, 1f);
        poseStack.translate(0f, -1.501f, 0f);
        float limbSpeed = Math.min(entity.walkAnimation.speed(partialTick), 1f);
        float limbPos = entity.walkAnimation.position(partialTick);
        model.prepareMobModel(entity, limbPos, limbSpeed, partialTick);
        // Head yaw is always 0 here, so heads face along the body; Minecraft passes the
        // interpolated head rotation minus the body rotation.
        model.setupAnim(entity, limbPos, limbSpeed, ageInTicks, 0f, entity.getViewXRot(partialTick));
        if (!entity.isInvisible()) {
            RenderType type = RenderType.entityCutoutNoCull(getTextureLocation(entity));
            model.renderToBuffer(poseStack, buffer.getBuffer(type), packedLight, getOverlayCoords(entity, 0f), -1);
        }
        for (RenderLayer<T, M> layer : layers)
            layer.render(poseStack, buffer, packedLight, entity, limbPos, limbSpeed, partialTick, ageInTicks, 0f,
                    entity.getViewXRot(partialTick));
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTick, poseStack, buffer, packedLight));
    }

    public static int getOverlayCoords(LivingEntity entity, float whiteOverlay) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlay), OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }
}
