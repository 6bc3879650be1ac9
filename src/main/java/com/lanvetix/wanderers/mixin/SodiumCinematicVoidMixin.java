/*
 * Skips Sodium's chunk layer drawing while either of two cinematic kits reports that the world is
 * hidden or a scene is playing.
 */
package com.lanvetix.wanderers.mixin;

import com.lanvetix.wanderers.client.fx.hq.CartethyiaKitHq;
import com.lanvetix.wanderers.client.fx.hq.ColumbinaKitHq;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo // Sodium is optional; @Pseudo lets the target class be absent.
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer", remap = false)
public class SodiumCinematicVoidMixin {
    /**
     * Cancelling at HEAD drops the whole layer; the handler takes only the callback, and require =
     * 0 tolerates the method being absent.
     */
    @Inject(method = "drawChunkLayer", at = @At("HEAD"), cancellable = true, require = 0)
    private void wanderers$cinematicVoid(CallbackInfo ci) {
        if (ColumbinaKitHq.hidesWorld() || CartethyiaKitHq.scenePlaying()) {
            ci.cancel();
        }
    }
}
