package com.lanvetix.wanderers.client.cinema;

import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Plays camera cutscenes on a companion's ultimate, transformation or recruitment: the view glides
 * in from the player's eye, follows the shot path, and glides back out - cut short when the player
 * is hurt or the subject is gone. Singleplayer only.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class CinemaPlayer {
    private CinemaPlayer() {}

    /** Easing at the path's ends: a real glide in, a real glide out. */
    private static final float BLEND_IN = 6f, HOLD = 6f, BLEND_OUT = 10f, CUT_OUT = 5f;
    /** Anti-spam between two shots, and between two transformation cinematics. */
    private static final long COOLDOWN = 600;
    /**
     * At 20 ticks a second, 600 ticks is 30 seconds and 14 400 ticks is 12 minutes, matching the
     * refusal message.
     */
    private static final long TRANSFORM_COOLDOWN = 14_400;
    /**
     * Half of Long.MIN_VALUE, so "now - lastTransform" cannot overflow. With now >= 0 the
     * difference stays positive and far past any cooldown, so the first transformation is never
     * held back.
     */
    private static long lastTransform = Long.MIN_VALUE / 2;
    /** How far from the player the companion may be for a cinematic to start. */
    private static final double RANGE = 32.0;
    /** A stamp this far from "now" is a first sync after her spawning, not an event. */
    private static final int STALE = 20;

    @Nullable private static CameraShot shot;
    /** The tick the current shot will cut out at, or -1 while it still has its full length. */
    private static float cutAt = -1f;
    /**
     * Starts at half the minimum for the same reason as lastTransform, so the first cooldown check
     * passes without overflowing.
     */
    private static long lastStarted = Long.MIN_VALUE / 2;
    /** The companion whose shot we are playing and have asked the server to shield. */
    private static int guardedCompanion = -1;
    /** Recruitment shots and directly played paths FILM her: other renderers face the lens. Ultimates and intros do not. */
    private static boolean faceLens;

    /** How far the camera has come into the pose: 0 = the player's eye, 1 = the lens. */
    private static float weight;
    /** If > 0, the FOV this frame's camera wants (set while a shot is computing). */
    private static float fov = -1f;
    private static float roll;
    /** Where the camera and the player's eye are right now - what bodyVisible() reads. */
    private static net.minecraft.world.phys.Vec3 camPos = net.minecraft.world.phys.Vec3.ZERO;
    private static net.minecraft.world.phys.Vec3 eyePos = net.minecraft.world.phys.Vec3.ZERO;

    public static boolean active() { return shot != null; }
    /** True while this companion is the one being filmed. */
    public static boolean filming(int companionId) {
        return shot != null && shot.subject() != null && shot.subject().getId() == companionId;
    }
    /** 0..1: how far the camera has come into the pose. */
    public static float weight() { return weight; }

    // ---- entry points ---------------------------------------------------------------------

    /** An ultimate was raised. */
    public static void onUltimate(CompanionEntity c) {
        consider(c, c.getUltimateAnimTick(), "ult_", false);
    }
    /** A transformation: never waits for a screen. */
    public static void onTransform(CompanionEntity c) {
        consider(c, c.getTransformAnimTick(), "transform_", false);
    }
    /** A recruitment: may wait for an open screen to close. */
    public static void onRecruited(CompanionEntity c) {
        com.lanvetix.wanderers.DevHooks.client.note(
                "cinema: recruitment stamp " + c.getRecruitCinematicTick() + " received");
        consider(c, c.getRecruitCinematicTick(), "recruit_", true);
    }

    /** How long a recruitment waits for an open screen to close. */
    private static final long PENDING_WAIT = 100; // ticks

    /** Notes why a cinematic did not start. */
    private static void refuse(String reason) {
        com.lanvetix.wanderers.DevHooks.client.note("cinema: no cinematic - " + reason);
    }
    private static void consider(CompanionEntity c, int stamp, String prefix, boolean recruitment) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (active()) { refuse("a cinematic is already playing"); return; }
        if (com.lanvetix.wanderers.client.ReplayCompat.inReplay()) { refuse("a replay is playing"); return; }
        if (!com.lanvetix.wanderers.client.WanderersSettings.cinematicUltimates()) { refuse("turned off in Settings"); return; }
        // Only a local world that is not opened to LAN, with nobody else in it.
        net.minecraft.client.server.IntegratedServer local = mc.getSingleplayerServer();
        if (local == null || local.isPublished()) { refuse("not singleplayer"); return; }
        // The local player is counted, so more than one means someone else is connected.
        if (mc.getConnection() != null && mc.getConnection().getOnlinePlayers().size() > 1) {
            refuse("not alone in the world"); return;
        }
        // Scripts own the camera while one is active.
        if (com.lanvetix.wanderers.DevHooks.client.cameraActive()) {
            refuse("a scripted camera owns the view"); return;
        }
        // A stamp far from the entity's animation clock is a first sync, not an event.
        int age = c.animClock() - stamp;
        // A stamp may be up to 20 ticks off in either direction: clock 500 with stamp 470 gives
        // age 30 and is refused.
        if (Math.abs(age) > STALE) { refuse("stamp " + age + " ticks off: a first sync, not an event"); return; }
        // Only the local player's own companion, within range.
        if (!c.isOwnedBy(mc.player) || c.distanceTo(mc.player) > RANGE) { refuse("not his, or too far"); return; }
        long now = mc.level.getGameTime();
        // The general cooldown refuses without a note. Scripted runs skip both cooldowns.
        if (!com.lanvetix.wanderers.DevHooks.client.scripted() && now - lastStarted < COOLDOWN) return;
        if (prefix.startsWith("transform_") && !com.lanvetix.wanderers.DevHooks.client.scripted()
                && now - lastTransform < TRANSFORM_COOLDOWN) {
            refuse("her transformation was filmed less than 12 minutes ago"); return;
        }
        // A recruitment waits for the screen to close; anything else is refused while a screen
        // is open or the player is hurt.
        if (mc.screen != null && recruitment) {
            // A newer waiting recruitment replaces an older one, with a deadline 100 ticks from
            // now.
            pending = new Pending(c.getId(), prefix, mc.level.getGameTime() + PENDING_WAIT);
            com.lanvetix.wanderers.DevHooks.client.note("cinema: waiting for "
                    + mc.screen.getClass().getSimpleName() + " to close");
            return;
        }
        if (mc.screen != null || mc.player.hurtTime > 0) { refuse("a screen is open, or he is reeling"); return; }
        start(c, prefix);
    }

    private static void start(CompanionEntity c, String prefix) {
        Minecraft mc = Minecraft.getInstance();
        // ----- Selection -----
        // The kit's named camera first, then the character's _base take (only when she has no
        // reaction kit), then the path named after her, then the prefix's default.
        String ultPath = prefix + ResourceLocation.parse(c.getProfileId()).getPath();
        String kitTake = com.lanvetix.wanderers.client.fx.hq.CartethyiaKitHq.camera(ultPath);
        CameraPath path = kitTake != null
                ? CameraPath.find(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("wanderers", kitTake))
                : null;
        // The _base take is tried only when the kit gave no path and the character has no reaction
        // kit.
        if (path == null && com.lanvetix.wanderers.client.fx.hq.ReactionHq.kit(
                ResourceLocation.parse(c.getProfileId()).getPath()) == null) {
            path = CameraPath.find(ResourceLocation.fromNamespaceAndPath("wanderers", ultPath + "_base"));
        }
        if (path == null) path = CameraPath.find(ResourceLocation.fromNamespaceAndPath("wanderers", ultPath));
        if (path == null) path = CameraPath.load(ResourceLocation.fromNamespaceAndPath("wanderers", prefix + "default"));
        // With no path found nothing plays, and neither cooldown stamp moves.
        if (path == null) return;

        shot = new CameraShot(path, c, true);
        // Only recruitment shots from this entry face the lens. Ultimates and transformations do
        // not.
        faceLens = prefix.startsWith("recruit_");
        // The shield: asked of the server per companion, lifted the moment the shot ends or is cut off.
        guardedCompanion = c.getId();
        // The guard covers the blends as well as the curve.
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.lanvetix.wanderers.network.CinematicGuardPayload(c.getId(),
                        (int) Math.ceil(path.duration() + BLEND_IN + BLEND_OUT)));
        cutAt = -1f;
        lastStarted = mc.level.getGameTime();
        if (prefix.startsWith("transform_")) lastTransform = lastStarted;
        com.lanvetix.wanderers.DevHooks.client.note("cinema: playing " + path.id() + " (" + (int) path.duration() + " ticks), shield requested");
    }

    /**
     * Plays a specific camera path as the cinematic on her.
     * Returns false if a shot is already playing, there is no level, or the path is unknown.
     */
    public static boolean playIntro(CompanionEntity subject, ResourceLocation id) {
        Minecraft mc = Minecraft.getInstance();
        if (shot != null || mc.level == null) return false;
        CameraPath path = CameraPath.find(id);
        if (path == null) return false;
        shot = new CameraShot(path, subject, true);
        faceLens = false;
        cutAt = -1f;
        // Sets the cooldown stamp although this entry skips the cooldown and singleplayer checks,
        // so it delays the next ultimate or recruitment shot.
        lastStarted = mc.level.getGameTime();
        com.lanvetix.wanderers.DevHooks.client.note("cinema: playing " + path.id() + " (" + (int) path.duration() + " ticks)");
        return true;
    }

    /** Plays an already-loaded path on her. */
    public static boolean playPath(CompanionEntity subject, CameraPath path) {
        Minecraft mc = Minecraft.getInstance();
        if (shot != null || mc.level == null) return false;
        shot = new CameraShot(path, subject, true);
        faceLens = true;
        cutAt = -1f;
        lastStarted = mc.level.getGameTime();
        com.lanvetix.wanderers.DevHooks.client.note("cinema: playing " + path.id() + " (" + (int) path.duration() + " ticks)");
        return true;
    }

    private static void tickPending(Minecraft mc) {
        if (pending == null || shot != null) return;
        if (mc.level == null || mc.player == null) return;
        if (mc.level.getGameTime() > pending.deadline) { pending = null; refuse("the screen stayed open too long"); return; }
        if (mc.screen != null) return; // still staring at the menu
        // Cleared before starting, so a waiting recruitment is tried at most once.
        Pending p = pending; pending = null;
        // She is looked up again by id. If she is gone or dead, or the player is hurt, the wait
        // ends with no shot.
        if (mc.level.getEntity(p.companionId) instanceof CompanionEntity c && c.isAlive() && mc.player.hurtTime == 0) {
            start(c, p.prefix);
        }
    }
    private record Pending(int companionId, String prefix, long deadline) {}
    @Nullable private static Pending pending;

    @SubscribeEvent
    static void onLoggingOut(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        // The guard belongs to the WORLD: let go of it before the server stops listening.
        if (shot != null) stop();
        // Cooldown stamps are game times of the world just left. Resetting them lets the next
        // world start a cinematic at once.
        lastStarted = Long.MIN_VALUE / 2;
        lastTransform = Long.MIN_VALUE / 2;
        pending = null;
    }

    /** End the shot if it ran out or a screen opened; cut it short if the player is hurt or she is gone. */
    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the shot check, because a recruitment may be waiting while no shot plays.
        tickPending(mc); // outside the `shot != null` branch - the wait lives outside the shot
        if (shot == null) return;
        net.minecraft.world.entity.Entity sub = shot.subject();
        // An open screen ends the shot at once, with no blend out.
        if (mc.player == null || mc.level == null || mc.screen != null) { stop(); return; }
        float t = shot.time(0);
        // The player is hurt or she is gone: cut the shot short.
        if (cutAt < 0 && (mc.player.hurtTime > 0 || sub == null || !sub.isAlive())) {
            // The cut never lands before the blend in finishes, so a hit at tick 2 still reaches
            // full weight at 6, then eases out over CUT_OUT. cutAt is set once; later hits do not
            // move it.
            cutAt = Math.max(t, BLEND_IN);
        }
        // Stops only after the blend out has run. An uncut 80-tick path ends at 86 and stops once
        // t passes 96. A shot cut at 40 stops once t passes 45.
        if (t > end() + outTicks()) stop();
    }

    /** Length of the blend out. */
    private static float outTicks() {
        // A cut-out path has no blend out: it lets go at its last frame.
        if (cutAt < 0 && shot.path().cutOut()) return 0f;
        // A shot cut short blends out quickly; a finished one slowly.
        return cutAt >= 0 ? CUT_OUT : BLEND_OUT;
    }

    /** The tick the shot will be DONE at: the curve's end, or the instant she was struck. */
    private static float end() {
        // The out-blend lives in the trailing hold: the curve ends at duration+HOLD so it can
        // run. A cut-out path has no out to run and lets go AT its last frame.
        return cutAt >= 0 ? cutAt : shot.path().duration() + (shot.path().cutOut() ? 0f : HOLD);
    }

    private static void stop() {
        // -1 means no shield was asked for. playIntro and playPath never set one, so stopping
        // their shots sends nothing.
        if (guardedCompanion >= 0) {
            // No connection -> nobody is listening to lift the guard.
            if (Minecraft.getInstance().getConnection() != null) {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.lanvetix.wanderers.network.CinematicGuardPayload(guardedCompanion, 0));
            }
            guardedCompanion = -1;
        }
        shot = null;
        weight = 0f;
        fov = -1f;
        roll = 0f;
    }

    // ---- camera composition ----------------------------------------------------------------

    /** Advances pose & blend; returns the pose to APPLY to the camera, or null to stay on the player. */
    @Nullable
    public static CameraShot.Pose compute(float partialTick, net.minecraft.world.phys.Vec3 playerEye,
                                          float playerYaw, float playerPitch) {
        if (shot == null) return null;
        CameraShot.Pose pose = shot.compute(partialTick);
        // No pose this frame: weight drops to 0, so the hand, FOV and body checks fall back to the
        // player's view.
        if (pose == null) { weight = 0f; roll = 0f; return null; }

        float t = shot.time(partialTick);
        java.util.List<CameraPath.Key> keys = shot.path().keys();
        // A path that opens on a cut starts fully on the lens: there is nothing to blend in.
        boolean cutIn = !keys.isEmpty() && keys.get(0).cut();
        // Smoothstep over the first 6 ticks: at t = 3 the in weight is 0.5.
        float in = cutIn ? 1f : smooth(t / BLEND_IN);
        // A path with no blend out holds until its end, then lets go at once.
        float out;
        float ot = outTicks();
        // The out weight drops from 1 to 0 on the first tick past end().
        if (ot <= 0f) out = t > end() ? 0f : 1f;
        else out = 1f - smooth((t - end()) / ot);
        // The lower envelope rules, so a shot cut during its blend in never jumps to full weight.
        weight = Math.min(in, out);

        fov = pose.fov();
        // Roll is scaled by weight here, so onAngles adds it as it is.
        roll = pose.roll() * weight;
        // Slides the camera along the straight line from the eye to the lens: at weight 0.5 it
        // sits halfway.
        camPos = playerEye.add(pose.pos().subtract(playerEye).scale(weight));
        eyePos = playerEye;
        // Yaw blends the short way around; pitch linearly. Both by the envelope weight.
        float yaw = net.minecraft.util.Mth.rotLerp(weight, playerYaw, pose.yaw());
        float dp = net.minecraft.util.Mth.lerp(weight, playerPitch, pose.pitch());
        return new CameraShot.Pose(camPos, yaw, dp, fov, roll);
    }

    /** The current shot, or null when none is playing. */
    @Nullable
    public static CameraShot current() { return shot; }

    /** True when the camera has blended in and is far enough from the eye that the player's body should be drawn. */
    public static boolean bodyVisible() {
        // Both limits must hold. Early in the blend, or while the lens is within a block of the
        // eye, the body stays hidden.
        return shot != null && weight > 0.15f && camPos.distanceTo(eyePos) > 1.0;
    }

    /** True while this companion is the subject of a lens-facing shot that has mostly blended in. */
    public static boolean filming(net.minecraft.world.entity.Entity e) {
        return shot != null && faceLens && weight > 0.3f && shot.subject() == e;
    }
    /** How much of the portrait pose this companion holds right now - so arms and head ease
     *  into the filming pose and back out with the shot, not pop. 0 = player's-eye pose. */
    public static float filmWeight(net.minecraft.world.entity.Entity e) {
        return shot != null && faceLens && shot.subject() == e ? weight : 0f;
    }

    /** True while this companion is the one being filmed - any cinematic, ours or a recorded path. */
    public static boolean playing(net.minecraft.world.entity.Entity e) {
        return shot != null && shot.subject() == e;
    }

    /** True while a shot has blended in and the rendered camera is within `reach` of `point`. */
    public static boolean cameraNear(net.minecraft.world.phys.Vec3 point, double reach) {
        return shot != null && weight > 0.05f && camPos.distanceToSqr(point) < reach * reach;
    }

    /**
     * Clamped to 0..1, so times outside the blend hold at the ends: smooth(0.25) = 0.15625.
     */
    private static float smooth(float x) { x = Mth.clamp(x, 0f, 1f); return x * x * (3 - 2 * x); }

    @SubscribeEvent
    static void onFov(ViewportEvent.ComputeFov event) {
        if (shot == null || fov <= 0) return;
        if (weight <= 0) return;
        // Moves from the game's FOV toward the shot's by the same weight as the position.
        event.setFOV(Mth.lerp(weight, event.getFOV(), fov));
    }

    @SubscribeEvent
    static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        if (shot == null) return;
        // The camera takes the shot's pose, blended from the player's eye by compute().
        net.minecraft.client.Camera camera = event.getCamera();
        CameraShot.Pose pose = compute((float) event.getPartialTick(), camera.getPosition(),
                event.getYaw(), event.getPitch());
        if (pose != null) {
            camera.setPosition(pose.pos());
            event.setYaw(pose.yaw());
            event.setPitch(pose.pitch());
        }
        if (roll == 0) return;
        event.setRoll(event.getRoll() + roll);
    }

    /** The hand is hidden while a shot has blended in. */
    @SubscribeEvent
    static void onHand(RenderHandEvent event) {
        if (shot != null && weight > 0.05f) event.setCanceled(true);
    }
}
