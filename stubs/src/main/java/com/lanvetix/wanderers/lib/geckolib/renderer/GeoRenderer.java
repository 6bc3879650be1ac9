// Stand-in for GeckoLib's renderer.GeoRenderer, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.renderer;

import com.lanvetix.wanderers.lib.geckolib.GeckoLibConstants;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.cache.GeckoLibCache;
import com.lanvetix.wanderers.lib.geckolib.cache.object.BakedGeoModel;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoCube;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoQuad;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoVertex;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;
import com.lanvetix.wanderers.lib.geckolib.renderer.layer.GeoRenderLayer;
import com.lanvetix.wanderers.lib.geckolib.util.Color;
import com.lanvetix.wanderers.lib.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The GeckoLib render pipeline: runs the model's animations, walks the bones and emits each cube's
 * quads to the vertex consumer; quads painted with a material are deferred to the model's
 * material batch and drawn after the model.
 */
public interface GeoRenderer<T extends GeoAnimatable> {
    GeoModel<T> getGeoModel();

    T getAnimatable();

    List<GeoRenderLayer<T>> getRenderLayers();

    default long getInstanceId(T animatable) {
        return animatable.hashCode();
    }

    default ResourceLocation getTextureLocation(T animatable) {
        return getGeoModel().getTextureResource(animatable, this);
    }

    default RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return getGeoModel().getRenderType(animatable, texture);
    }

    default Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return Color.WHITE;
    }

    default int getPackedOverlay(T animatable, float u, float partialTick) {
        return OverlayTexture.NO_OVERLAY;
    }

    default void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack, T animatable,
                                     BakedGeoModel model, boolean isReRender, float partialTick, int packedLight,
                                     int packedOverlay) {
        if (widthScale != 1 || heightScale != 1) poseStack.scale(widthScale, heightScale, widthScale);
    }

    /** The whole render of one animatable. */
    default void defaultRender(PoseStack poseStack, T animatable, MultiBufferSource bufferSource, RenderType renderType,
                               VertexConsumer buffer, float yaw, float partialTick, int packedLight) {
        ResourceLocation modelId = getGeoModel().getModelResource(animatable, this);
        if (!GeckoLibCache.getBakedModels().containsKey(modelId)) {
            // A model id with no loaded model is logged once and skipped, so nothing is drawn,
            // where GeckoLib reaches getBakedModel here and throws for it.
            if (Materials.MISSING.add(modelId)) GeckoLibConstants.LOGGER.warn("No model loaded for {}; not drawn", modelId);
            return;
        }
        poseStack.pushPose();
        int colour = getRenderColor(animatable, partialTick, packedLight).argbInt();
        int packedOverlay = getPackedOverlay(animatable, 0, partialTick);
        BakedGeoModel model = getGeoModel().getBakedModel(modelId);
        if (renderType == null) renderType = getRenderType(animatable, getTextureLocation(animatable), bufferSource, partialTick);
        if (buffer == null && renderType != null) buffer = bufferSource.getBuffer(renderType);
        // No pre- or post-render events fire and there is no preApplyRenderLayers or renderFinal
        // step, all of which GeckoLib's defaultRender runs around actuallyRender.
        preRender(poseStack, animatable, model, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, colour);
        Materials.begin(model.materials(), false);
        Object batch;
        try {
            actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, false, partialTick, packedLight,
                    packedOverlay, colour);
        } finally {
            batch = Materials.end();
        }
        Materials.flush(batch, this, animatable, renderType, bufferSource, partialTick);
        applyRenderLayers(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        postRender(poseStack, animatable, model, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    default void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                           VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                           int colour) {
    }

    default void postRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                            VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                            int colour) {
    }

    default void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType,
                                MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                                int packedLight, int packedOverlay, int colour) {
        for (GeoBone bone : model.topLevelBones())
            renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick,
                    packedLight, packedOverlay, colour);
    }

    /** Draws the model again with another render type/buffer (layers); material quads are skipped. */
    default void reRender(BakedGeoModel model, PoseStack poseStack, MultiBufferSource bufferSource, T animatable,
                          RenderType renderType, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay,
                          int colour) {
        poseStack.pushPose();
        preRender(poseStack, animatable, model, bufferSource, buffer, true, partialTick, packedLight, packedOverlay, colour);
        Materials.begin(model.materials(), true);
        try {
            actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, true, partialTick, packedLight,
                    packedOverlay, colour);
        } finally {
            Materials.end();
        }
        postRender(poseStack, animatable, model, bufferSource, buffer, true, partialTick, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    default void applyRenderLayers(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType,
                                   MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
                                   int packedOverlay) {
        for (GeoRenderLayer<T> layer : getRenderLayers())
            layer.render(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
    }

    default void applyRenderLayersForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                          MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                                          int packedLight, int packedOverlay) {
        for (GeoRenderLayer<T> layer : getRenderLayers())
            layer.renderForBone(poseStack, animatable, bone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
    }

    default void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                   MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                   float partialTick, int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        RenderUtil.prepMatrixForBone(poseStack, bone);
        renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        if (!isReRender)
            applyRenderLayersForBone(poseStack, animatable, bone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        renderChildBones(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, colour);
        poseStack.popPose();
    }

    default void renderChildBones(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay, int colour) {
        if (bone.isHidingChildren()) return;
        for (GeoBone child : bone.getChildBones())
            renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender, partialTick,
                    packedLight, packedOverlay, colour);
    }

    default void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
                                   int packedOverlay, int colour) {
        if (bone.isHidden()) return;
        for (GeoCube cube : bone.getCubes()) {
            poseStack.pushPose();
            renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
            poseStack.popPose();
        }
    }

    default void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
                            int colour) {
        RenderUtil.translateToPivotPoint(poseStack, cube);
        RenderUtil.rotateMatrixAroundCube(poseStack, cube);
        RenderUtil.translateAwayFromPivotPoint(poseStack, cube);
        Matrix3f normalMatrix = poseStack.last().normal();
        Matrix4f pose = new Matrix4f(poseStack.last().pose());
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) continue;
            // GeckoLib also corrects this normal for flat cubes with inverted size via
            // fixInvertedFlatCube, which this stub does not do.
            Vector3f normal = normalMatrix.transform(new Vector3f(quad.normal()));
            // Quads with a material index go to the mod's open GeoMaterialBatch and are drawn
            // after the model; GeckoLib's quads have no material and are all written to the buffer
            // here.
            if (quad.material() >= 0 && !Materials.drawInPlace() && Materials.defer(quad, pose, normal, packedLight, packedOverlay, colour))
                continue;
            // A null buffer skips the quad in this stub, while GeckoLib writes to the buffer
            // without this check.
            if (buffer != null) createVerticesOfQuad(quad, pose, normal, buffer, packedLight, packedOverlay, colour);
        }
    }

    default void createVerticesOfQuad(GeoQuad quad, Matrix4f pose, Vector3f normal, VertexConsumer buffer, int packedLight,
                                      int packedOverlay, int colour) {
        for (GeoVertex vertex : quad.vertices()) {
            Vector3f p = vertex.position();
            Vector4f v = pose.transform(new Vector4f(p.x(), p.y(), p.z(), 1f));
            buffer.addVertex(v.x(), v.y(), v.z()).setColor(colour).setUv(vertex.texU(), vertex.texV())
                    .setOverlay(packedOverlay).setLight(packedLight).setNormal(normal.x(), normal.y(), normal.z());
        }
    }

    /**
     * Access to the mod's own GeoMaterialBatch (same package, but outside the stand-in's sources,
     * so reached by reflection).
     */
    final class Materials {
        static final Set<ResourceLocation> MISSING = ConcurrentHashMap.newKeySet();
        private static Class<?> type;
        private static Method begin, end, current, defer, flush;
        private static Field drawInPlace;

        private Materials() {
        }

        private static boolean ready() {
            // When GeoMaterialBatch cannot be found, type becomes Object.class so the lookup runs
            // only once, and every hook then does nothing, leaving all quads drawn in place as
            // GeckoLib draws them.
            if (type != null) return begin != null;
            try {
                type = Class.forName("com.lanvetix.wanderers.lib.geckolib.renderer.GeoMaterialBatch");
                begin = type.getDeclaredMethod("begin", List.class, boolean.class);
                end = type.getDeclaredMethod("end");
                current = type.getDeclaredMethod("current");
                defer = type.getDeclaredMethod("defer", GeoQuad.class, Matrix4f.class, Vector3f.class, int.class, int.class, int.class);
                for (Method m : type.getDeclaredMethods()) if (m.getName().equals("flush")) flush = m;
                drawInPlace = type.getField("drawInPlace");
                for (Method m : new Method[]{begin, end, current, defer, flush}) m.setAccessible(true);
                return true;
            } catch (ReflectiveOperationException e) {
                type = Object.class;
                begin = null;
                return false;
            }
        }

        private static Object call(Method m, Object target, Object... args) {
            try {
                return m.invoke(target, args);
            } catch (ReflectiveOperationException e) {
                Throwable c = e.getCause() != null ? e.getCause() : e;
                if (c instanceof RuntimeException r) throw r;
                throw new IllegalStateException(c);
            }
        }

        static void begin(List<?> materials, boolean skip) {
            if (ready()) call(begin, null, materials, skip);
        }

        static Object end() {
            return ready() ? call(end, null) : null;
        }

        static boolean drawInPlace() {
            try {
                return ready() && drawInPlace.getBoolean(null);
            } catch (IllegalAccessException e) {
                return false;
            }
        }

        /** Hands the quad to the open batch; false when no batch is open (draw it in place). */
        static boolean defer(GeoQuad quad, Matrix4f pose, Vector3f normal, int light, int overlay, int colour) {
            if (!ready()) return false;
            Object batch = call(current, null);
            if (batch == null) return false;
            call(defer, batch, quad, pose, normal, light, overlay, colour);
            return true;
        }

        static void flush(Object batch, GeoRenderer<?> renderer, GeoAnimatable animatable, RenderType mainType,
                          MultiBufferSource bufferSource, float partialTick) {
            if (batch != null && ready()) call(flush, batch, renderer, animatable, mainType, bufferSource, partialTick);
        }
    }
}
