// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

/**
 * Holds one renderer per entity type (made from the registered providers) and draws entities
 * relative to the camera.
 */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
    private final Map<PlayerSkin.Model, EntityRenderer<?>> playerRenderers = new LinkedHashMap<>();
    public Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();

    public EntityRenderDispatcher() {
    }

    /** Registers a provider (RegisterRenderers); renderers are made by createRenderers. */
    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        providers.put(type, provider);
    }

    public void createRenderers(EntityRendererProvider.Context context) {
        renderers.clear();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        playerRenderers.clear();
        playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
    }

    /** Registers all providers and builds the renderers with the client's item/block renderers and font. */
    public void registerAll(Map<EntityType<?>, EntityRendererProvider<?>> all) {
        providers.putAll(all);
        Minecraft mc = Minecraft.getInstance();
        createRenderers(new EntityRendererProvider.Context(this, mc.getItemRenderer(), mc.getBlockRenderer(), mc.font));
    }

    public Map<PlayerSkin.Model, EntityRenderer<?>> getSkinMap() {
        return playerRenderers;
    }

    public Map<EntityType<?>, EntityRenderer<?>> getRenderers() {
        return renderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        // Every player gets the wide-arm renderer here, while Minecraft picks the wide or slim
        // renderer from the player's skin model.
        if (entity instanceof AbstractClientPlayer) return (EntityRenderer<? super T>) playerRenderers.get(PlayerSkin.Model.WIDE);
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /** Sets the camera used for orientation and distances (once per frame). */
    public void prepare(Camera camera) {
        this.camera = camera;
        this.cameraOrientation = new Quaternionf(camera.rotation());
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    public double distanceToSqr(Entity entity) {
        // Without a prepared camera this gives 0, so every entity counts as at the camera;
        // Minecraft has no such fallback.
        return camera == null ? 0 : camera.getPosition().distanceToSqr(entity.position());
    }

    public double distanceToSqr(double x, double y, double z) {
        return camera == null ? 0 : camera.getPosition().distanceToSqr(x, y, z);
    }

    /** Whether the entity's renderer wants it drawn this frame. */
    @SuppressWarnings("unchecked")
    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<E> r = (EntityRenderer<E>) getRenderer(entity);
        return r != null && r.shouldRender(entity, frustum, camX, camY, camZ);
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        EntityRenderer<E> r = (EntityRenderer<E>) getRenderer(entity);
        return r == null ? 0 : r.getPackedLightCoords(entity, partialTick);
    }

    private static final RenderType SHADOW = RenderType.create("entity_shadow", DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 1536, false, false, RenderType.CompositeState.builder().createCompositeState(false));

    /** The round shadow under the entity: one ground quad of the renderer's shadow radius. */
    private static void renderShadow(PoseStack poseStack, MultiBufferSource buffers, float radius, float strength) {
        // The shadow here is one flat square at the entity's feet with half the strength as alpha;
        // Minecraft projects a round shadow texture onto the blocks below, fading it with height
        // and distance.
        PoseStack.Pose pose = poseStack.last();
        VertexConsumer vc = buffers.getBuffer(SHADOW);
        float[][] c = {{-radius, -radius}, {-radius, radius}, {radius, radius}, {radius, -radius}};
        for (float[] p : c)
            vc.addVertex(pose, p[0], 0.01f, p[1]).setColor(1f, 1f, 1f, strength * 0.5f).setUv(0, 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(pose, 0, 1, 0);
    }

    /** Draws the entity at (x, y, z) relative to the camera. */
    @SuppressWarnings("unchecked")
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<E> r = (EntityRenderer<E>) getRenderer(entity);
        if (r == null) return;
        poseStack.pushPose();
        // Minecraft also adds the renderer's render offset here and draws flames on burning
        // entities; this stub does neither.
        poseStack.translate(x, y, z);
        r.render(entity, yaw, partialTick, poseStack, buffers, packedLight);
        if (r.shadowRadius > 0 && !entity.isInvisible()) renderShadow(poseStack, buffers, r.shadowRadius, r.shadowStrength);
        poseStack.popPose();
    }
}
