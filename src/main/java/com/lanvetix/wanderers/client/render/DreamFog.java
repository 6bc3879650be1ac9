package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.world.DreamGate;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Dense, close fog while the {@link DreamGate#DREAM} dimension is rendered.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class DreamFog {

    /** Fog start distance, in blocks. */
    private static final float NEAR = 2F;
    /** Fog end distance, in blocks. */
    private static final float FAR = 15F;

    private DreamFog() {
    }

    @SubscribeEvent
    static void onRenderFog(ViewportEvent.RenderFog event) {
        var mc = Minecraft.getInstance();
        // Only while the client level is the dream dimension; there is no fog change elsewhere or
        // without a level.
        if (mc.level == null || !DreamGate.DREAM.equals(mc.level.dimension())) {
            return;
        }
        event.setNearPlaneDistance(NEAR);
        event.setFarPlaneDistance(FAR);
        // Cancelling makes the renderer use the near and far distances set above.
        event.setCanceled(true);
    }
}
