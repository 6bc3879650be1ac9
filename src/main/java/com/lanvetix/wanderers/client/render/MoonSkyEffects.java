/*
 * Supplies the sky and fog behaviour for the "wanderers:moon" dimension, registered under that id
 * by a mod-bus event handler. It uses the END sky type and a fixed near-black blue fog. No column
 * ever reports thick fog.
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
 * The Moon dimension's sky effects: END sky type, a fixed dark blue fog colour and no
 * thick fog.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MoonSkyEffects extends DimensionSpecialEffects {

    /** Near-black space blue. */
    private static final Vec3 SPACE_FOG = new Vec3(0.02, 0.02, 0.05);

    public MoonSkyEffects() {
        // No clouds (NaN level) and the END sky type. Unlike the dream effects, the last flag is
        // false, so there is no constant ambient light.
        super(Float.NaN, true, SkyType.END, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // Ignoring brightness keeps the fog the same colour at every time of day.
        return SPACE_FOG;
    }

    @Override
    public boolean isFoggyAt(int x, int z) {
        // False everywhere, so the renderer keeps normal-distance fog.
        return false;
    }

    @SubscribeEvent
    static void onRegister(RegisterDimensionSpecialEffectsEvent event) {
        event.register(ResourceLocation.fromNamespaceAndPath("wanderers", "moon"), new MoonSkyEffects());
    }
}
