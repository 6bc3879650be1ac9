/*
 * Supplies the client sky and fog behaviour for the "wanderers:dream" dimension. A mod-bus event
 * handler registers one instance under that id, and the renderer then asks it for fog colour and
 * fogginess. Fog colour is always black, whatever colour and brightness are passed in, and every
 * column reports thick fog.
 */
package com.lanvetix.wanderers.client.render;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

/**
 * Dream dimension sky: no sky rendering, black fog, and {@link #isFoggyAt} always true.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DreamSkyEffects extends DimensionSpecialEffects {

    /** Pure black — no per-dimension fog tint. */
    private static final Vec3 DREAM_FOG = new Vec3(0.0, 0.0, 0.0);

    public DreamSkyEffects() {
        // A NaN cloud level means no clouds are drawn, and SkyType.NONE skips the sky dome. The
        // final true turns on constant ambient light.
        super(Float.NaN, true, SkyType.NONE, false, true);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // The incoming colour and brightness are ignored, so the fog stays black at every time of
        // day.
        return DREAM_FOG;
    }

    @Override
    public boolean isFoggyAt(int x, int z) {
        return true;
    }

    @SubscribeEvent
    static void onRegister(RegisterDimensionSpecialEffectsEvent event) {
        // The key "wanderers:dream" is the effects id a dimension type must name to receive these
        // effects.
        event.register(ResourceLocation.fromNamespaceAndPath("wanderers", "dream"), new DreamSkyEffects());
    }
}
