package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.registry.ModSounds;
import com.lanvetix.wanderers.world.DreamGate;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;

/**
 * The dream frequency: while you are in the dream dimension, a soft looping
 * lullaby plays, and the vanilla music is silenced. Its volume answers to
 * how close your companions are.
 *
 * It is its own looping {@link AbstractTickableSoundInstance} rather than vanilla
 * background music, so it keeps playing on its own while the vanilla music slot
 * is left empty.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class DreamMusic {

    /** The lullaby's volume with no companion anywhere near (0–1). */
    private static final float VOLUME_AMBIENT = 0.5F;
    /** Full volume, within this many blocks of a companion. */
    private static final double NEAR_DIST = 8.0;
    /** Distance at which the volume reaches its faint floor. */
    private static final double FAR_DIST = 50.0;
    /**
     * Full volume at NEAR_DIST or closer, falling linearly to VOLUME_FAR at FAR_DIST; at 29 blocks
     * the target is halfway, about 0.43.
     */
    private static final float VOLUME_NEAR = 0.70F;
    private static final float VOLUME_FAR = 0.16F;
    /** How gently the volume drifts per tick toward its target. */
    private static final float EASE = 0.04F;
    /** How fast the lullaby fades away once the dream is left. */
    private static final float FADE_OUT_STEP = 0.02F;

    /**
     * Only touched from the client thread: the tick handler, the sound's own tick and snapSilent.
     */
    private static DreamMusicInstance current;

    /**
     * A forced volume, or {@code -1} to let distance decide. 0 silences the
     * lullaby, and a later value brings it back. {@code volatile} because it may
     * be written from another thread than the one that reads it every tick.
     */
    private static volatile float forcedTarget = -1f;

    private DreamMusic() {}

    /**
     * Forces the dream's volume to a value, or restores distance-based control with
     * a negative one. Only a call to 0 is enacted instantly; every other change
     * eases in, so the lullaby rises gently.
     */
    public static void setForcedTarget(float target) {
        forcedTarget = target;
        // Setting the field alone would let the lullaby ease down over many ticks; zeroing the
        // live instance silences it on this very call.
        if (target == 0f && current != null) current.snapSilent();
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        boolean inDream = mc.player != null && mc.level != null
                && DreamGate.DREAM.equals(mc.level.dimension());
        if (inDream) {
            // In the dream: (re)start the looping lullaby.
            if (current == null || !mc.getSoundManager().isActive(current)) {
                current = new DreamMusicInstance();
                mc.getSoundManager().play(current);
            }
        } else if (current != null && !mc.getSoundManager().isActive(current)) {
            // Dream ended and the fade-out has finished; forget the instance.
            current = null;
        }
        // Leaving the dream drops any forced volume, so the next dream starts
        // with the lullaby at its own voice again.
        if (!inDream) forcedTarget = -1f;
    }

    /**
     * Keeps the vanilla music from being selected while in the dream dimension,
     * so only the lullaby plays there.
     */
    @SubscribeEvent
    static void onSelectMusic(SelectMusicEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && DreamGate.DREAM.equals(mc.level.dimension())) {
            // With no music selected the vanilla slot stays empty, and the lullaby, a separate
            // sound instance, is the only music heard.
            event.setMusic(null);
        }
    }

    private static final class DreamMusicInstance extends AbstractTickableSoundInstance {

        private DreamMusicInstance() {
            super(ModSounds.MUSIC_DREAM_LULLABY.get(), SoundSource.MUSIC, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.relative = true; // centered on the player
            this.attenuation = SoundInstance.Attenuation.NONE;
            // Open at the forced volume if there is one, else at the ambient level.
            this.volume = forcedTarget >= 0f ? forcedTarget : VOLUME_AMBIENT;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            boolean inDream = mc.level != null && player != null
                    && DreamGate.DREAM.equals(mc.level.dimension());

            if (!inDream) {
                // Waking: fade the lullaby out, then end the sound. Once it has
                // stopped, the vanilla music can return.
                this.volume = Math.max(0f, this.volume - FADE_OUT_STEP);
                // Stops once the volume is one step from zero; with no level or player left there
                // is nothing to fade for, so it ends at once.
                if (this.volume <= FADE_OUT_STEP || mc.level == null || player == null) {
                    stop();
                }
                return;
            }

            // Ease toward the forced volume if there is one, else toward the
            // distance-based ideal. Never jump — the lullaby rises and falls softly.
            float target = forcedTarget >= 0f ? forcedTarget : targetVolume(mc, player);
            // Each tick closes 4% of the gap: from 0.5 to 0.7 the first step gives 0.508, and most
            // of the way takes roughly 75 ticks.
            this.volume = Mth.lerp(EASE, this.volume, target);
        }

        /** Silences the lullaby at once; easing brings it back later. */
        private void snapSilent() {
            this.volume = 0f;
        }

        /** Full near a companion, down to a faint floor as they drift away. */
        private static float targetVolume(Minecraft mc, LocalPlayer player) {
            List<CompanionEntity> nearby = mc.level.getEntitiesOfClass(
                    CompanionEntity.class, player.getBoundingBox().inflate(FAR_DIST + 24));
            if (nearby.isEmpty()) return VOLUME_AMBIENT;
            double best = Double.MAX_VALUE;
            for (CompanionEntity c : nearby) best = Math.min(best, player.distanceTo(c));
            // t runs 0 at NEAR_DIST to 1 at FAR_DIST; for 29 blocks, (29 − 8) / 42 = 0.5.
            double t = (best - NEAR_DIST) / (FAR_DIST - NEAR_DIST);
            t = Mth.clamp(t, 0D, 1D);
            return (float) Mth.lerp(t, VOLUME_NEAR, VOLUME_FAR);
        }
    }
}
