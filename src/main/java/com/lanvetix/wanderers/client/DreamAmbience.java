package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.registry.ModParticles;
import com.lanvetix.wanderers.world.DreamGate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side dream ambience: while the player is in the dream dimension, a few drifting
 * dream embers rise from just above the water around them. Purely cosmetic.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class DreamAmbience {

    /** Horizontal spread of the embers around the player (blocks). */
    private static final double SPREAD = 20.0;
    /** Height of the water surface the embers rise from. */
    private static final double WATER_TOP = 11.0;
    /** Chance per tick of spawning a small burst of embers near the player. */
    private static final float SPAWN_CHANCE = 0.45f;

    private DreamAmbience() {}

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Does nothing outside the dream dimension, or before a world and player exist.
        if (player == null || mc.level == null
                || !DreamGate.DREAM.equals(mc.level.dimension())) {
            return;
        }

        RandomSource rng = player.getRandom();
        // Spawns on about 45% of ticks. With 1 or 2 embers per spawn, that averages about 0.68
        // embers per tick, or roughly 13 a second.
        if (rng.nextFloat() >= SPAWN_CHANCE) {
            return;
        }

        int count = 1 + rng.nextInt(2);
        for (int i = 0; i < count; i++) {
            // Embers land uniformly within ±SPREAD blocks of the player on each horizontal axis, a
            // 40x40 square.
            double x = player.getX() + (rng.nextDouble() - 0.5) * 2.0 * SPREAD;
            double z = player.getZ() + (rng.nextDouble() - 0.5) * 2.0 * SPREAD;
            // Start just above the surface and rise a few blocks.
            double y = WATER_TOP + 0.1 + rng.nextDouble() * 3.0;
            // Embers rise at 0.04 to 0.09 blocks per tick, with a sideways drift of at most
            // ±0.005.
            double vy = 0.04 + rng.nextDouble() * 0.05;
            double drift = 0.01;
            double vx = (rng.nextDouble() - 0.5) * drift;
            double vz = (rng.nextDouble() - 0.5) * drift;
            mc.level.addParticle(ModParticles.DREAM_EMBER.get(), x, y, z, vx, vy, vz);
        }
    }
}
