package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvetix.wanderers.entity.TeardropEntity;
import com.lanvetix.wanderers.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client renderer for the {@link TeardropEntity}, in two parts:
 * <ul>
 *   <li>the <b>item</b> - the Teardrop of the Moon {@link ItemStack}, rendered full-bright,
 *       camera-facing, bobbing and spinning; and</li>
 *   <li>the <b>ray burst</b> - while purification is in progress, rays grow from above the item,
 *       their tips shading from purple towards blue as purification advances and fading out near
 *       its end.</li>
 * </ul>
 * The rays use {@link RenderType#dragonRays()} / {@link RenderType#dragonRaysDepth()}, drawn as
 * three-sided cones.
 */
public class TeardropRenderer extends EntityRenderer<TeardropEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("wanderers",
            "textures/item/teardrop_of_the_moon.png");

    /** {@code sqrt(3)/2}, used to build the ray cone's three rim vertices. */
    private static final float HALF_SQRT_3 = (float) (Math.sqrt(3.0D) / 2.0D);

    /** The item stack drawn as the entity's body. */
    private final ItemStack stack = new ItemStack(ModItems.TEARDROP_OF_THE_MOON.get());

    public TeardropRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(TeardropEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float purify = entity.getPurifyProgress(partialTicks);

        // -- The ray burst, drawn one block above the entity origin while purification is in progress.
        if (purify > 0.0F && purify < 1.0F) {
            poseStack.pushPose();
            poseStack.translate(0.0D, 1.0D, 0.0D);
            // Both calls start from the same seed and progress, so the depth pass follows the same
            // rays exactly.
            renderRays(poseStack, purify, buffer.getBuffer(RenderType.dragonRays()));
            renderRays(poseStack, purify, buffer.getBuffer(RenderType.dragonRaysDepth()));
            poseStack.popPose();
        }

        // -- The item, camera-facing, bobbing and gently spinning.
        poseStack.pushPose();
        float bob = Mth.sin((entity.tickCount + partialTicks) * 0.1F) * 0.06F;
        poseStack.translate(0.0D, 0.6D + bob, 0.0D);
        // The item faces the camera first; the spin after it turns the item about its on-screen
        // vertical axis.
        poseStack.mulPose(entityRenderDispatcher.cameraOrientation());
        poseStack.mulPose(Axis.YP.rotationDegrees((entity.tickCount + partialTicks) * 2.0F));
        poseStack.scale(0.72F, 0.72F, 0.72F);
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, poseStack, buffer,
                entity.level(), entity.getId());
        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * Emits the ray burst from a fixed seed, with more rays as {@code progress} rises. Called twice
     * with the two paired render types.
     */
    private static void renderRays(PoseStack poseStack, float progress, VertexConsumer buffer) {
        poseStack.pushPose();
        poseStack.scale(0.3F, 0.3F, 0.3F);
        // Past 80% progress the rays lengthen, widen and the core fades out.
        float late = Math.min(progress > 0.8F ? (progress - 0.8F) / 0.2F : 0.0F, 1.0F);
        int coreColor = FastColor.ARGB32.colorFromFloat(1.0F - late, 1.0F, 1.0F, 1.0F);
        // Tips shade from purple towards blue as progress rises.
        int tipColor = FastColor.ARGB32.colorFromFloat(1.0F, Mth.lerp(progress, 0.72F, 0.2F),
                Mth.lerp(progress, 0.1F, 0.55F), Mth.lerp(progress, 0.95F, 1.0F));

        // A fixed seed makes every frame, and both passes, draw the same rays; only progress
        // changes their number and twist.
        RandomSource rndSource = RandomSource.create(432L);
        Vector3f core = new Vector3f(); // cone apex at the origin
        Vector3f v1 = new Vector3f();
        Vector3f v2 = new Vector3f();
        Vector3f v3 = new Vector3f();
        Quaternionf quaternion = new Quaternionf();

        // Example: progress 0.5 gives floor(0.375 * 60) = 22 rays; it reaches 60 only at progress
        // 1, which is never drawn.
        int rayCount = Mth.floor((progress + progress * progress) / 2.0F * 60.0F);
        for (int l = 0; l < rayCount; ++l) {
            quaternion.rotationXYZ(rndSource.nextFloat() * (Mth.PI * 2.0F), rndSource.nextFloat() * (Mth.PI * 2.0F), rndSource.nextFloat() * (Mth.PI * 2.0F))
                    .rotateXYZ(rndSource.nextFloat() * (Mth.PI * 2.0F), rndSource.nextFloat() * (Mth.PI * 2.0F), rndSource.nextFloat() * (Mth.PI * 2.0F) + progress * (Mth.PI / 2.0F));
            // Rotations build up without a push or pop, so each ray is turned relative to the
            // previous one; the outer pop undoes them all.
            poseStack.mulPose(quaternion);
            float rayLength = rndSource.nextFloat() * 20.0F + 5.0F + late * 10.0F;
            float rayWidth = rndSource.nextFloat() * 2.0F + 1.0F + late * 2.0F;
            // The three rim points lie 120 degrees apart on a circle of radius rayWidth at height
            // rayLength.
            v1.set(-HALF_SQRT_3 * rayWidth, rayLength, -0.5F * rayWidth);
            v2.set(HALF_SQRT_3 * rayWidth, rayLength, -0.5F * rayWidth);
            v3.set(0.0F, rayLength, rayWidth);
            PoseStack.Pose pose = poseStack.last();
            // The three sides of the cone, each a triangle from the core to two rim vertices.
            buffer.addVertex(pose, core).setColor(coreColor);
            buffer.addVertex(pose, v1).setColor(tipColor);
            buffer.addVertex(pose, v2).setColor(tipColor);
            buffer.addVertex(pose, core).setColor(coreColor);
            buffer.addVertex(pose, v2).setColor(tipColor);
            buffer.addVertex(pose, v3).setColor(tipColor);
            buffer.addVertex(pose, core).setColor(coreColor);
            buffer.addVertex(pose, v3).setColor(tipColor);
            buffer.addVertex(pose, v1).setColor(tipColor);
        }
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(TeardropEntity entity) {
        return TEXTURE;
    }
}
