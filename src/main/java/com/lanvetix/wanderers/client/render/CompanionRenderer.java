/*
 * Draws a companion with GeckoLib and hides her when her profile is held back or her model or
 * animation assets are missing. The constructor attaches the extra render layers. getRenderColor,
 * getRenderType and shouldRender share bodyAlpha, so a faded body is tinted, blended translucently
 * or culled consistently, with a frost tint on top. During a cinema take with the world hidden,
 * render pins her to the current shot's anchor and yaw and may force full light before drawing.
 * After the model it adds the ice shell, the floating wanted item, the laugh effect and a speech
 * bubble.
 */
package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.client.cinema.CinemaPlayer;
import com.lanvetix.wanderers.client.fx.GaleSkyFx;
import com.lanvetix.wanderers.client.fx.HarleyLaughFx;
import com.lanvetix.wanderers.client.fx.IceShellFx;
import com.lanvetix.wanderers.client.fx.StarBodyFx;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.companion.RecruitStage;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

/**
 * Renders a companion from its resource profile's GeckoLib model.
 */
public class CompanionRenderer extends GeoEntityRenderer<CompanionEntity> {

    /**
     * unrenderable casts getGeoModel back to CompanionGeoModel, which holds because that is the
     * model passed here.
     */
    public CompanionRenderer(EntityRendererProvider.Context context) {
        super(context, new CompanionGeoModel());
        this.shadowRadius = 0.4f;
        addRenderLayer(new RemWeaponLayer(this));
        addRenderLayer(new CompanionHornGlowLayer(this));
        addRenderLayer(new CompanionPupilGlowLayer(this));
        addRenderLayer(new CompanionFormLayer(this));
        addRenderLayer(new StarBodyLayer(this));
        addRenderLayer(new RaidenOutlineLayer(this));
        addRenderLayer(new CompanionHeldItemLayer(this));
        addRenderLayer(new RoseHeartLayer(this));
        addRenderLayer(new RoseWardLayer(this));
        addRenderLayer(new WingLightLayer(this));
        addRenderLayer(new WingsHqLayer(this));
        addRenderLayer(new HeadwearHqLayer(this));
    }

    /** Warn once per profile. */
    private static final java.util.Set<String> WARNED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * A profile with no drawable model must vanish. The fault sits in the resource pack (a
     * disabled or absent pack), and the warning says so, so a player learns that it is repairable.
     */
    private boolean unrenderable(CompanionEntity entity) {
        // Held-back profiles are never drawn, and not warned about.
        var rl = net.minecraft.resources.ResourceLocation.parse(entity.getProfileId());
        // A held-back profile returns before any resource lookup, so it is hidden without a
        // warning.
        if (com.lanvetix.wanderers.companion.CompanionRegistry.isHeldBack(rl)) return true;
        net.minecraft.server.packs.resources.ResourceManager rm = net.minecraft.client.Minecraft.getInstance().getResourceManager();
        CompanionGeoModel geo = (CompanionGeoModel) getGeoModel();
        // Either a missing model file or a missing animation file hides her; this check runs on
        // every shouldRender and render call.
        boolean missing = rm.getResource(geo.getModelResource(entity)).isEmpty()
                || rm.getResource(geo.getAnimationResource(entity)).isEmpty();
        // WARNED.add is true only the first time a profile id is seen, so each profile logs one
        // warning.
        if (missing && WARNED.add(entity.getProfileId())) {
            com.lanvetix.wanderers.Wanderers.LOGGER.warn(
                    "[Wanderers] No assets loaded for companion '{}' — she will not be drawn. "
                    + "Her pack is probably not installed or is disabled; install it "
                    + "from the hub and she will appear.", entity.getProfileId());
        }
        return missing;
    }

    @Override
    public com.lanvetix.wanderers.lib.geckolib.util.Color getRenderColor(CompanionEntity entity,
            float partialTick, int packedLight) {
        com.lanvetix.wanderers.lib.geckolib.util.Color c = super.getRenderColor(entity, partialTick, packedLight);
        // Body alpha scales the colour's alpha: alpha 255 at body 0.5 becomes 128.
        float body = bodyAlpha(entity, partialTick);
        if (body < 1f) {
            c = com.lanvetix.wanderers.lib.geckolib.util.Color.ofARGB(
                    Math.round(c.getAlpha() * body), c.getRed(), c.getGreen(), c.getBlue());
        }
        float f = IceShellFx.frostAmount(entity, partialTick);
        if (f <= 0f) return c;
        // Frost pulls red toward 0.62 and green toward 0.84 and leaves blue unchanged: at full
        // frost red 255 becomes 158 and green 214.
        float r = Mth.lerp(f, 1f, 0.62f), g = Mth.lerp(f, 1f, 0.84f);
        return com.lanvetix.wanderers.lib.geckolib.util.Color.ofARGB(c.getAlpha(),
                Math.round(c.getRed() * r), Math.round(c.getGreen() * g), c.getBlue());
    }

    @Override
    public boolean shouldRender(CompanionEntity entity, net.minecraft.client.renderer.culling.Frustum frustum,
            double camX, double camY, double camZ) {
        if (unrenderable(entity)) return false;
        // A playing take or an active camera path forces drawing and skips the camera-inside, fade
        // and frustum checks.
        if (CinemaPlayer.playing(entity) || DevHooks.client.cameraPathTime() >= 0f) return true;
        // A camera inside the companion's own box is inside her mesh; hide her.
        if (cameraInside(entity, camX, camY, camZ)) return false;
        // She is culled only when both the body and the star body are at or below 0.01, so a star
        // body still shows after the body has faded.
        if (!(bodyAlpha(entity, 1f) > 0.01f || StarBodyFx.starAmount(entity, 1f) > 0.01f)) return false;
        return super.shouldRender(entity, frustum, camX, camY, camZ);
    }

    /** What transparency the appearance may lend the body this frame. */
    private static float bodyAlpha(CompanionEntity entity, float partialTick) {
        // The more transparent of the two effects wins.
        return Math.min(GaleSkyFx.bodyAlpha(entity, partialTick),
                StarBodyFx.bodyAlpha(entity, partialTick));
    }

    @Override
    public net.minecraft.client.renderer.RenderType getRenderType(CompanionEntity entity,
            net.minecraft.resources.ResourceLocation texture,
            @org.jetbrains.annotations.Nullable MultiBufferSource bufferSource,
            float partialTick) {
        // Below 0.999 the translucent type is used so the reduced alpha from getRenderColor
        // blends; at full opacity the default type is kept.
        if (bodyAlpha(entity, partialTick) < 0.999f) {
            return net.minecraft.client.renderer.RenderType.entityTranslucent(texture);
        }
        return super.getRenderType(entity, texture, bufferSource, partialTick);
    }

    private static boolean cameraInside(CompanionEntity entity, double camX, double camY, double camZ) {
        // The box is grown by 0.35 horizontally and 0.1 vertically, so a camera just outside her
        // hitbox still counts as inside.
        return entity.getBoundingBox().inflate(0.35D, 0.1D, 0.35D)
                .contains(camX, camY, camZ);
    }

    @Override
    public void render(CompanionEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
        if (unrenderable(entity)) return;
        // While the kit hides the world during a take, she follows the current shot and is lit on her own.
        boolean held = com.lanvetix.wanderers.client.fx.hq.ColumbinaKitHq.hidesWorld() && CinemaPlayer.playing(entity);
        // held_ is null when she is not held or no shot is current, and the shot block is then
        // skipped.
        com.lanvetix.wanderers.client.cinema.CameraShot held_ = held ? CinemaPlayer.current() : null;
        if (held && held_ != null) {
            // An anchored shot draws her at its anchor instead of her interpolated position.
            if (held_.anchored()) {
                net.minecraft.world.phys.Vec3 live = entity.getPosition(partialTick);
                // The pose stack already sits at her interpolated position, so shifting by the
                // anchor minus that position draws her at the anchor.
                net.minecraft.world.phys.Vec3 d = held_.anchor().subtract(live);
                poseStack.translate(d.x, d.y, d.z);
            }
            // Body and head take the shot's yaw for the frame.
            float yaw = held_.frameYaw();
            // Previous and current rotations are both set so interpolation yields exactly the shot
            // yaw; these are the entity's own fields and stay changed after the frame.
            entity.yBodyRotO = yaw; entity.yBodyRot = yaw;
            entity.yHeadRotO = yaw; entity.yHeadRot = yaw;
            entityYaw = yaw;
        }
        if (held && com.lanvetix.wanderers.client.fx.hq.ColumbinaKitHq.kit() == null) {
            // With no kit present she is lit fully, or with block light 9 and sky light 15 under a
            // shader pack.
            packedLight = IrisCompat.isShaderPackInUse()
                    ? net.minecraft.client.renderer.LightTexture.pack(9, 15) : net.minecraft.client.renderer.LightTexture.FULL_BRIGHT;
        }

        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // The ice shell and laugh effects are skipped during a shadow pass; the wanted item and
        // speech bubble are not.
        if (!IrisCompat.isRenderingShadowPass()) {
            IceShellFx.render(entity, partialTick, poseStack, bufferSource);
        }
        renderWantedItem(entity, partialTick, poseStack, bufferSource, packedLight);
        if (entity.isKitMayhem() && !IrisCompat.isRenderingShadowPass()) {
            HarleyLaughFx.render(entity, partialTick, poseStack, bufferSource,
                    entityRenderDispatcher, getFont());
        }
        SpeechBubble.render(entity, poseStack, bufferSource, packedLight,
                entityRenderDispatcher, getFont(), partialTick);
    }

    @Override
    protected void applyRotations(CompanionEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw,
                                  float partialTick, float nativeScale) {
        // A downed companion without a downed pose of her own is laid on her side.
        if (entity.isDowned() && !entity.hasOwnDownedPose()) {
            // Yaw, then a 90 degree roll onto her side, then a 270 degree turn; returning here
            // replaces the superclass rotations entirely.
            poseStack.mulPose(Axis.YP.rotationDegrees(rotationYaw));
            poseStack.mulPose(Axis.ZP.rotationDegrees(90.0F));
            poseStack.mulPose(Axis.YP.rotationDegrees(270F));
            return;
        }
        super.applyRotations(entity, poseStack, ageInTicks, rotationYaw, partialTick, nativeScale);
    }

    /**
     * The key item the player must still bring, floating above her head — drawn only while
     * she is tasked, and only for the item her recruit requirement names.
     */
    private void renderWantedItem(CompanionEntity entity, float partialTick, PoseStack poseStack,
                                  MultiBufferSource bufferSource, int packedLight) {
        if (entity.getStage() != RecruitStage.TASKED) return;
        net.minecraft.world.item.Item wanted = CompanionRegistry
                .getOrMissing(net.minecraft.resources.ResourceLocation.parse(entity.getProfileId()))
                .recruitReq().displayItem();
        // AIR means the requirement names nothing to show.
        if (wanted == net.minecraft.world.item.Items.AIR) return;

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        float age = entity.tickCount + partialTick;
        // bob swings ±0.06 blocks with a period of about 63 ticks (2π / 0.1).
        float bob = net.minecraft.util.Mth.sin(age * 0.1f) * 0.06f;

        poseStack.pushPose();
        // Above her head, turned to the viewer.
        poseStack.translate(0, entity.getBbHeight() + 0.75 + bob, 0);
        // Camera orientation turns the item to face the viewer, and half scale keeps it small.
        poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        poseStack.scale(0.5f, 0.5f, 0.5f);
        mc.getItemRenderer().renderStatic(new net.minecraft.world.item.ItemStack(wanted),
                net.minecraft.world.item.ItemDisplayContext.FIXED, packedLight,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                poseStack, bufferSource, entity.level(), 0);
        poseStack.popPose();
    }
}
