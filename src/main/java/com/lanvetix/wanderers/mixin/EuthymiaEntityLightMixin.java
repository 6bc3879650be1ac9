package com.lanvetix.wanderers.mixin;

import com.lanvetix.wanderers.client.render.IrisCompat;
import com.lanvetix.wanderers.world.EuthymiaPlane;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
public class EuthymiaEntityLightMixin {
    // Minimum block light for entities in the Euthymia plane while a shader pack is in use.
    // Without a shader pack the light is left unchanged.
    private static final int AIR_LIGHT = 12;

    /**
     * Runs at RETURN so it adjusts the final vanilla value. It only ever raises block light and
     * never lowers it.
     */
    @Inject(method = "getPackedLightCoords", at = @At("RETURN"), cancellable = true)
    private void wanderers$euthymiaAir(Entity entity, float partialTick, CallbackInfoReturnable<Integer> cir) {
        if (!EuthymiaPlane.KEY.equals(entity.level().dimension()) || !IrisCompat.isShaderPackInUse()) {
            return;
        }

        int packed = cir.getReturnValueI();
        int block  = LightTexture.block(packed);

        if (block < AIR_LIGHT) {
            // Sky light is kept. For example, block 5 and sky 15 becomes block 12 and sky 15.
            cir.setReturnValue(LightTexture.pack(AIR_LIGHT, LightTexture.sky(packed)));
        }
    }
}
