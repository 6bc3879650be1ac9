/*
 * Plays the mod's interface sound cues on the client, with each public method passing one
 * ModSounds supplier to a shared helper that sends a non-positional UI sound to the game's sound
 * manager.
 */
package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Small helpers for the {@link ModSounds} interface cues, played through
 * {@link SimpleSoundInstance#forUI} as non-positional UI sounds.
 */
@OnlyIn(Dist.CLIENT)
public final class WanderersSounds {

    public static void playOpen() {
        play(ModSounds.UI_OPEN);
    }

    public static void playClose() {
        play(ModSounds.UI_CLOSE);
    }

    public static void playClick() {
        play(ModSounds.UI_CLICK);
    }

    /** Plays the update-complete cue. */
    public static void playUpdateComplete() {
        play(ModSounds.UI_UPDATE_COMPLETE);
    }

    /**
     * The supplier is read on every call, not stored, and the pitch argument is fixed at 1.0.
     */
    private static void play(java.util.function.Supplier<SoundEvent> sound) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound.get(), 1.0F));
    }

    /**
     * Private so the class serves only as static helpers.
     */
    private WanderersSounds() {
    }
}
