/*
 * A per-player map holds eye displays, each with a centre, an expiry game time and blink state.
 * Entries are added by show and dropped by hide, by expiry, when the player is offline or when the
 * server stops. Each server tick draws every live entry using particles sent only to its player.
 * draw advances the blink state, takes a horizontal axis perpendicular to the line from centre to
 * viewer, and lays out two spirals of dust side by side along it.
 */
package com.lanvetix.wanderers.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * A pair of blinking eyes drawn in dust particles, shown only to the player
 * watching them and turned to face that player.
 */
@EventBusSubscriber(modid = "wanderers")
public final class VoidEyes {

    private VoidEyes() {}

    /**
     * Half-width and half-height of each eye in blocks, before the blink squeezes the height.
     */
    private static final double HALF_W = 0.95;
    private static final double HALF_H = 0.42;
    private static final double GAP = 2.6;
    private static final int POINTS = 70;          // golden-angle spiral, density constant by area
    private static final Vector3f COLOUR = new Vector3f(0.78f, 0.55f, 1.0f);
    private static final float SCALE = 0.14f;

    // Golden-angle spiral to cover the mandorla uniformly (no bullseye)
    private static final double GOLDEN_ANGLE = 2.399963;

    // Blink timing
    private static final int OPEN_MIN = 45;
    /**
     * The open time between blinks is OPEN_MIN plus a random 0 to OPEN_VARY-1 ticks, that is 45 to
     * 109 ticks; the first blink comes exactly OPEN_MIN ticks after show.
     */
    private static final int OPEN_VARY = 65;

    // Blink duration and slit thickness
    private static final int BLINK_TICKS = 14;
    /**
     * Fraction of full height kept at the middle of a blink.
     */
    private static final double SLIT = 0.04;

    public static final String RUNE_LINE = "THE MIASMA CONSUMES ALL";

    private static final class Watching {
        final Vec3 centre;
        final long until;
        long nextBlinkAt;
        /**
         * A value of -1 means no blink is in progress; otherwise it holds the game time the blink
         * began.
         */
        long blinkStartedAt = -1L;

        Watching(Vec3 centre, long until, long now) {
            this.centre = centre;
            this.until = until;
            this.nextBlinkAt = now + OPEN_MIN;
        }
    }

    private static final Map<UUID, Watching> WATCHING =
            new HashMap<>();

    public static void show(ServerPlayer player, Vec3 centre, int ticks) {
        // This replaces any existing display for the player and resets blink timing; because until
        // is now plus ticks, a ticks value of 0 or less expires on the next server tick.
        WATCHING.put(player.getUUID(), new Watching(centre, player.serverLevel().getGameTime() + ticks, player.serverLevel().getGameTime()));
    }

    public static void hide(ServerPlayer player) {
        WATCHING.remove(player.getUUID());
    }

    public static boolean watching(ServerPlayer player) {
        return WATCHING.containsKey(player.getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (WATCHING.isEmpty()) return;
        var it = WATCHING.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            ServerPlayer player = event.getServer().getPlayerList()
                    .getPlayer(en.getKey());
            if (player == null || !(player.level() instanceof ServerLevel level)) {
                // Removing through the iterator keeps the loop valid while entries are dropped.
                it.remove();
                continue;
            }
            Watching w = en.getValue();
            long now = level.getGameTime();
            if (now >= w.until) {
                it.remove();
                continue;
            }
            draw(level, player, w, now);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        WATCHING.clear();
    }

    private static void draw(ServerLevel level, ServerPlayer player, Watching w, long now) {
        double opennessMul = 1.0d;
        if (w.blinkStartedAt >= 0) {
            long into = now - w.blinkStartedAt;
            // A blink lasts BLINK_TICKS ticks; when it ends, the next one is scheduled 45 to 109
            // ticks later.
            if (into >= BLINK_TICKS) {
                w.blinkStartedAt = -1L;
                w.nextBlinkAt = now + OPEN_MIN + level.getRandom().nextInt(OPEN_VARY);
            } else {
                double t = into / (double) BLINK_TICKS;
                // This is a triangle wave rising from 0 to 1 at mid-blink and back, squared so the
                // eye lingers near open. At into=7, t=0.5 gives closed=1 and openness SLIT (0.04);
                // at into=3, t≈0.214 gives closed≈0.184 and openness≈0.82.
                double closed = 1.0 - Math.abs(t * 2.0 - 1.0);
                closed = closed * closed;
                opennessMul = Mth.lerp(closed, 1.0, SLIT);
            }
        } else if (now >= w.nextBlinkAt) {
            // The tick that starts a blink still draws the eye fully open, and closing shows from
            // the next tick.
            w.blinkStartedAt = now;
        }

        Vec3 toViewer = player.position().subtract(w.centre);
        Vec3 flat = new Vec3(toViewer.x, 0, toViewer.z);
        // When the viewer is almost straight above or below the centre, this falls back to +Z so a
        // near-zero vector is never normalized.
        if (flat.lengthSqr() < 1.0e-4) flat = new Vec3(0, 0, 1);
        flat = flat.normalize();
        // This horizontal vector is perpendicular to the viewing direction, so the pair spreads
        // sideways to the viewer and turns only about the vertical axis.
        Vec3 right = new Vec3(-flat.z, 0, flat.x);

        var dust = new DustParticleOptions(COLOUR, SCALE);
        for (int side = -1; side <= 1; side += 2) {
            // Sides -1 and +1 put the two eye centres 1.3 blocks either side of centre.
            Vec3 eye = w.centre.add(right.scale(side * GAP * 0.5));
            for (int i = 0; i < POINTS; i++) {
                // Taking the square root of the index fraction gives equal area per point: with 70
                // points, i=0 sits at radius ≈0.085 and i=69 at ≈0.996.
                double r = Math.sqrt((i + 0.5) / (double) POINTS);
                double a = i * GOLDEN_ANGLE;
                double u = r * Math.cos(a) * HALF_W;
                // Only the vertical extent is scaled by the blink, so the eye flattens toward a
                // slit while keeping its width.
                double v = r * Math.sin(a) * HALF_H * opennessMul;
                Vec3 at = eye.add(right.scale(u)).add(0, v, 0);
                // This overload sends to the given player only; true forces long-range display,
                // and a count of 1 with zero spread and speed places each particle exactly.
                level.sendParticles(player, dust, true,
                        at.x, at.y, at.z, 1, 0, 0, 0, 0);
            }
        }
    }
}
