// Stand-in for Mojang's com.mojang.blaze3d.systems.RenderSystem, written from the mod's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * No GL context exists: state calls only update fields that later reads return (fog, shader colour,
 * matrices, blend/depth flags). Nothing is sent to a GPU.
 */
public class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f savedProjection = new Matrix4f();
    private static VertexSorting sorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static VertexSorting savedSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};
    private static final float[] FOG_COLOR = {0f, 0f, 0f, 0f};
    private static float fogStart, fogEnd = 1f;
    private static FogShape fogShape = FogShape.SPHERE;
    private static Supplier<ShaderInstance> shader = () -> null;
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[12];
    private static final float[] CLEAR_COLOR = new float[4];
    private static final int[] VIEWPORT = new int[4];
    public static boolean blend, depthTest, cull = true, depthMask = true;
    private static int depthFunc = 515;

    /** There is never a GL context here; callers that ask skip GL work. */
    public static boolean isOnRenderThread() { return false; }

    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    /**
     * The blend-factor calls keep nothing, so only the enable flags can be read back, while the
     * game sets the GL blend function.
     */
    public static void defaultBlendFunc() { }
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) { }
    public static void blendFuncSeparate(GlStateManager.SourceFactor srcRgb, GlStateManager.DestFactor dstRgb,
                                         GlStateManager.SourceFactor srcA, GlStateManager.DestFactor dstA) { }
    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static void depthFunc(int func) { depthFunc = func; }
    public static void depthMask(boolean mask) { depthMask = mask; }
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }
    public static void activeTexture(int unit) { }
    public static void bindTexture(int id) { }
    public static void texParameter(int target, int name, int value) { }
    public static void resetTextureMatrix() { }
    /**
     * No buffer is cleared in this stub, and the recorded clear colour is never used.
     */
    public static void clear(int mask, boolean checkError) { }

    public static void clearColor(float r, float g, float b, float a) {
        CLEAR_COLOR[0] = r; CLEAR_COLOR[1] = g; CLEAR_COLOR[2] = b; CLEAR_COLOR[3] = a;
    }

    public static void viewport(int x, int y, int w, int h) {
        VIEWPORT[0] = x; VIEWPORT[1] = y; VIEWPORT[2] = w; VIEWPORT[3] = h;
    }

    public static void setShader(Supplier<ShaderInstance> s) { shader = s; }
    /**
     * The supplier runs on every call here, so the shader returned follows later changes behind
     * it; the game calls the supplier once, in setShader.
     */
    public static ShaderInstance getShader() { return shader.get(); }

    /**
     * A unit outside 0 to 11 throws ArrayIndexOutOfBoundsException here, where the game ignores
     * it.
     */
    public static void setShaderTexture(int unit, ResourceLocation tex) { TEXTURES[unit] = tex; }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a;
    }

    public static void setShaderFogStart(float v) { fogStart = v; }
    public static float getShaderFogStart() { return fogStart; }
    public static void setShaderFogEnd(float v) { fogEnd = v; }
    public static float getShaderFogEnd() { return fogEnd; }
    public static void setShaderFogShape(FogShape s) { fogShape = s; }
    public static FogShape getShaderFogShape() { return fogShape; }

    public static void setShaderFogColor(float r, float g, float b, float a) {
        FOG_COLOR[0] = r; FOG_COLOR[1] = g; FOG_COLOR[2] = b; FOG_COLOR[3] = a;
    }

    public static float[] getShaderFogColor() { return FOG_COLOR; }

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    public static Matrix4f getModelViewMatrix() { return modelViewMatrix; }

    /** Copies the top of the model-view stack into the current model-view matrix. */
    public static void applyModelViewMatrix() { modelViewMatrix = new Matrix4f(MODEL_VIEW); }

    public static Matrix4f getProjectionMatrix() { return projection; }
    public static VertexSorting getVertexSorting() { return sorting; }

    public static void setProjectionMatrix(Matrix4f m, VertexSorting s) {
        projection = new Matrix4f(m);
        sorting = s;
    }

    public static void backupProjectionMatrix() {
        savedProjection = projection;
        savedSorting = sorting;
    }

    public static void restoreProjectionMatrix() {
        projection = savedProjection;
        sorting = savedSorting;
    }
}
