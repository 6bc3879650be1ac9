/*
 * Registers two chat commands on the client, but only outside production. /animprobe finds the
 * nearest companion and prints her movement flags, each animation controller's state and clip, and
 * the live rotation, position and scale of the named bones in her baked model. /wgaze writes a yaw
 * and pitch into CompanionPupils.debugGaze, or clears it. Every output line goes to the player's
 * chat and also, with formatting codes stripped, to the mod log through say.
 */
package com.lanvetix.wanderers.client;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.client.render.CompanionPupils;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimatableManager;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationProcessor;
import com.lanvetix.wanderers.lib.geckolib.cache.object.BakedGeoModel;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Client-side probe for bone rotations, used to tell "the bone didn't
 * rotate" apart from "the model has no such bone at all".
 *
 * Dev builds only. In a production jar the command is not registered at all.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class AnimProbe {

    private AnimProbe() {}

    /**
     * These bones are reported when /animprobe runs with no argument; a single word argument
     * replaces the whole list with that one name.
     */
    private static final String[] DEFAULT_BONES = {"LeftLeg", "RightLeg", "LeftArm", "UpBody", "Root", "Root3"};

    @SubscribeEvent
    static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // Both commands are skipped here together, so neither one exists in a production client.
        if (FMLEnvironment.production) return; // dev tool — not shipped
        event.getDispatcher().register(Commands.literal("animprobe")
                .executes(ctx -> probe(DEFAULT_BONES))
                .then(Commands.argument("bone", StringArgumentType.word())
                        .executes(ctx -> probe(new String[] {StringArgumentType.getString(ctx, "bone")}))));

        // DEV ONLY: set her eye-look by hand so the two-axis aim can be seen
        // and nudged. Raw degrees; "off" hands her back to the game.
        event.getDispatcher().register(Commands.literal("wgaze")
                .then(Commands.literal("off").executes(ctx -> {
                    // Clearing the field is what lets the game's own gaze take over again.
                    CompanionPupils.debugGaze = null;
                    return 1;
                }))
                .then(Commands.argument("yaw", FloatArgumentType.floatArg(-50, 50))
                        .then(Commands.argument("pitch", FloatArgumentType.floatArg(-90, 90)).executes(ctx -> {
                            // Brigadier has already rejected a yaw outside -50..50 and a pitch
                            // outside -90..90, so the array holds in-range degrees in {yaw, pitch}
                            // order.
                            CompanionPupils.debugGaze = new float[] {
                                FloatArgumentType.getFloat(ctx, "yaw"),
                                FloatArgumentType.getFloat(ctx, "pitch")
                            };
                            return 1;
                        }))));
    }

    /**
     * Returns 0 when there is no world, no player or no nearby companion, and 1 otherwise, even
     * when the renderer is not a GeckoLib one and the bone section is skipped.
     */
    private static int probe(String[] boneNames) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return 0;
        // Searches the player's bounding box grown by 24 blocks on each side, then keeps the
        // companion with the smallest squared distance to the player.
        CompanionEntity c = mc.level.getEntitiesOfClass(
                CompanionEntity.class, mc.player.getBoundingBox().inflate(24))
                .stream().min(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(mc.player)))
                .orElse(null);
        if (c == null) {
            say("No companion within 24 blocks.");
            return 0;
        }

        say("§e" + c.getProfileId() + "§r  moving(limb)="
                + String.format("%.3f", c.walkAnimation.speed())
                + " sprinting=" + c.isSprinting() + " shift=" + c.isShiftKeyDown()
                + " onGround=" + c.onGround());

        // Which controller is driving the hierarchy, and on what clip.
        AnimatableManager<GeoAnimatable> manager = c.getAnimatableInstanceCache().getManagerForId(c.getId());
        for (var entry : manager.getAnimationControllers().entrySet()) {
            AnimationController<?> ctl = entry.getValue();
            AnimationProcessor.QueuedAnimation cur = ctl.getCurrentAnimation();
            // A controller with nothing queued prints (none) instead of clip details.
            String clip = cur == null ? "(none)"
                    : cur.animation().name() + " len=" + cur.animation().length()
                            + " bones=" + cur.animation().boneAnimations().length
                            + " loop=" + cur.loopType();
            say(" ctl §b" + entry.getKey() + "§r state=" + ctl.getAnimationState()
                    + " clip=" + clip + " has(walk)=" + ctl.hasAnimation("walk"));
        }

        if (mc.getEntityRenderDispatcher().getRenderer(c)
                instanceof GeoEntityRenderer<?> renderer) {
            @SuppressWarnings("unchecked")
            var geo = (GeoModel<CompanionEntity>) renderer.getGeoModel();
            BakedGeoModel baked = geo.getBakedModel(geo.getModelResource(c, null));
            // The count includes the top-level bones and all their descendants, so a zero or very
            // small number shows the model itself is wrong rather than the animation.
            say(" her model bones=" + countBones(baked.topLevelBones()));

            for (String name : boneNames) {
                GeoBone b = baked.getBone(name).orElse(null);
                // An absent bone is reported as not registered, which is how a missing bone is
                // told apart from one that exists but did not rotate.
                if (b == null) {
                    say("  " + name + ": §cnot registered");
                } else {
                    // Rotations are converted from radians to degrees for reading, and only the X
                    // scale is printed.
                    say(String.format("  %s rot=(%.1f, %.1f, %.1f) pos=(%.2f, %.2f, %.2f) scale=(%.2f) hidden=%s",
                            name, Math.toDegrees(b.getRotX()), Math.toDegrees(b.getRotY()),
                            Math.toDegrees(b.getRotZ()), b.getPosX(), b.getPosY(), b.getPosZ(),
                            b.getScaleX(), b.isHidden()));
                }
            }
        }
        return 1;
    }

    /**
     * Counts bones depth-first, with each bone adding one plus its subtree: Root with children A
     * and B, where A has child C, gives 1 + (1 + 1) + 1 = 4.
     */
    private static int countBones(java.util.List<GeoBone> bones) {
        int n = 0;
        for (GeoBone b : bones) n += 1 + countBones(b.getChildBones());
        return n;
    }

    private static void say(String text) {
        Minecraft.getInstance().player.displayClientMessage(Component.literal(text), false);
        // The regex drops each section sign together with the character after it, so a chat line
        // such as §eName§r is logged as Name.
        Wanderers.LOGGER.info("[animprobe] {}", text.replaceAll("§.", ""));
    }
}
