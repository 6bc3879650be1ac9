/*
 * Renders the teardrop entity as its item, turned to face the camera, bobbing and spinning at full
 * brightness. While the entity's birth progress lies strictly between 0 and 1, a burst of rays is
 * also drawn one block above it. The burst is generated from a fixed random seed, so the same rays
 * come back every frame and in both render passes. Progress alone decides how many rays there are,
 * their colour, their twist and, past 0.8, their size and core fade.
 */
package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvetix.wanderers.entity.CorruptedTeardropEntity;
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
 * The Corrupted Teardrop entity: its item floating and turning in the world, with a burst of
 * rays blooming and fading around it while it is being born.
 */
public class CorruptedTeardropRenderer extends EntityRenderer<CorruptedTeardropEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "wanderers", "textures/item/corrupted_teardrop.png");
    /**
     * sqrt(3)/2 ≈ 0.866, used to place three tip points 120° apart on a circle of radius width.
     */
    private static final float HALF_SQRT_3 = (float) (Math.sqrt(3) / 2);

    /**
     * Created once per renderer and shared by every teardrop it draws.
     */
    private final ItemStack stack = new ItemStack(ModItems.CORRUPTED_TEARDROP.get());

    public CorruptedTeardropRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation getTextureLocation(CorruptedTeardropEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(CorruptedTeardropEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float p = entity.getBirthProgress(partialTick);
        if (p > 0.0F && p < 1.0F) {
            // The ray burst, drawn in both dragon-ray render types.
            poseStack.pushPose();
            poseStack.translate(0.0, 1.0, 0.0);
            renderRays(poseStack, p, buffer.getBuffer(RenderType.dragonRays()));
            // The second pass repeats the identical geometry because renderRays reseeds its random
            // source on each call.
            renderRays(poseStack, p, buffer.getBuffer(RenderType.dragonRaysDepth()));
            poseStack.popPose();
        }

        poseStack.pushPose();
        // Bobs by ±0.04 blocks with a period of 2π/0.18 ≈ 35 ticks.
        float bob = Mth.sin((entity.tickCount + partialTick) * 0.18F) * 0.04F;
        poseStack.translate(0.0, 0.6 + bob, 0.0);
        // Faces the item toward the camera, then spins it 5° per tick, one full turn every 72
        // ticks.
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
        poseStack.mulPose(Axis.YP.rotationDegrees((entity.tickCount + partialTick) * 5.0F));
        poseStack.scale(0.9F, 0.9F, 0.9F);
        // Full-bright light ignores packedLight, so the item glows even in darkness; the entity id
        // seeds the item renderer.
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, poseStack, buffer,
                entity.level(), entity.getId());
        poseStack.popPose();

        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    // Rays grow in number with progress, shifting from deep to light purple; past 0.8 they
    // lengthen and widen while the white core fades out.
    private static void renderRays(PoseStack poseStack, float progress, VertexConsumer buffer) {
        poseStack.pushPose();
        poseStack.scale(0.3F, 0.3F, 0.3F);
        // Stays 0 up to progress 0.8, then rises linearly to 1 at progress 1.0; for example,
        // progress 0.9 gives 0.5.
        float fade = Math.min(progress > 0.8F ? (progress - 0.8F) / 0.2F : 0.0F, 1.0F);
        // Core alpha is 1 − fade, so the white centre vanishes as the burst ends.
        int core = FastColor.ARGB32.colorFromFloat(1.0F - fade, 1.0F, 1.0F, 1.0F);
        // Opaque tips that shift from (0.55, 0.08, 0.8) at progress 0 to (0.8, 0.42, 1.0) at
        // progress 1.
        int tips = FastColor.ARGB32.colorFromFloat(1.0F,
                Mth.lerp(progress, 0.55F, 0.8F),
                Mth.lerp(progress, 0.08F, 0.42F),
                Mth.lerp(progress, 0.8F, 1.0F));

        // The fixed seed makes ray i identical on every call, so a rising ray count only adds rays
        // and never reshuffles the existing ones.
        RandomSource random = RandomSource.create(432L);
        Vector3f centre = new Vector3f();
        Vector3f up = new Vector3f();
        Vector3f right = new Vector3f();
        Vector3f left = new Vector3f();
        Quaternionf q = new Quaternionf();

        // (p + p²)/2 × 60 rays; for example, p = 0.5 gives 22.5, floored to 22, and the count
        // approaches 60 as p nears 1.
        int rayCount = Mth.floor((progress + progress * progress) / 2.0F * 60.0F);
        for (int i = 0; i < rayCount; i++) {
            q.rotationXYZ(random.nextFloat() * Mth.TWO_PI, random.nextFloat() * Mth.TWO_PI,
                    random.nextFloat() * Mth.TWO_PI);
            // The progress × π/2 term twists each ray by up to a quarter turn over the birth.
            q.rotateXYZ(random.nextFloat() * Mth.TWO_PI, random.nextFloat() * Mth.TWO_PI,
                    random.nextFloat() * Mth.TWO_PI + progress * Mth.HALF_PI);

            // No push per ray, so each rotation compounds onto the previous ones; the outer pop at
            // the end undoes them all.
            poseStack.mulPose(q);
            // Length ranges from 5 to 25 and width from 1 to 3, plus up to 10 and 2 more while
            // fading, all scaled by 0.3.
            float length = random.nextFloat() * 20.0F + 5.0F + fade * 10.0F;
            float width = random.nextFloat() * 2.0F + 1.0F + fade * 2.0F;

            up.set(-HALF_SQRT_3 * width, length, -0.5F * width);
            right.set(HALF_SQRT_3 * width, length, -0.5F * width);
            left.set(0.0F, length, width);

            PoseStack.Pose pose = poseStack.last();
            // Three triangles join the centre to each edge of the tip triangle, forming an open
            // three-sided spike that blends from the core colour to the tip colour.
            buffer.addVertex(pose, centre).setColor(core);
            buffer.addVertex(pose, up).setColor(tips);
            buffer.addVertex(pose, right).setColor(tips);
            buffer.addVertex(pose, centre).setColor(core);
            buffer.addVertex(pose, right).setColor(tips);
            buffer.addVertex(pose, left).setColor(tips);
            buffer.addVertex(pose, centre).setColor(core);
            buffer.addVertex(pose, left).setColor(tips);
            buffer.addVertex(pose, up).setColor(tips);
        }
        poseStack.popPose();
    }
}
