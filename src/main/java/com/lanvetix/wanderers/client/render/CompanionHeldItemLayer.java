package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvetix.wanderers.client.physics.CompanionRig;
import com.lanvetix.wanderers.client.physics.CompanionRigs;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.RaidenKit;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoRenderer;
import com.lanvetix.wanderers.lib.geckolib.renderer.layer.GeoRenderLayer;
import com.lanvetix.wanderers.lib.geckolib.util.RenderUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders a companion's held item in her right hand.
 *
 * The item is drawn at the "Item" bone, or at "RightItemPivot" when the model has no "Item"
 * bone. Whether anything is drawn at all is decided by the model's rig.
 */
@OnlyIn(value = Dist.CLIENT)
public final class CompanionHeldItemLayer extends GeoRenderLayer<CompanionEntity> {
  private static final String SWORD_BONE = "Item";

  private static final String PIVOT_BONE = "RightItemPivot";

  /** Whether the current model has a bone with exactly this name. */
  private boolean hasBone(String name) {
    // The name match is exact and case-sensitive. The bone list is scanned again on every call.
    for (var b : getGeoModel().getAnimationProcessor().getRegisteredBones()) {
      if (b.getName().equals(name)) return true;
    }
    return false;
  }

  public CompanionHeldItemLayer(GeoRenderer<CompanionEntity> renderer) {
    super(renderer);
  }

  @Override
  public void renderForBone(PoseStack poseStack, CompanionEntity entity, GeoBone bone,
                            RenderType renderType, MultiBufferSource bufferSource,
                            VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
    // A bound captive draws nothing in her hand.
    if (entity.isBoundCaptive()) return;
    boolean atSword = bone.getName().equals(SWORD_BONE);
    if (!atSword && !bone.getName().equals(PIVOT_BONE)) return;
    // The pivot is only used when the model has no sword bone, so the item is never drawn twice.
    if (!atSword && hasBone(SWORD_BONE)) return;

    // An offered item comes first, then one being used, then a prop, then her weapon.
    ItemStack offering = entity.getOfferItem();
    ItemStack eating = entity.getUseItem();
    ItemStack prop = entity.getPropItem();
    ItemStack held = !offering.isEmpty() ? offering
        : !eating.isEmpty() ? eating
        : !prop.isEmpty() ? prop : entity.getHeldWeapon();
    if (held.isEmpty() || entity.isAuthorityBusy()) return;
    // Her weapon is not drawn while her skill plays.
    if (held == entity.getHeldWeapon() && RaidenKit.isSkillPlaying(entity)) return;
    CompanionRig rig = CompanionRigs.forModel(getGeoModel().getModelResource(entity, null));
    // A rig that turns held items off suppresses every kind of item, not only weapons.
    if (!rig.heldItems()) return;

    // The model draws her own sword itself, unless something else is in her hand.
    boolean modelDrawsHerSword = !rig.withSword().isEmpty() && entity.wieldsOwnSword();
    // An offered, used or prop item is still drawn by this layer, even when the model would draw
    // her sword.
    boolean somethingElseInHand = !offering.isEmpty() || !eating.isEmpty() || !prop.isEmpty();
    if (modelDrawsHerSword && !somethingElseInHand) return;

    // Every path after the push reaches the pop below, which keeps the pose stack balanced.
    poseStack.pushPose();
    RenderUtil.translateToPivotPoint(poseStack, bone);
    // Only the pivot bone gets the -90 degree turn about X. The "Item" bone is used as it is
    // posed.
    if (!atSword) {
      poseStack.mulPose(Axis.XP.rotationDegrees(-90));
    }

    var transform = ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    // The entity id plus the context ordinal seeds the item render, so the seed differs per
    // entity.
    Minecraft.getInstance().getItemRenderer().renderStatic(entity, held, transform, false,
        poseStack, bufferSource, entity.level(), packedLight, OverlayTexture.NO_OVERLAY,
        entity.getId() + transform.ordinal());
    poseStack.popPose();

    // Switch back to the layer's render type.
    if (renderType != null) bufferSource.getBuffer(renderType);
  }
}
