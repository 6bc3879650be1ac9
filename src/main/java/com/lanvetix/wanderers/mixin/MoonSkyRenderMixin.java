package com.lanvetix.wanderers.mixin;

import com.lanvetix.wanderers.client.render.MoonSkyRenderer;
import com.lanvetix.wanderers.world.MoonGravity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Take over the Moon's sky by injecting into the vanilla renderer directly.
 *
 * <p>In the Moon dimension this runs vanilla's {@code skyFogSetup} runnable, hands
 * off to {@link MoonSkyRenderer} and cancels the vanilla sky. Every other dimension,
 * or no level at all, falls through to vanilla.
 */
@Mixin(LevelRenderer.class)
public class MoonSkyRenderMixin {

	@Inject(method = "renderSky", at = @At("HEAD"), cancellable = true)
	private void wanderers$moonSky(
			Matrix4f frustumMatrix,
			Matrix4f projectionMatrix,
			float partialTick,
			Camera camera,
			boolean isFoggy,
			Runnable skyFogSetup,
			CallbackInfo ci) {
		var mc = Minecraft.getInstance();
		// Checking for a null level first guards the dimension lookup below.
		if (mc.level == null) {
			return;
		}
		if (!MoonGravity.MOON.equals(mc.level.dimension())) {
			return;
		}
		// Fog is set up before the sky draws, just as vanilla would, because the cancel below
		// skips vanilla's own call.
		skyFogSetup.run();
		MoonSkyRenderer.render(frustumMatrix);
		ci.cancel();
	}
}
