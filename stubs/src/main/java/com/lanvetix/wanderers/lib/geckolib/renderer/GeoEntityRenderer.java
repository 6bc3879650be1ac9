// Stand-in for GeckoLib's renderer.GeoEntityRenderer, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.renderer;

import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationState;
import com.lanvetix.wanderers.lib.geckolib.cache.object.BakedGeoModel;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;
import com.lanvetix.wanderers.lib.geckolib.renderer.layer.GeoRenderLayer;
import com.lanvetix.wanderers.lib.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Renders a GeckoLib entity: faces it, runs its animations and draws its bones, then its layers. */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected T animatable;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;
    protected Matrix4f entityRenderTranslations = new Matrix4f();
    protected Matrix4f modelRenderTranslations = new Matrix4f();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() { return model; }

    @Override
    public T getAnimatable() { return animatable; }

    @Override
    public long getInstanceId(T animatable) { return animatable.getId(); }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return GeoRenderer.super.getTextureLocation(animatable);
    }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight) {
        this.animatable = entity;
        defaultRender(poseStack, entity, bufferSource, null, null, entityYaw, partialTick, packedLight);
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                          VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                          int colour) {
        this.entityRenderTranslations = new Matrix4f(poseStack.last().pose());
        scaleModelForRender(scaleWidth, scaleHeight, poseStack, animatable, model, isReRender, partialTick, packedLight, packedOverlay);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType,
                               MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                               int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        LivingEntity living = animatable instanceof LivingEntity l ? l : null;
        float bodyYaw = living != null ? rotLerp(partialTick, living.yBodyRotO, living.yBodyRot)
                : rotLerp(partialTick, animatable.yRotO, animatable.getYRot());
        float ageInTicks = animatable.tickCount + partialTick;
        float limbSwingAmount = 0, limbSwing = 0;
        if (living != null && living.isAlive()) {
            limbSwingAmount = Math.min(1f, living.walkAnimation.speed(partialTick));
            limbSwing = living.walkAnimation.position(partialTick);
        }
        applyRotations(animatable, poseStack, ageInTicks, bodyYaw, partialTick, living != null ? living.getScale() : 1f);
        if (!isReRender) {
            boolean moving = !(limbSwingAmount > -0.015f && limbSwingAmount < 0.015f);
            // The state carries no tick, entity or head yaw and pitch data, which GeckoLib's
            // entity renderer sets on the AnimationState before running the animations.
            AnimationState<T> state = new AnimationState<>(animatable, limbSwing, limbSwingAmount, partialTick, moving);
            getGeoModel().handleAnimations(animatable, getInstanceId(animatable), state);
        }
        this.modelRenderTranslations = new Matrix4f(poseStack.last().pose());
        // Bones are drawn even for an invisible entity, while GeckoLib skips this draw when the
        // entity is invisible to the local player.
        GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    /** Keeps model/local/world matrices for bones that track them (effects read world positions). */
    @Override
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        RenderUtil.prepMatrixForBone(poseStack, bone);
        if (bone.isTrackingMatrices()) {
            Matrix4f pose = new Matrix4f(poseStack.last().pose());
            Matrix4f local = new Matrix4f(entityRenderTranslations).invert().mul(pose);
            bone.setModelSpaceMatrix(new Matrix4f(modelRenderTranslations).invert().mul(pose));
            bone.setLocalSpaceMatrix(local);
            Vec3 at = animatable.position();
            // The world matrix here is the entity position times the local matrix, plus the pivot
            // offset applied next; GeckoLib's world matrix has no such pivot offset.
            bone.setWorldSpaceMatrix(new Matrix4f().translation((float) at.x, (float) at.y, (float) at.z).mul(local));
            // The pivot is the bone's reference point.
            bone.getWorldSpaceMatrix().translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        }
        renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        if (!isReRender)
            applyRenderLayersForBone(poseStack, animatable, bone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        renderChildBones(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, colour);
        poseStack.popPose();
    }

    /** Faces the body's yaw; a dying entity tips over up to getDeathMaxRotation degrees. */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick,
                                  float nativeScale) {
        // Only yaw and the death tilt are applied in this stub, while GeckoLib's applyRotations
        // also turns sleeping entities, shakes shaking ones and flips those named Dinnerbone or
        // Grumm.
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180f - rotationYaw)));
        if (animatable instanceof LivingEntity living && living.deathTime > 0) {
            float f = Math.min(1f, (float) Math.sqrt((living.deathTime + partialTick - 1f) / 20f * 1.6f));
            poseStack.mulPose(new Quaternionf().rotationZ((float) Math.toRadians(f * getDeathMaxRotation(animatable))));
        }
    }

    protected float getDeathMaxRotation(T animatable) {
        return 90f;
    }

    @Override
    public int getPackedOverlay(T animatable, float u, float partialTick) {
        return animatable instanceof LivingEntity living ? LivingEntityRenderer.getOverlayCoords(living, u)
                : GeoRenderer.super.getPackedOverlay(animatable, u, partialTick);
    }

    private static float rotLerp(float t, float from, float to) {
        float d = to - from;
        d = (d % 360f + 540f) % 360f - 180f;
        return from + t * d;
    }
}
