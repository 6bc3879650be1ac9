package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvetix.wanderers.client.physics.RemWeaponPhysics;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoRenderer;
import com.lanvetix.wanderers.lib.geckolib.renderer.layer.GeoRenderLayer;
import com.lanvetix.wanderers.lib.geckolib.util.RenderUtil;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws Rem's weapon on her right-hand pivot bone while it is drawn, with its motion driven
 * by {@link RemWeaponPhysics} during combat actions.
 */
@OnlyIn(Dist.CLIENT)
public final class RemWeaponLayer extends GeoRenderLayer<CompanionEntity> {

    /** Right-hand grip bone, the weapon's seat on it (pixels) and its rotation (degrees). */
    private static final String PIVOT_BONE = "RightItemPivot";
    private static final float SEAT_X = 0.0F;
    private static final float SEAT_Y = 0.0F;
    private static final float SEAT_Z = 2.5F;
    private static final float ROT_X = -112.5F;
    private static final float ROT_Y = 0.0F;
    private static final float ROT_Z = 0.0F;
    private static final float SCALE = 1.0F;

    /** Length of the attack action window, in seconds. */
    private static final float HANDOFF_SEC = 1.5F;

    /** Dodge timings, in seconds into the clip: physics weight drops at PHYS_ON, the throw
     *  aims at the foe until THROW_END, and the clip ends at CLIP_SEC. */
    private static final float DODGE_PHYS_ON = 0.5417F;
    private static final float DODGE_THROW_END = 1.2F;
    private static final float DODGE_CLIP_SEC = 1.9167F;

    /** Ultimate timings, in seconds: raise overhead from RAISE_START to HOLD_END, then aim
     *  just ahead of the caster until SLAM_END. */
    private static final float ULT_RAISE_START = 0.25F;
    private static final float ULT_HOLD_END = 1.0F;
    private static final float ULT_SLAM_END = 1.5F;
    /** Raise distance above the caster, in blocks (before ceiling clamp). */
    private static final float ULT_RAISE_HEIGHT = 4.0F;

    private final RemWeaponRenderer weaponRenderer = new RemWeaponRenderer();
    private final RemWeaponObject weapon = new RemWeaponObject();

    public RemWeaponLayer(GeoRenderer<CompanionEntity> renderer) {
        super(renderer);
    }

    @Override
    public void renderForBone(PoseStack poseStack, CompanionEntity entity, GeoBone bone, RenderType renderType,
                              MultiBufferSource bufferSource, VertexConsumer buffer,
                              float partialTick, int packedLight, int packedOverlay) {
        // Only on the grip bone, only for Rem, only while the weapon is drawn.
        if (!bone.getName().equals(PIVOT_BONE) || !isRemArmed(entity) || !entity.isWeaponDrawn()) {
            return;
        }
        // Skip shader shadow passes.
        if (IrisCompat.isRenderingShadowPass()) {
            return;
        }
        weapon.wielder = entity;
        poseStack.pushPose();
        // Bone pivot, then the seat/grip adjustments.
        RenderUtil.translateAndRotateMatrixForBone(poseStack, bone);
        // The seat is given in model pixels; dividing by 16 converts it to blocks.
        poseStack.translate(SEAT_X, SEAT_Y, SEAT_Z * (1.0F / 16.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(ROT_X));

        // Combat state must be updated before the physics step so this frame's weight and target
        // are used.
        updateCombatSwing(entity, partialTick);
        advancePhysics(entity, poseStack);

        // Drawn inside the pushed pose so the bone transform does not leak to later bones.
        weaponRenderer.render(poseStack, weapon, bufferSource, null, null, packedLight, partialTick);
        poseStack.popPose();
        // Re-select the body's buffer after drawing the weapon.
        bufferSource.getBuffer(renderType);
        // Cleared so the shared weapon object holds no entity between frames.
        weapon.wielder = null;
    }

    /** One physics step from the grip's world transform: the pose's translation is relative
     *  to the camera, so the camera position is added back. */
    private void advancePhysics(CompanionEntity entity, PoseStack poseStack) {
        final Matrix4f pose = poseStack.last().pose();
        final Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        final Vector3f off = pose.getTranslation(new Vector3f());
        final Vec3 camPos = camera.getPosition();
        // The pose is relative to the camera, so adding the camera position gives world
        // coordinates.
        final Vec3 handWorld = camPos.add(off.x, off.y, off.z);
        // Assumes the pose's rotation part is unscaled; a SCALE other than 1 would break the
        // normalization.
        final Quaternionf gripRot = new Quaternionf().setFromNormalized(new Matrix3f(pose));
        RemWeaponPhysics.simulate(entity, weaponRenderer.getGeoModel(), handWorld, gripRot);
    }

    /** Works out the active combat action (dodge, ultimate or attack), passes its weight to
     *  the physics, triggers the weapon's own animation when an action starts, and sets the
     *  throw target for the current phase. */
    private void updateCombatSwing(CompanionEntity entity, float partialTick) {
        final int attackTick = entity.getAttackAnimTick();
        final int dodgeTick = entity.getDodgeAnimTick();
        final int ultTick = entity.getUltimateAnimTick();
        final int clock = entity.animClock();
        // MIN_VALUE marks "never started" and maps to -1, which the window checks treat as
        // inactive.
        final float attackSec = attackTick == Integer.MIN_VALUE ? -1.0F : (clock - attackTick + partialTick) / 20.0F;
        // Ticks are converted to seconds at 20 ticks per second; for example, 30 ticks plus 0.5
        // partial is 1.525 s.
        final float dodgeSec = dodgeTick == Integer.MIN_VALUE ? -1.0F : (clock - dodgeTick + partialTick) / 20.0F;
        final float ultSec = ultTick == Integer.MIN_VALUE ? -1.0F : (clock - ultTick + partialTick) / 20.0F;

        // Dodge wins an overlap with an attack unless the attack started later.
        final boolean dodgeOn = dodgeSec >= 0.0F && dodgeSec < DODGE_CLIP_SEC;
        final boolean atkOn = attackSec >= 0.0F && attackSec < HANDOFF_SEC;
        final boolean ultOn = ultSec >= 0.0F && ultSec < ULT_SLAM_END;
        final float takeW;
        // On equal start ticks the dodge wins.
        if (dodgeOn && (!atkOn || dodgeTick >= attackTick)) takeW = dodgeWeight(dodgeSec);
        else if (ultOn) takeW = 0.0F;
        else if (atkOn) takeW = 1.0F;
        else takeW = 0.0F;
        // 1 = attack started, 2 = dodge started, 0 = nothing new.
        final int started = RemWeaponPhysics.updateAction(entity, attackTick, dodgeTick, takeW);
        // The returned code also decides which weapon animation is triggered, through started ==
        // 2.
        if (started != 0) {
            weapon.getAnimatableInstanceCache().getManagerForId(entity.getId())
                .tryTriggerAnimation("chain", started == 2 ? "dodge" : "attack");
        }
        Vec3 throwTarget = null;

        final Entity foe = entity.getDodgeTarget();
        // The foe is aimed at only between PHYS_ON and THROW_END; outside that window the target
        // is cleared.
        if (dodgeOn && dodgeSec >= DODGE_PHYS_ON && dodgeSec < DODGE_THROW_END && foe != null) {
            // Aim at the foe's mid-height.
            throwTarget = foe.position().add(0, foe.getBbHeight() * 0.5, 0);
        } else if (ultOn) {
            if (ultSec >= ULT_RAISE_START && ultSec < ULT_HOLD_END) {
                throwTarget = overheadThrowTarget(entity);
            } else if (ultSec >= ULT_HOLD_END && ultSec < ULT_SLAM_END) {
                // Slam down to a spot 1.2 blocks in front of the caster's body.
                final float yawRad = entity.yBodyRot * 0.017453292F;
                final double fx = -Math.sin(yawRad);
                final double fz = Math.cos(yawRad);
                throwTarget = new Vec3(entity.getX() + fx * 1.2, entity.getY(), entity.getZ() + fz * 1.2);
            }
        }
        // A null target is passed on every frame with no active phase.
        RemWeaponPhysics.setThrowTarget(entity, throwTarget);
    }

    /** A point straight above the caster, kept 0.4 blocks under any ceiling and at least
     *  half a block above the head. */
    private static Vec3 overheadThrowTarget(CompanionEntity entity) {
        final Level level = entity.level();
        final double x = entity.getX(), z = entity.getZ();
        final double baseY = entity.getY() + entity.getBbHeight();
        final Vec3 from = new Vec3(x, baseY, z);
        final Vec3 to = new Vec3(x, baseY + ULT_RAISE_HEIGHT, z);
        final BlockHitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        final double topY = hit.getType() == HitResult.Type.MISS
            ? to.y : hit.getLocation().y - 0.4;
        // Below a low ceiling, for example a hit 0.6 blocks up, topY falls under baseY + 0.5 and
        // the floor wins.
        return new Vec3(x, Math.max(baseY + 0.5, topY), z);
    }

    /** Dodge physics weight: full before {@link #DODGE_PHYS_ON}, zero after. */
    private static float dodgeWeight(float sec) {
        // The check on negative seconds matters because an unstarted dodge arrives here as -1.
        if (sec < 0.0F || sec >= DODGE_PHYS_ON) return 0.0F;
        return 1.0F;
    }

    /** True when the companion's profile id has the path "rem". */
    private static boolean isRemArmed(CompanionEntity entity) {
        // tryParse returns null on invalid ids, so malformed profile ids count as not Rem.
        final ResourceLocation id = ResourceLocation.tryParse(entity.getProfileId());
        return id != null && id.getPath().equals("rem");
    }
}
