package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.companion.CompanionProfile;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.companion.CompanionStorage;
import com.lanvetix.wanderers.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/** Easter egg: look at the moon under a clear night sky and the moon song
 *  plays, its volume following how closely the player aims at the moon.
 *  One-shot, gated by the moon-song-heard setting; {@code /moonsong} (client
 *  command) forgets the gaze so the song can be heard again. Client-only — the
 *  gaze check reads only the local client level. */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class MoonSong {

    /** Eye-to-moon dot product (~37°) at which the song is triggered. */
    private static final double TRIGGER_DOT = 0.8;
    /** Dot at which the song reaches full volume (~23°). */
    private static final double FADE_HIGH = 0.92;
    /** Dot at which the song is fully silent (~72° off-center). */
    private static final double FADE_LOW = 0.3;
    /** Below this moon Y the moon counts as not risen. */
    private static final double MOON_UP = 0.15;
    /** Gaze check cadence, in game ticks. */
    private static final int CHECK_INTERVAL = 4;

    private static boolean wasLooking = false;
    private static MoonSongInstance current = null;

    private MoonSong() {}

    // --- Client command --------------------------------------------------------
    @SubscribeEvent
    static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("moonsong")
                .executes(ctx -> {
                    reset();
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "The moon has forgotten your gaze — it will sing for you again."), false);
                    return 1;
                }));
    }

    /** Stops any in-progress song and clears the one-shot flag (used by /moonsong). */
    public static void reset() {
        Minecraft mc = Minecraft.getInstance();
        if (current != null) {
            mc.getSoundManager().stop(current);
            current = null;
        }
        wasLooking = false;
        WanderersSettings.setMoonSongHeard(false);
    }

    // --- Client tick -----------------------------------------------------------
    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) return;

        // Nothing to do while the song is still playing.
        if (current != null && mc.getSoundManager().isActive(current)) return;
        // Dropping a finished instance lets the next trigger start a fresh one and keeps reset()
        // from stopping a sound that already ended.
        current = null;

        // Returning here skips the wasLooking update, so the edge state freezes at its last value
        // until reset() clears both.
        if (WanderersSettings.moonSongHeard()) return;
        // The gaze is sampled on every fourth game tick only; game time is a non-negative long, so
        // the modulo never goes negative.
        if (level.getGameTime() % CHECK_INTERVAL != 0) return;

        boolean looking = aimDot(mc, level, player) >= TRIGGER_DOT;
        // Only a rising edge fires, so staring at the moon never restarts it. Because wasLooking
        // is updated even when the companion check fails, enabling a companion mid-stare needs a
        // look away and back.
        if (looking && !wasLooking && hasGenshinCompanion()) {
            current = new MoonSongInstance();
            mc.getSoundManager().play(current);
            // One-shot until /moonsong forgets the gaze.
            WanderersSettings.setMoonSongHeard(true);
        }
        // Written after the play decision so the current sample is compared with the previous one
        // next time.
        wasLooking = looking;
    }

    /** Returns the look-vector · moon-vector dot product, or -1 when the moon
     *  cannot be seen from here (no normal sky, raining, sky blocked, or moon
     *  not risen). */
    private static double aimDot(Minecraft mc, ClientLevel level, LocalPlayer player) {
        if (level.effects().skyType() != DimensionSpecialEffects.SkyType.NORMAL) return -1;
        if (level.isRaining() || !level.canSeeSky(player.blockPosition().above())) return -1;
        // At time of day 0.5, theta is pi and the vector is (0, 1, 0). At 0.0 it is (0, -1, 0),
        // below the horizon, so the MOON_UP check rejects it.
        Vec3 moon = moonDirection(level.getTimeOfDay(1.0F));
        if (moon.y < MOON_UP) return -1;
        // The view vector is normalized so the dot is a cosine in -1..1, comparable with the
        // thresholds.
        return player.getViewVector(1.0F).normalize().dot(moon);
    }

    /** Unit vector toward the moon for the given time of day; straight up at
     *  midnight (0.5). */
    private static Vec3 moonDirection(float timeOfDay) {
        double theta = timeOfDay * Math.PI * 2.0;
        return new Vec3(Math.sin(theta), -Math.cos(theta), 0.0).normalize();
    }

    // --- Live volume tracking ---------------------------------------------------
    /** Target volume for the currently playing song, 0..1. Read by the
     *  tickable sound instance. */
    static float aimVolume() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return 0f;
        double dot = aimDot(mc, mc.level, mc.player);
        // Linear ramp between FADE_LOW and FADE_HIGH. For example, dot 0.61 gives (0.61 - 0.3) /
        // 0.62 = 0.5. The -1 "not visible" result clamps to 0, which fades the song out.
        double t = Mth.clamp((dot - FADE_LOW) / (FADE_HIGH - FADE_LOW), 0.0, 1.0);
        return (float) t;
    }

    /** The easter egg only plays when a Genshin Impact companion is enabled. */
    private static boolean hasGenshinCompanion() {
        for (CompanionProfile p : CompanionRegistry.all()) {
            // This is an exact, case-sensitive match on the profile's source world string.
            if ("Genshin Impact".equals(p.sourceWorld())
                    && (p.enabledByDefault() || CompanionStorage.isEnabled(p.id()))) return true;
        }
        return false;
    }

    private static final class MoonSongInstance extends AbstractTickableSoundInstance {
        private MoonSongInstance() {
            super(ModSounds.MUSIC_MOON_SONG.get(), SoundSource.MUSIC,
                    SoundInstance.createUnseededRandom());
            // A non-looping sound eventually becomes inactive, which lets onClientTick resume gaze
            // checks.
            this.looping = false;
            // Relative with no attenuation plays at the listener, so player movement never changes
            // loudness; only the gaze does.
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.volume = 1.0F;
        }

        @Override
        public void tick() {
            // Ease toward the live gaze volume.
            this.volume += (MoonSong.aimVolume() - this.volume) * 0.15F;
        }
    }
}
