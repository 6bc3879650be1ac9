package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.client.cinema.CameraPath;
import com.lanvetix.wanderers.client.cinema.CinemaPlayer;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * The client side of the hideout arrival — two jobs:
 *
 * Play a camera path built here from Harley's position: her face, then the
 * captive's if there is one, then back to the player's own eyes.
 *
 * And a fade to black, held for a given number of ticks, drawn over the GUI.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class HideoutIntroClient {

    private HideoutIntroClient() {}

    /** kind 0: start the fade, holding for harleyId ticks; kind 1: play the path. */
    public static void receive(int kind, int harleyId, int captiveId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (kind == 0) {
            fadeStart = mc.level.getGameTime();
            // For kind 0 the second field carries the hold length in ticks, not an entity id.
            fadeHold = harleyId; // the hold arrives in the same packet
            return;
        }
        // Kinds other than 0 and 1 are ignored.
        if (kind != 1) return;
        // If Harley is not loaded on this client, no path plays.
        if (!(mc.level.getEntity(harleyId) instanceof CompanionEntity harley)) return;
        // A negative id means no captive. An id unknown here also gives null, and the path then
        // skips the captive.
        Entity captive = captiveId >= 0 ? mc.level.getEntity(captiveId) : null;
        CinemaPlayer.playPath(harley, path(harley, captive, mc.player));
    }

    /**
     * The camera path in Harley's local frame: origin under her feet, turned
     * by her body yaw.
     */
    private static CameraPath path(CompanionEntity harley, Entity captive, Entity viewer) {
        Vec3 feet = harley.position();
        float yaw = harley.yBodyRot; // body, not head: the shot stands where she stands
        Vec3 hFace = harley.getEyePosition();
        // a little in front of her face, slightly lower
        Vec3 hFront = hFace.add(Vec3.directionFromRotation(0.0F, yaw).scale(1.6))
                .add(0.0, -0.10, 0.0);

        List<CameraPath.Key> keys = new ArrayList<>();
        // Open slightly off to one side of her, looking at her face.
        keys.add(key(0.0F, local(feet, yaw,
                hFront.add(Vec3.directionFromRotation(0.0F, yaw + 35.0F).scale(0.4))),
                local(feet, yaw, hFace), CameraPath.Ease.SMOOTH));
        // Settle straight in front of her face.
        keys.add(key(40.0F, local(feet, yaw, hFront),
                local(feet, yaw, hFace), CameraPath.Ease.SMOOTH));

        // If there is a captive, move over to their face.
        float t = 40.0F;
        if (captive != null) {
            Vec3 captiveEye = captive.getEyePosition();
            // Uses the captive's entity yaw: 1.7 blocks in front of the eyes and 0.1 up. The
            // glide-out key sits 0.2 higher still.
            Vec3 next = captiveEye.add(Vec3.directionFromRotation(0.0F, captive.getYRot())
                    .scale(1.7)).add(0.0, 0.10, 0.0);
            keys.add(key(t + 30.0F, local(feet, yaw, next.add(0.0, 0.2, 0.0)),
                    local(feet, yaw, captiveEye), CameraPath.Ease.SMOOTH)); // the glide out
            keys.add(key(t + 70.0F, local(feet, yaw, next),
                    local(feet, yaw, captiveEye), CameraPath.Ease.SMOOTH)); // the arrival
            t += 70.0F;
        }
        // And back to the player's own eyes, looking the way they look.
        Vec3 eyes = viewer.getEyePosition();
        Vec3 ahead = eyes.add(viewer.getLookAngle().scale(4.0));
        // The path ends at 75 ticks, or at 145 with a captive.
        keys.add(key(t + 35.0F, local(feet, yaw, eyes),
                local(feet, yaw, ahead), CameraPath.Ease.SMOOTH));

        return new CameraPath(
                ResourceLocation.fromNamespaceAndPath("wanderers", "hideout_intro"),
                1.5F, keys, List.of(), null,
                false,
                true);
    }

    private static CameraPath.Key key(float t, Vec3 pos, Vec3 look, CameraPath.Ease ease) {
        return new CameraPath.Key(t, pos, look, -1.0F, 0.0F, ease, false);
    }

    /** World point → local to origin and yaw (+x right, +y up, +z forward). */
    private static Vec3 local(Vec3 origin, float yaw, Vec3 world) {
        Vec3 d = world.subtract(origin);
        double r = Math.toRadians(yaw);
        double sin = Math.sin(r), cos = Math.cos(r);
        // yaw 0 faces +z: forward = (-sin, 0, cos), right = (-cos, 0, -sin)
        return new Vec3(-cos * d.x - sin * d.z, d.y, -sin * d.x + cos * d.z);
    }

    // ---- the fade -----------------------------------------------------------
    private static long fadeStart = -1L;
    private static int fadeHold;
    private static final int FADE_IN = 10;
    private static final int FADE_OUT = 25;

    @SubscribeEvent
    static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // -1 means no fade is running.
        if (fadeStart < 0L || mc.level == null) return;
        float t = (mc.level.getGameTime() - fadeStart)
                + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        if (t < 0.0F || t > FADE_IN + fadeHold + FADE_OUT) {
            // Once past the end, the fade switches itself off.
            if (t > FADE_IN + fadeHold + FADE_OUT) fadeStart = -1L;
            return;
        }
        // With a hold of 20: t = 5 gives 0.5, t from 10 to 30 gives 1, t = 42.5 gives 0.5, and the
        // fade is gone after 55.
        float alpha = t < FADE_IN ? t / FADE_IN
                : t < FADE_IN + fadeHold ? 1.0F
                : 1.0F - (t - FADE_IN - fadeHold) / FADE_OUT;
        int a = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        GuiGraphics g = event.getGuiGraphics();
        // Black, with alpha in the top byte. At a = 255 the int is negative, which is still valid
        // ARGB.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), a << 24);
    }
}
