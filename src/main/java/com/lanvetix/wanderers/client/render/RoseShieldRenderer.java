package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvetix.wanderers.client.ReplayCompat;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.animatable.instance.AnimatableInstanceCache;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimatableManager;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import com.lanvetix.wanderers.lib.geckolib.animation.PlayState;
import com.lanvetix.wanderers.lib.geckolib.cache.object.BakedGeoModel;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoObjectRenderer;
import com.lanvetix.wanderers.lib.geckolib.util.GeckoLibUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/// The rose shield's visual, drawn with its own small object renderer.
/// Two poses:
///
/// - Guarding: the shield orbits the protected ally and wobbles briefly whenever it soaks a hit
/// (see {@link #draw}).
/// - Thrown: leaves the caster's hand in an arc, hovers over the target, then arcs back
/// (see {@link #thrownShieldPos}).
///
/// The guarding pose is drawn both after a living entity renders and from RoseWardLayer.
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class RoseShieldRenderer {

    /// How long the shield wobbles after a hit, in ticks.
    private static final int SHAKE_TICKS = 10;
    /// Wobble amplitude in degrees, decaying to zero over SHAKE_TICKS.
    private static final float SHAKE_DEGREES = 22f;
    /**
     * Base model scale. The thrown shield uses it as is, and the guarding shield shrinks it to as
     * little as 75% when few charges remain.
     */
    private static final float SCALE = 0.55f;

    /// Search radius around an ally for its caster.
    private static final double RANGE = 32;

    /// Timing of the thrown shield, in ticks from the throw start: when it leaves the hand, how long
    /// the outward flight takes, and how long the return flight takes.
    private static final int THROWN_LEAVES = 32;
    private static final int THROWN_FLIGHT = 10;
    private static final int THROWN_CATCH = 15;
    /**
     * Spin rate of the thrown shield in degrees per tick of animClock. At 20 ticks a second, 42
     * comes to about 2.3 turns a second.
     */
    private static final float THROWN_SPIN = 42f;

    /**
     * One animatable and one renderer serve every shield drawn, so all shields share the same
     * model and animation state.
     */
    private static final ShieldObject OBJECT = new ShieldObject();
    private static final Renderer RENDERER = new Renderer();

    private RoseShieldRenderer() {}

    /// Draws the guarding shield around any living entity that a companion is protecting.
    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity entity = event.getEntity();
        CompanionEntity knight = casterFor(entity);
        if (knight == null) return;
        draw(event.getPoseStack(), event.getMultiBufferSource(), knight, entity, event.getPartialTick(), event.getPackedLight());
    }

    /// Draws the shield orbiting the guarded entity; shared by both render paths.
    public static void draw(PoseStack pose, MultiBufferSource buffers, CompanionEntity knight,
                            LivingEntity entity, float partialTick, int packedLight) {
        // Based on the guarded entity's own tickCount, so each ally's shield keeps its own orbit
        // phase. At 7.5 degrees per tick, one orbit takes 48 ticks.
        float age = entity.tickCount + partialTick;

        pose.pushPose();
        // Orbits around mid-body, at a radius of 0.85 blocks set by the translate below.
        pose.translate(0, entity.getBbHeight() * 0.5, 0);
        pose.mulPose(Axis.YP.rotationDegrees(age * 7.5f));
        pose.translate(0.85, 0, 0);
        /// Turn the shield to face along the orbit.
        pose.mulPose(Axis.YP.rotationDegrees(270f));

        // Negative when the recorded hit tick is ahead of animClock. The range check below then
        // skips the wobble.
        int sinceHit = knight.animClock() - knight.bubbleHitTick();
        if (sinceHit >= 0 && sinceHit < SHAKE_TICKS) {
            // Linear decay, so the wobble is strongest on the hit tick. For example, five ticks
            // after a hit decay is 0.5, and the swing peaks near 11 degrees.
            float decay = 1f - sinceHit / (float) SHAKE_TICKS;
            float shake = Mth.sin((sinceHit + partialTick) * 3.2f) * SHAKE_DEGREES * decay;
            pose.mulPose(Axis.ZP.rotationDegrees(shake));
            pose.mulPose(Axis.XP.rotationDegrees(shake * 0.4f));
        }

        // Charges are floored at 1 and the maximum at 1, so the division never hits zero. For
        // example, 1 of 4 charges gives strength 0.25 and scale 0.55 * 0.8125 ≈ 0.45, while full
        // charges give 0.55.
        float strength = (float) Math.max(1, knight.bubbleCharges()) / Math.max(1, knight.bubbleMaxCharges());
        float scale = SCALE * (0.75f + 0.25f * strength);
        pose.scale(scale, scale, scale);

        RENDERER.render(pose, OBJECT, buffers, null, null, packedLight, partialTick);
        pose.popPose();
    }

    /// Draws thrown shields in the level pass, for every companion near the local player that has a
    /// throw in progress.
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // This event fires once per stage. Without this check the thrown shields would be drawn
        // several times a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft minecraft = Minecraft.getInstance();
        Player player = ReplayCompat.self(minecraft);
        if (minecraft.level == null || player == null) return;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();

        for (CompanionEntity knight : minecraft.level.getEntitiesOfClass(CompanionEntity.class,
                player.getBoundingBox().inflate(48), k -> k.shieldThrowVictim() != null || k.isShieldAway())) {
            Vec3 at = thrownShieldPos(knight, partialTick);
            if (at == null) continue;
            PoseStack pose = event.getPoseStack();
            pose.pushPose();
            // The level-stage pose stack is camera-relative, so the world position is offset by
            // the camera.
            pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
            /// Spin about the vertical axis, tilted 70 degrees about X.
            float clock = knight.animClock() + partialTick;
            pose.mulPose(Axis.YP.rotationDegrees(clock * THROWN_SPIN));
            pose.mulPose(Axis.XP.rotationDegrees(70));
            pose.scale(SCALE, SCALE, SCALE);
            int light = LevelRenderer.getLightColor(minecraft.level, BlockPos.containing(at));
            RENDERER.render(pose, OBJECT, buffers, null, null, light, partialTick);
            pose.popPose();
        }
        // Flushes the shared buffer source, so the shields are drawn in this pass rather than
        // whenever the buffers next end.
        buffers.endBatch();
    }

    /// Where the thrown shield is at this instant, or null when it is not in flight.
    @Nullable
    private static Vec3 thrownShieldPos(CompanionEntity knight, float partialTick) {
        int start = knight.shieldThrowStart();
        int end = knight.shieldThrowEnd();
        // Integer.MIN_VALUE marks that no throw is recorded.
        if (start == Integer.MIN_VALUE) return null;
        float t = knight.animClock() + partialTick;
        float leaves = start + THROWN_LEAVES;
        float arrives = leaves + THROWN_FLIGHT;
        float departs = end - THROWN_CATCH;
        // Timeline example: with start 100 and end 200, the shield leaves at 132 and flies out
        // until 142. It hovers until 185, then flies back until 200. Before 132 and from 200 on,
        // nothing is drawn.
        if (t < leaves || t >= end) return null;

        Vec3 from = hand(knight, partialTick);
        LivingEntity victim = knight.shieldThrowVictim();
        // Without a victim the target is the hand itself, so the flight and hover stay at the
        // caster.
        Vec3 to = victim == null ? from
                : victim.getPosition(partialTick).add(0, victim.getBbHeight() * 0.55, 0);
        if (t < arrives) return arc(from, to, (t - leaves) / (float) THROWN_FLIGHT);
        if (t < departs) {
            /// Hovers over the target with a slight bob.
            return to.add(0, Mth.sin(t * 0.15f) * 0.06, 0);
        }
        // Both ends are recomputed every frame, so the return flight follows a moving caster and
        // victim.
        return arc(to, from, (t - departs) / (float) THROWN_CATCH);
    }

    /// Straight-line interpolation lifted by a sine bow, zero at both ends.
    private static Vec3 arc(Vec3 from, Vec3 to, float fraction) {
        // The clamp keeps the point on the path even if a fraction strays outside 0 to 1.
        float t = Mth.clamp(fraction, 0f, 1f);
        Vec3 along = from.lerp(to, t);
        // The lift is 0 at both ends and peaks at 0.35 blocks at the midpoint.
        return along.add(0, Mth.sin(t * (float) Math.PI) * 0.35, 0);
    }

    /// A point beside the body at chest height, following the body's yaw.
    private static Vec3 hand(CompanionEntity knight, float partialTick) {
        Vec3 feet = knight.getPosition(partialTick);
        // rotLerp takes the short way across the -180/180 wrap, so the hand does not swing around
        // the body when the yaw wraps.
        float yaw = Mth.rotLerp(partialTick, knight.yBodyRotO, knight.yBodyRot) * Mth.DEG_TO_RAD;
        return feet.add(Mth.cos(yaw) * 0.45, knight.getBbHeight() * 0.75, Mth.sin(yaw) * 0.45);
    }

    /// The companion guarding this ally with charges left, or null - shared with RoseWardLayer.
    @Nullable
    public static CompanionEntity casterFor(LivingEntity ally) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return null;
        // Returns the first match the query yields. An ally farther than 32 blocks from its caster
        // gets no shield.
        for (CompanionEntity knight : minecraft.level.getEntitiesOfClass(CompanionEntity.class,
                ally.getBoundingBox().inflate(32), k -> k.isAlive() && k.bubbleCharges() > 0
                        && k.bubbleTargetId() == ally.getId())) {
            return knight;
        }
        return null;
    }

    /// A bare animatable for the shield model; its single controller never plays anything. Ticks on
    /// the level's game time.
    private static final class ShieldObject implements GeoAnimatable {
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
            // Transition time 0, and the controller always answers STOP, so the model stays in its
            // bind pose.
            registrar.add(new AnimationController<>(this, "shield", 0, state -> PlayState.STOP));
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public double getTick(Object animatable) {
            // Returns 0 when there is no level, so the animation clock never reads a missing
            // level.
            return Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime();
        }
    }

    private static final class Model extends GeoModel<ShieldObject> {
        private static final ResourceLocation GEO = ResourceLocation.fromNamespaceAndPath("wanderers", "geo/entity/rose_shield.geo.json");
        private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("wanderers", "textures/entity/rose_shield.png");
        private static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("wanderers", "animations/entity/rose_shield.animation.json");

        @Override
        public ResourceLocation getModelResource(ShieldObject shield) {
            return GEO;
        }

        @Override
        public ResourceLocation getTextureResource(ShieldObject shield) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(ShieldObject shield) {
            return ANIMATIONS;
        }

        /// Translucent render type for the shield.
        @Override
        public RenderType getRenderType(ShieldObject shield, ResourceLocation texture) {
            return RenderType.entityTranslucent(texture);
        }
    }

    private static final class Renderer extends GeoObjectRenderer<ShieldObject> {

        Renderer() {
            super(new Model());
        }

        /// Keeps the current pose and applies the model scale, without any further translation.
        @Override
        public void preRender(PoseStack pose, ShieldObject animatable, BakedGeoModel model, @Nullable MultiBufferSource buffers,
                              @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                              int color) {
            // Captures the pose exactly as draw or onRenderLevel left it, so the model renders at
            // that point.
            this.objectRenderTranslations = new Matrix4f(pose.last().pose());
            this.scaleModelForRender(this.scaleWidth, this.scaleHeight, pose, animatable, model, isReRender, partialTick, packedLight, packedOverlay);
        }
    }
}
