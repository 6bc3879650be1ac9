// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Draws one entity type. The base draws nothing but the name tag when one shows. */
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1f;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    /** Culls against the frustum with the entity's culling box (inflated by half a block). */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        if (frustum == null) return true;
        AABB box = entity.getBoundingBoxForCulling().inflate(0.5);
        return frustum.isVisible(box);
    }

    /** Draws the name tag when the entity shows one (custom name set and visible). */
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                       int packedLight) {
        if (shouldShowName(entity)) renderNameTag(entity, entity.getDisplayName(), poseStack, buffer, packedLight);
    }

    protected boolean shouldShowName(T entity) {
        return entity.hasCustomName() && entity.isCustomNameVisible();
    }

    protected void renderNameTag(T entity, Component name, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (font == null || entityRenderDispatcher.distanceToSqr(entity) > 4096.0) return;
        poseStack.pushPose();
        poseStack.translate(0f, entity.getBbHeight() + 0.5f, 0f);
        poseStack.mulPose(entityRenderDispatcher.cameraOrientation());
        poseStack.scale(0.025f, -0.025f, 0.025f);
        font.drawInBatch(name, -font.width(name) / 2f, 0, 0x20FFFFFF, false, poseStack.last().pose(), buffer,
                Font.DisplayMode.SEE_THROUGH, 0x40000000, packedLight);
        poseStack.popPose();
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public Font getFont() {
        return font;
    }

    /** Light at the entity's block (block light 15 while it burns). */
    public final int getPackedLightCoords(T entity, float partialTick) {
        int packed = LevelRenderer.getLightColor(entity.level(), entity.blockPosition());
        return entity.isOnFire() ? LightTexture.pack(15, LightTexture.sky(packed)) : packed;
    }
}
