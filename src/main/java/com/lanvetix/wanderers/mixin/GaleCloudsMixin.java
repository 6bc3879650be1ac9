/*
 * Cancels vanilla cloud rendering at its start for the frame whenever any of several client
 * effects asks for it, a cinema is playing, or the dev camera path time is non-negative.
 */
package com.lanvetix.wanderers.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.client.cinema.CinemaPlayer;
import com.lanvetix.wanderers.client.fx.GaleSkyFx;
import com.lanvetix.wanderers.client.fx.WaterDomeFx;
import com.lanvetix.wanderers.client.fx.hq.ColumbinaKitHq;

import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public class GaleCloudsMixin {
    /**
     * With require = 0, the mixin still applies if this injection point is not found; clouds are
     * then never hidden by it.
     */
    @Inject(method = "renderClouds", at = @At("HEAD"), cancellable = true, require = 0)
    private void wanderers$galeHidesClouds(PoseStack pose, Matrix4f frustumMatrix,
                                           Matrix4f projection, float partialTick, double camX, double camY,
                                           double camZ, CallbackInfo ci) {
        // The checks are plain ORs, so any single true check cancels, and the effect checks take
        // the frame's partial tick.
        if (GaleSkyFx.hidesClouds(partialTick) || WaterDomeFx.hidesClouds(partialTick)
                || ColumbinaKitHq.hidesWorld()
                || CinemaPlayer.current() != null || DevHooks.client.cameraPathTime() >= 0f) {
            ci.cancel();
        }
    }
}
