package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.client.physics.CompanionRig;
import com.lanvetix.wanderers.client.physics.CompanionRigs;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import com.lanvetix.wanderers.lib.geckolib.animation.RawAnimation;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Pose;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Blinking for companions. Depending on the rig, a blink is either a
 * triggered clip on the "blink" controller, or a swap between an open-eye
 * bone and a closed-eye bone on a randomised schedule.
 */
@OnlyIn(Dist.CLIENT)
public final class CompanionEyes {

    /** How long one blink holds, in ticks. */
    private static final int BLINK_TICKS = 3;
    /** Gap between bone blinks, in ticks: the minimum plus a random spread. */
    private static final int MIN_INTERVAL = 50;
    private static final int INTERVAL_SPREAD = 110;

    /**
     * Weak keys let state go once an entity is no longer referenced.
     */
    private static final Map<CompanionEntity, BlinkState> STATES = new WeakHashMap<>();

    private CompanionEyes() {}

    public static void apply(CompanionEntity entity, GeoModel<CompanionEntity> model) {
        // Her own downed pose owns the face.
        if (entity.isDowned() && entity.hasOwnDownedPose()) return;

        CompanionRig.Blink blink =
                CompanionRigs.forModel(
                        model.getModelResource(entity, null)).face().blink();
        if (blink.byClip()) {
            blinkByClip(entity, blink);
            return;
        } else if (!blink.byBones()) {
            return;
        }

        GeoBone open = null;
        GeoBone shut = null;
        // Any bone named with "blink" or "closed" is taken as the shut eye, checked first. If
        // several match, the last one wins.
        for (GeoBone b : model.getAnimationProcessor().getRegisteredBones()) {
            String n = b.getName().toLowerCase(Locale.ROOT);
            if (n.contains("blink") || n.contains("closed")) shut = b;
            else if (n.contains("open") || n.equals("default")) open = b;
        }
        if (open == null && shut == null) return;

        // Schedule blinks by game tick and show whichever bone fits.
        int now = entity.tickCount;
        BlinkState s = STATES.computeIfAbsent(entity, e -> new BlinkState());
        // The first blink lands 50 to 159 ticks after the companion is first seen.
        if (s.nextBlink < 0) s.nextBlink = now + nextGap(entity);
        if (s.blinkUntil < 0 && now >= s.nextBlink) {
            s.blinkUntil = now + BLINK_TICKS;
            // The next gap counts from the blink's end, so blinks never overlap.
            s.nextBlink = s.blinkUntil + nextGap(entity);
        }
        // Open from blinkUntil - 3 up to, but not including, blinkUntil. Blinking at tick 100
        // shows shut on ticks 100 to 102.
        boolean blinking = s.blinkUntil >= 0 && now < s.blinkUntil;
        // Reset only after the blinking flag is taken, so the final tick still shows the open eye.
        if (s.blinkUntil >= 0 && now >= s.blinkUntil) s.blinkUntil = -1;

        // Exactly one of the two bones shows at a time. A lone bone is simply hidden during blinks
        // or shown between them.
        if (open != null) open.setHidden(blinking);
        if (shut != null) shut.setHidden(!blinking);
    }

    /**
     * Blink by clip: at most one roll per tick, skipped while asleep when the
     * rig blinks only awake, and suppressed while an action clip plays.
     */
    private static void blinkByClip(CompanionEntity entity, CompanionRig.Blink blink) {
        BlinkState s = STATES.computeIfAbsent(entity, e -> new BlinkState());
        int now = entity.tickCount;
        // Roll only once per game tick, however many frames render it.
        if (s.lastRoll == now) return;
        s.lastRoll = now;

        if (blink.awakeOnly() && entity.getPose() == Pose.SLEEPING) return;
        if (entity.isPlayingAction()) {
            // An action clip is playing: cut any running blink.
            AnimationController<?> controller = entity.getAnimatableInstanceCache().getManagerForId(entity.getId()).getAnimationControllers().get("blink");
            if (controller != null && controller.isPlayingTriggeredAnimation()) {
                controller.stop();
            }
            return;
        }
        AnimationController<?> controller = entity.getAnimatableInstanceCache().getManagerForId(entity.getId()).getAnimationControllers().get("blink");
        // A new trigger needs at least 2 ticks since the last one and no triggered clip still
        // running.
        if (controller != null && !controller.isPlayingTriggeredAnimation() && now - s.lastTrigger >= 2) {
            // One chance in chance() + 1 per tick. A chance of 0 fires on every eligible tick.
            if (entity.getRandom().nextInt(blink.chance() + 1) == 0) {
                // The clip is registered on the controller each time before it is triggered by
                // name.
                controller.triggerableAnim(blink.clip(), RawAnimation.begin().thenPlay(blink.clip()));
                entity.triggerAnim("blink", blink.clip());
                s.lastTrigger = now;
            }
        }
    }

    private static int nextGap(CompanionEntity entity) {
        return MIN_INTERVAL + entity.getRandom().nextInt(INTERVAL_SPREAD);
    }

    private static final class BlinkState {
        int nextBlink = -1;
        int blinkUntil = -1;
        /**
         * Starts at the minimum int so it never equals a real tickCount, and the first call always
         * rolls.
         */
        int lastRoll = Integer.MIN_VALUE;
        /**
         * Starts far back so the 2-tick spacing never blocks the first trigger.
         */
        int lastTrigger = -1000;
    }
}
