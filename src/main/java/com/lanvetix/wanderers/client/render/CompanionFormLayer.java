package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import com.lanvetix.wanderers.lib.geckolib.animation.RawAnimation;
import com.lanvetix.wanderers.lib.geckolib.cache.object.BakedGeoModel;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoRenderer;
import com.lanvetix.wanderers.lib.geckolib.renderer.layer.GeoRenderLayer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the form-change effect over a companion for a short window after she
 * changes form, playing the "to_" clip for the form she changed into.
 */
@OnlyIn(Dist.CLIENT)
public final class CompanionFormLayer extends GeoRenderLayer<CompanionEntity> {

    /** How long the effect shows after a form change, in ticks. */
    private static final int SHOW_TICKS = 32;

    private final FormTransformObject light = new FormTransformObject();
    private final FormTransformRenderer lightRenderer = new FormTransformRenderer();
    /** The change tick each companion's clip was last started for, so each
     *  change triggers the clip only once. */
    private final Map<CompanionEntity, Integer> started = new WeakHashMap<>();

    public CompanionFormLayer(GeoRenderer<CompanionEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, CompanionEntity entity, BakedGeoModel bakedModel,
                       @Nullable RenderType renderType,
                       MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        int since = entity.ticksSinceFormChange();
        // Negative means no change is recorded; the effect shows for ticks 0 to 31 after a change.
        if (since < 0 || since >= SHOW_TICKS) return;

        // Only profiles with forms show the effect.
        if (CompanionRegistry
                .formsOf(ResourceLocation.parse(entity.getProfileId())).isEmpty()) {
            return;
        }

        // Skip when the effect's model or animations are missing.
        light.bearer = entity;
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        if (rm.getResource(FormTransformModel.model(light)).isEmpty()) return;
        if (rm.getResource(FormTransformModel.animations(light)).isEmpty()) return;

        // Fire the oneshot once, when the change is first seen.
        int changeTick = entity.tickCount - since;
        Integer started = this.started.get(entity);
        if (started == null || started != changeTick) {
            this.started.put(entity, changeTick);
            // An empty form means a return to base, which plays "to_base".
            String clip = "to_" + (entity.getForm().isEmpty() ? "base" : entity.getForm());
            // Looked up under the companion's id, so each companion drives its own controller on
            // the shared effect object.
            AnimationController<?> controller = light.getAnimatableInstanceCache()
                    .getManagerForId(entity.getId()).getAnimationControllers().get("transform");
            if (controller != null) {
                controller.triggerableAnim(clip,
                        RawAnimation
                                .begin().thenPlayAndHold(clip));
                controller.tryTriggerAnimation(clip);
            }
        }

        poseStack.pushPose();
        // Turn the effect to follow her body yaw.
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        // Yaw is interpolated by partial tick so the effect does not jitter between ticks.
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
        // Renders inside the caller's pose, so it follows the companion's position.
        lightRenderer.render(poseStack, light, bufferSource, null, null, packedLight, partialTick);
        poseStack.popPose();
    }
}
