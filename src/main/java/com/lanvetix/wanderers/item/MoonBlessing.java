package com.lanvetix.wanderers.item;

import com.lanvetix.wanderers.registry.ModAttachments;
import com.lanvetix.wanderers.world.DreamGate;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Moon's blessing: regeneration, resistance and an absorption shield for
 * 5 minutes, and no slowness while it lasts. In the dream dimension the
 * blessing also keeps a short health boost refreshed for as long as the
 * player remains there.
 */
@EventBusSubscriber(modid = "wanderers")
public final class MoonBlessing {

    /**
     * 6000 ticks is 5 minutes at 20 ticks per second. The same number sets the effect lengths and
     * the end tick stored on the player.
     */
    public static final int DURATION = 6000;
    private static final int BOOST_AMPLIFIER = 1;
    private static final int BOOST_TICKS = 100;

    private MoonBlessing() {}

    /** Grant the timed blessing unless one is already running. */
    public static void grant(ServerPlayer player) {
        long now = player.level().getGameTime();
        // The attachment holds the game tick at which the blessing ends. A value above now means
        // one is still running, so granting again neither restacks nor extends it.
        if (player.getData(ModAttachments.MOON_BLESSING_UNTIL.get()) > now) return;

        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, DURATION, 0, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, DURATION, 0, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, DURATION, 1, true, true));
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        player.setData(ModAttachments.MOON_BLESSING_UNTIL.get(), now + DURATION);

        ServerLevel level = (ServerLevel) player.level();
        level.sendParticles(ParticleTypes.END_ROD,
                player.getX(), player.getY() + 1, player.getZ(), 12, 0.3, 0.6, 0.3, 0.01);
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.4f, 1.6f);
    }

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        long until = player.getData(ModAttachments.MOON_BLESSING_UNTIL.get());
        // Zero or less means no blessing. Expiry writes 0, so this is the idle state and the tick
        // handler does nothing more.
        if (until <= 0) return;

        // Once the end tick is reached, clear the marker first and then drop the dream boost, so
        // expiry runs only once.
        if (player.level().getGameTime() >= until) {
            player.setData(ModAttachments.MOON_BLESSING_UNTIL.get(), 0L);
            removeOurBoost(player);
            return;
        }

        if (player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) {
            player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        }

        boolean inDream = player.level().dimension().equals(DreamGate.DREAM);
        if (inDream) {
            // Refreshed so long as we linger: a short ambient health boost
            // that simply lapses a few seconds after leaving the dream.
            MobEffectInstance boost = player.getEffect(MobEffects.HEALTH_BOOST);
            // Re-add only when the boost is missing, weaker, or has under 40 ticks (2 seconds)
            // left. That avoids re-adding every tick and never downgrades a stronger boost.
            if (boost == null || boost.getAmplifier() < BOOST_AMPLIFIER
                    || boost.getDuration() < 40) {
                player.addEffect(new MobEffectInstance(MobEffects.HEALTH_BOOST,
                        BOOST_TICKS, BOOST_AMPLIFIER, true, false));
            }
        } else {
            // Strip our boost (but never one granted elsewhere).
            removeOurBoost(player);
        }
    }

    private static void removeOurBoost(ServerPlayer player) {
        MobEffectInstance boost = player.getEffect(MobEffects.HEALTH_BOOST);
        // Our boost is recognised by how it was added above: amplifier 1, ambient, particles
        // hidden, and at most 100 ticks left. A boost from anywhere else fails one of these checks
        // and is kept.
        if (boost != null && boost.getAmplifier() == BOOST_AMPLIFIER
                && boost.isAmbient() && !boost.isVisible()
                && boost.getDuration() <= BOOST_TICKS) {
            player.removeEffect(MobEffects.HEALTH_BOOST);
        }
    }
}
