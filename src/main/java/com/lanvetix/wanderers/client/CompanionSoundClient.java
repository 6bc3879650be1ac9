package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionSounds;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The client half of voice playback: gates voice lines by the player's voice
 * settings, picks the pitch, and plays the sound bound to the companion.
 */
@OnlyIn(Dist.CLIENT)
public final class CompanionSoundClient {

    private CompanionSoundClient() {}

    /** Events that always speak, whatever the voice frequency roll says. */
    private static final Set<String> ALWAYS = Set.of(
            "ultimate", "skill", "recruited", "death", "low_hp", "chat", "level_up", "affinity_up");

    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Read once when the class loads; changing it later has no effect.
     */
    private static final boolean STAGE_TRACE = DevHooks.tracing();

    /**
     * A negative variant means no numbered suffix; variant 0 plays the ".1" sound.
     */
    public static void play(int entityId, String profileId, String event, int variant) {
        // Ability sound effects are not voice lines: never gated by the voice settings.
        boolean isSfx = CompanionSounds.isAbilitySfx(event);
        if (!isSfx) {
            if (WanderersSettings.voicesMuted()) {
                return;
            }
            // Other lines play with a chance of frequency percent.
            int frequency = WanderersSettings.voiceFrequency();
            // This also silences the always-play events, since it comes before the ALWAYS check.
            if (frequency <= 0) {
                return; // the floor: nothing is rolled, nothing is heard
            }
            // nextInt(100) yields 0..99: frequency 30 plays on 0..29, 30% of the time; 100 or more
            // always plays.
            if (!ALWAYS.contains(event) && RANDOM.nextInt(100) >= frequency) {
                return; // the roll lost
            }
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity source = mc.level.getEntity(entityId);
        if (source == null) return; // not tracked on this client
        // Sound id: companion.<profile>.<event>[.<variant + 1>]
        String base = "companion." + profileId + "." + event;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("wanderers",
                variant >= 0 ? base + "." + (variant + 1) : base);
        SoundManager sounds = mc.getSoundManager();
        // No sound event registered for this id: nothing to play
        if (sounds.getSoundEvent(id) == null) return;
        // Sfx, numbered variants and always-play events keep the base pitch;
        // other lines get a slight random pitch.
        boolean spoken = isSfx || (variant >= 0) || ALWAYS.contains(event);
        // Random pitch falls in 0.96..1.04.
        float pitch = spoken ? 1.0f : 0.96f + RANDOM.nextFloat() * 0.08f;
        if (STAGE_TRACE) Wanderers.LOGGER.info("[sound] {}", id);
        // Bound to the entity, so the sound follows her as she moves.
        sounds.play(new EntityBoundSoundInstance(
                SoundEvent.createVariableRangeEvent(id), SoundSource.NEUTRAL,
                1.0f, pitch, source, RANDOM.nextLong()));
    }
}
