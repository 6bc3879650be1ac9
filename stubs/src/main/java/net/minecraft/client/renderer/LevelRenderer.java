// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The world renderer: records which sections were marked dirty; every section counts as built. */
public class LevelRenderer {
    private final Set<String> dirtySections = new LinkedHashSet<>();
    private final Set<String> failedTypes = new LinkedHashSet<>();

    public LevelRenderer() {
    }

    public void setSectionDirty(int x, int y, int z) {
        dirtySections.add(x + "," + y + "," + z);
    }

    /** Sections marked dirty since the last call (clears them, as a rebuild would). */
    public Set<String> takeDirtySections() {
        Set<String> out = new LinkedHashSet<>(dirtySections);
        dirtySections.clear();
        return out;
    }

    /** No asynchronous compile exists: sections are ready at once. */
    public boolean hasRenderedAllSections() {
        return true;
    }

    /**
     * Draws every entity of the level through the dispatcher, camera-relative, culled by the
     * camera's frustum; the camera's own entity is skipped in first person.
     */
    public void renderEntities(ClientLevel level, Camera camera, PoseStack pose, MultiBufferSource.BufferSource buffers,
                               float partialTick) {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        dispatcher.prepare(camera);
        Vec3 cam = camera.getPosition();
        // The camera's view volume: looking along its look vector, 70 degrees, 854x480, to 512 blocks.
        Vector3f look = camera.getLookVector(), up = camera.getUpVector();
        Matrix4f view = new Matrix4f().lookAt(0, 0, 0, look.x, look.y, look.z, up.x, up.y, up.z);
        Frustum frustum = new Frustum(view, new Matrix4f().perspective((float) Math.toRadians(70), 854f / 480f, 0.05f, 512f));
        frustum.prepare(cam.x, cam.y, cam.z);
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == camera.getEntity() && !camera.isDetached()) continue;
            if (!dispatcher.shouldRender(entity, frustum, cam.x, cam.y, cam.z)) continue;
            Vec3 at = entity.getPosition(partialTick);
            float yaw = entity.yRotO + (entity.getYRot() - entity.yRotO) * partialTick;
            // Each entity draws on its own copy of the pose, so a failure cannot unbalance the stack.
            PoseStack own = new PoseStack();
            own.last().pose().set(pose.last().pose());
            own.last().normal().set(pose.last().normal());
            try {
                dispatcher.render(entity, at.x - cam.x, at.y - cam.y, at.z - cam.z, yaw, partialTick, own, buffers,
                        dispatcher.getPackedLightCoords(entity, partialTick));
            } catch (RuntimeException e) {
                // One failing renderer must not end the frame; reported once per entity type.
                if (failedTypes.add(String.valueOf(entity.getType())))
                    org.slf4j.LoggerFactory.getLogger("LevelRenderer").error("Rendering {} failed", entity, e);
            }
        }
        buffers.endBatch();
    }

    /**
     * The sky: the dimension's effects may draw it themselves (renderSky returns true); otherwise a
     * vanilla sky is recorded (sky dome, plus sun and moon for the normal sky, the end sky box).
     */
    public void renderSky(Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick, Camera camera,
                          boolean isFoggy, Runnable skyFogSetup) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        DimensionSpecialEffects effects = level.effects();
        if (effects.renderSky(level, (int) level.getGameTime(), partialTick, frustumMatrix, camera, projectionMatrix,
                isFoggy, skyFogSetup)) return;
        switch (effects.skyType()) {
            case NORMAL -> {
                skyFogSetup.run();
                RenderType.recordVertices("sky", 4 + 4 + 4);
            }
            case END -> RenderType.recordVertices("end_sky", 6 * 4);
            default -> { }
        }
    }

    /** Clouds (recorded) when the dimension has a cloud height. */
    public void renderClouds(PoseStack poseStack, Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick,
                             double camX, double camY, double camZ) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || Float.isNaN(level.effects().getCloudHeight())) return;
        RenderType.recordVertices("clouds", 4);
    }

    /** Packed light at a position: block light (the level's light with the sky fully darkened) and sky light. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        if (level == null) return LightTexture.FULL_BRIGHT;
        int block = level.getRawBrightness(pos, 15);
        int sky = level.getRawBrightness(pos, 0);
        return LightTexture.pack(block, sky);
    }
}
