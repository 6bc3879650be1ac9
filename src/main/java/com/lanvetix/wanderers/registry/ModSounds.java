/*
 * Declares the mod's sound events in a deferred register under the "wanderers" namespace. Each
 * public supplier comes from register, which queues a variable-range sound event under the same
 * name it uses for that event's id.
 */
package com.lanvetix.wanderers.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {

    /**
     * This field must stay above the supplier fields, because static initializers run in text
     * order and register would otherwise find this register still null.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "wanderers");

    public static final Supplier<SoundEvent> UI_OPEN = register("ui.open");

    public static final Supplier<SoundEvent> UI_CLOSE = register("ui.close");

    public static final Supplier<SoundEvent> UI_CLICK = register("ui.click");

    public static final Supplier<SoundEvent> UI_UPDATE_COMPLETE = register("ui.update_complete");

    public static final Supplier<SoundEvent> ITEM_SUMMON_BELL = register("item.summon_bell");

    public static final Supplier<SoundEvent> MUSIC_MOON_SONG = register("music.moon_song");

    public static final Supplier<SoundEvent> MUSIC_DREAM_LULLABY = register("music.dream_lullaby");

    public static final Supplier<SoundEvent> DREAM_SUSPENSE = register("dream.suspense");

    public static final Supplier<SoundEvent> DREAM_SUSPENSE2 = register("dream.suspense2");

    private ModSounds() {}

    private static Supplier<SoundEvent> register(String name) {
        // The id repeats the entry name, so "ui.open" becomes wanderers:ui.open, the same key the
        // register files the entry under.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("wanderers", name);
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }
}
