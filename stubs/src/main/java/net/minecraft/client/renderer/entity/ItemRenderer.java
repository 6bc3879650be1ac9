// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.joml.Matrix4f;

/** Draws an item as one flat, two-sided quad with the item's texture (recorded per item). */
public class ItemRenderer {
    public ItemRenderer() {
    }

    /** Held by an entity: drawn the same way (the hand only mirrors the quad). */
    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                             PoseStack poseStack, MultiBufferSource buffer, Level level, int packedLight,
                             int packedOverlay, int seed) {
        // The entity and hand are dropped here; in Minecraft they pick the left-hand transform and
        // feed the model overrides.
        renderStatic(stack, context, packedLight, packedOverlay, poseStack, buffer, level, seed);
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                             PoseStack poseStack, MultiBufferSource buffer, Level level, int seed) {
        // Display context, level and seed have no effect here; Minecraft uses the context to
        // choose the model's display transform.
        if (stack == null || stack.isEmpty()) return;
        ResourceLocation id = Items.idOf(stack.getItem());
        ResourceLocation tex = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png");
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutout(tex));
        PoseStack.Pose pose = poseStack.last();
        Matrix4f m = pose.pose();
        float[][] quad = {{-0.5f, -0.5f, 0, 1}, {0.5f, -0.5f, 1, 1}, {0.5f, 0.5f, 1, 0}, {-0.5f, 0.5f, 0, 0}};
        for (int side = 0; side < 2; side++)
            for (int i = 0; i < 4; i++) {
                float[] v = quad[side == 0 ? i : 3 - i];
                vc.addVertex(m, v[0], v[1], 0).setColor(-1).setUv(v[2], v[3]).setOverlay(packedOverlay)
                        .setLight(packedLight).setNormal(pose, 0, 0, side == 0 ? 1 : -1);
            }
    }
}
