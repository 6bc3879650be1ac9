package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.registry.ModEntities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pre-renders each companion entity model into an offscreen framebuffer and
 * caches the result as a 64x64 RGBA {@link DynamicTexture} for use as a
 * chat head.
 *
 * <p>All OpenGL operations are deferred to the render thread — callers on any
 * thread get {@code null} until the texture is ready.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class CompanionChatHeads {

    private static final int RES = 64;

    private static final float HEAD_SCALE = 140.0f;
    private static final float HEAD_Y_FACTOR = 0.90f;

    private CompanionChatHeads() {
    }

    private enum State {
        RENDERING, READY, FAILED
    }

    // key = profile id string
    private static final Map<String, State> STATE = new ConcurrentHashMap<>();
    private static final Map<String, ResourceLocation> TEXTURES = new ConcurrentHashMap<>();

    /**
     * Returns the chat-head texture for the given profile id, or {@code null}
     * if it hasn't been generated yet. The first call per id kicks off the
     * async render on the main thread.
     */
    public static ResourceLocation get(ResourceLocation id) {
        String key = id.toString();
        State state = STATE.get(key);
        if (state == State.READY) {
            return TEXTURES.get(key);
        }
        if (state == null) {
            // RENDERING is stored before scheduling, so later calls for the same id return null
            // without queueing a second render.
            STATE.put(key, State.RENDERING);
            // Defer OpenGL work to the main thread.
            Minecraft.getInstance().execute(() -> renderHead(id, key));
        }
        return null;
    }

    /**
     * Actual render — must run on the render thread.
     */
    private static void renderHead(ResourceLocation id, String key) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Removing the state rather than marking it FAILED lets the next call retry once a
            // level exists.
            STATE.remove(key);
            return;
        }

        // Create a temporary dummy entity for rendering only.
        CompanionEntity dummy;
        try {
            // Any failure to create the entity is treated like a null result and marks the id
            // FAILED, so it is never retried.
            dummy = ModEntities.COMPANION.get().create(level);
        } catch (Exception e) {
            dummy = null;
        }
        if (dummy == null) {
            STATE.put(key, State.FAILED);
            return;
        }
        dummy.setProfileId(id.toString());
        // Every current and previous yaw is set to 180, so interpolation at any partial tick gives
        // the same facing.
        dummy.setYRot(180.0f);
        dummy.yRotO = 180.0f;
        dummy.yBodyRotO = 180.0f;
        dummy.yBodyRot = 180.0f;
        dummy.yHeadRotO = 180.0f;
        dummy.yHeadRot = 180.0f;
        dummy.setXRot(0.0f);
        dummy.xRotO = 0.0f;

        TextureTarget target = new TextureTarget(RES, RES, true, Minecraft.ON_OSX);
        RenderTarget main = mc.getMainRenderTarget();

        // The projection and model-view are saved here, and the finally block restores both
        // whatever happens in between.
        RenderSystem.backupProjectionMatrix();
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        mvStack.pushMatrix();

        try {
            // Bind offscreen target.
            target.setClearColor(0, 0, 0, 0);
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);

            // No scissor — let the model render full-size into the square.

            // Projection: orthographic top-left, standard GUI pipeline.
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(0, RES, RES, 0, -3000, 3000),
                    VertexSorting.ORTHOGRAPHIC_Z);
            // The model-view is reset to identity so that only the ortho projection and the
            // inventory renderer place the model.
            mvStack.identity();
            RenderSystem.applyModelViewMatrix();

            var graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());

            // Render the entity face-forward via the vanilla inventory method.
            Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
            Vector3f lift = new Vector3f(
                    0, dummy.getBbHeight() * HEAD_Y_FACTOR, 0);
            InventoryScreen
                    .renderEntityInInventory(graphics,
                            RES / 2.0f, RES / 2.0f,
                            HEAD_SCALE,
                            lift,
                            pose, (Quaternionf) null, dummy);
            graphics.flush();

            // Read back pixels.
            NativeImage image = new NativeImage(RES, RES, false);
            RenderSystem.bindTexture(target.getColorTextureId());
            // The framebuffer is read bottom-up in GL order, so the image is flipped to put row 0
            // at the top.
            image.downloadTexture(0, false);
            image.flipY();

            // The texture name is built from the id, so wanderers:foo becomes
            // wanderers:chathead/wanderers_foo.
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(
                    "wanderers", "chathead/"
                            + id.getNamespace() + "_" + id.getPath());
            mc.getTextureManager().register(rl, new DynamicTexture(image));
            TEXTURES.put(key, rl);
            STATE.put(key, State.READY);
        } catch (Exception e) {
            STATE.put(key, State.FAILED);
            Wanderers.LOGGER.warn(
                    "[Wanderers] Could not render chat head for {}: {}",
                    key, e.toString());
        } finally {
            mvStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            // The main target is rebound on both the success and the failure path, so later frames
            // draw to the screen again.
            main.bindWrite(true);
            RenderSystem.restoreProjectionMatrix();
            // Only the framebuffer is freed; the downloaded image now belongs to the registered
            // DynamicTexture.
            target.destroyBuffers();
        }
    }

    /**
     * Exposes the render texture resolution (always a square).
     */
    public static int resolution() {
        return RES;
    }
}
