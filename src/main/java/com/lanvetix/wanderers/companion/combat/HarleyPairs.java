package com.lanvetix.wanderers.companion.combat;

import com.google.gson.JsonParser;
import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.traversal.TraversalClips;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Harley's paired clips: when one of her clips has an entry in the pairs
 * file, the victim is laid out beside her and plays the matching clip.
 * Also plays hit reactions on companions that share the common rig.
 *
 * <p>The victim's clip carries root motion, which is applied here relative
 * to the yaw it was laid out at.
 */
@EventBusSubscriber(modid = "wanderers")
public final class HarleyPairs {
    private HarleyPairs() {}

    private static final ResourceLocation HARLEY =
        ResourceLocation.fromNamespaceAndPath("wanderers", "harley_quinn");
    /** Profile paths whose models share the common rig. */
    static final Set<String> COMMON_RIG = Set.of("harley_quinn", "raiden_shogun",
        "yae_miko", "cartethyia", "rem", "ram", "emilia", "kokomi", "furina", "columbina", "rose_quartz");

    /**
     * One pairs entry: the victim's clip, where he stands beside her (x along her right, z
     * backwards along her forward, in blocks) and how far his yaw is turned from hers.
     */
    private record Pair(String victim, double x, double z, float yaw) {}

    private static final boolean STAGE = DevHooks.tracing();

    private static Map<String, Pair> pairs;

    /**
     * Loaded once from the jar and cached, even when empty. A missing file gives no pairs. A bad
     * one is logged and keeps whatever entries were read before the failure. It is never reread.
     */
    private static Map<String, Pair> pairs() {
        if (pairs != null) return pairs;
        var out = new HashMap<String, Pair>();
        try (var in = HarleyPairs.class.getResourceAsStream(
                "/data/wanderers/companion/pairs/harley_quinn.json")) {
            if (in != null) {
                var root = JsonParser.parseReader(new InputStreamReader(in,
                    StandardCharsets.UTF_8)).getAsJsonObject();
                for (var e : root.getAsJsonObject("pairs").entrySet()) {
                    var p = e.getValue().getAsJsonObject();
                    out.put(e.getKey(), new Pair(p.get("victim").getAsString(),
                        p.get("x").getAsDouble(), p.get("z").getAsDouble(), p.get("yaw").getAsFloat()));
                }
            }
        } catch (Exception ex) {
            Wanderers.LOGGER.error("[Wanderers] bad pairs file", ex);
        }
        return pairs = out;
    }

    /** A clip playing on a companion: its name, the tick, and how long it runs. */
    private static final class Playing {
        String clip;
        int t;
        /** How long it runs: the clip's own span, or shorter if cut. */
        int ticks;
        /** the yaw it was laid out at: the clip's forward/right are defined in it, not ours */
        float yaw;
        /** Whether the clip's root motion and yaw are applied to the entity. */
        boolean carried;
        /** Knocked out cold: the get-up from the back uses the stun variant
         *  and the time lying down is longer. */
        boolean knockedOut;
    }

    /**
     * Weak keys: an entry goes with its companion once nothing else holds it. onTick still removes
     * entries when a clip ends.
     */
    private static final Map<CompanionEntity, Playing> PLAYING = new WeakHashMap<>();

    /** Clips that end with the victim on his back, with the yaw offset the
     *  lying pose is turned by. */
    private static final Map<String, Float> ENDS_ON_BACK = Map.of(
        "v_counter_1", -51.8f, "v_counter_2", 13.2f,
        "v_beatdown_end", 127.4f,
        "v_takedown_1", 14.6f,
        "v_takedown_2", 135.6f,
        "v_drop", -63.5f, "v_silent", -167.4f);

    /** Ticks at which these clips are cut short. */
    private static final Map<String, Integer> CUT_AT = Map.of(
        "v_takedown_1", 37, "v_takedown_2", 48);

    /** The clips that knock out cold. */
    private static final Set<String> KNOCKOUT = Set.of(
        "v_beatdown_end", "v_takedown_1", "v_takedown_2", "v_drop", "v_silent");
    /** How long he lies down after an ordinary fall, in ticks. */
    private static final int DOWN_MIN = 20, DOWN_MAX = 40;
    /** How long he lies down after a knockout, in ticks. */
    private static final int KO_DOWN_MIN = 60, KO_DOWN_MAX = 100;

    /** Falling, lying on the floor or getting up. */
    public static boolean lying(CompanionEntity v) {
        var p = PLAYING.get(v);
        return p != null && (p.clip.startsWith("v_down") || p.clip.startsWith("v_getup")
            || ENDS_ON_BACK.containsKey(p.clip));
    }

    /**
     * The clip that follows this one: a fall onto the back goes to lying on
     * the back, and lying down goes to the matching get-up. Null: nothing
     * follows, or the clip needed is missing.
     */
    @Nullable
    private static String after(CompanionEntity v, String clip, boolean knockedOut) {
        // Clip data always comes from Harley's profile; victims share the common rig and play from
        // her clip set.
        var data = TraversalClips.of(HARLEY.toString());
        // Only clips listed in ENDS_ON_BACK lead into lying on the back.
        if (ENDS_ON_BACK.containsKey(clip) && data.has("v_down_back")) return "v_down_back";
        if (clip.startsWith("v_down_back"))
            // knocked out cold gets up with the stun variant when there is one
            return knockedOut && data.has("v_getup_back_stun") ? "v_getup_back_stun"
                : data.has("v_getup_back") ? "v_getup_back" : null;
        if (clip.startsWith("v_down_front"))
            return data.has("v_getup_front") ? "v_getup_front" : null;
        return null;
    }

    /** A companion whose profile is on the common rig. */
    public static boolean commonRig(Entity e) {
        return e instanceof CompanionEntity c
            && COMMON_RIG.contains(ResourceLocation.parse(c.getProfileId()).getPath());
    }

    /** Playing a reaction or pair clip right now. */
    public static boolean reacting(CompanionEntity c) {
        return PLAYING.containsKey(c);
    }

    /**
     * Harley's clip played just now: if the foe has a paired answer, play it
     * on them. Silent no-op otherwise.
     */
    public static void start(CompanionEntity harley, String harleyClip, @Nullable LivingEntity foe) {
        var pair = pairs().get(harleyClip);
        if (STAGE) Wanderers.LOGGER.info("[pairs] {} on {}: pair {}, common rig {}", harleyClip,
            foe == null ? "-" : foe.getName().getString(), pair != null, commonRig(foe));
        // Only a living, not downed common-rig companion, on the server, with an entry for this
        // clip, is laid out.
        if (pair == null || !(foe instanceof CompanionEntity v) || !commonRig(v)
                || v.isDowned() || !v.isAlive() || harley.level().isClientSide()) return;
        // someone already falling, lying or getting up is left alone
        if (lying(v)) return;

        // Rebuild the pose the clips were recorded in: x along her right,
        // z measured backwards along her forward.
        float yaw = harley.getYRot();
        double r = Math.toRadians(yaw);
        double sin = Math.sin(r), cos = Math.cos(r);
        Vec3 forward = new Vec3(-sin, 0, cos);
        Vec3 right = new Vec3(-cos, 0, -sin);
        Vec3 at = harley.position()
            .add(forward.scale(-pair.z))
            .add(right.scale(pair.x));
        // never teleport someone into a wall or from far away
        if (v.position().distanceTo(at) > 2.5
                || !v.level().noCollision(v, v.getBoundingBox().move(at.subtract(v.position())))) {
            if (STAGE) Wanderers.LOGGER.info("[pairs] no room or too far: {} blocks off",
                String.format("%.2f", v.position().distanceTo(at)));
            return;
        }
        // pair.yaw is taken off hers, so a pair.yaw of 180 turns him to face her.
        float vyaw = yaw - pair.yaw;
        v.moveTo(at.x, at.y, at.z, vyaw, 0);
        v.setYHeadRot(vyaw);
        v.setYBodyRot(vyaw);
        v.setDeltaMovement(Vec3.ZERO);
        play(v, pair.victim, vyaw, true);
        // Never null: play() has just stored this record.
        var started = PLAYING.get(v);
        started.knockedOut = KNOCKOUT.contains(pair.victim);
        // cut the clip short where one is declared
        var cut = CUT_AT.get(pair.victim);
        // A cut only ever shortens. A cut past the clip's own length is ignored.
        if (cut != null && cut < started.ticks) started.ticks = cut;
        if (STAGE) Wanderers.LOGGER.info("[pairs] {} plays {} under Harley's {}", v.getProfileId(), pair.victim, harleyClip);
    }

    /** Plays a clip directly on a common-rig companion, for dev commands. */
    public static boolean devPlay(CompanionEntity v, String clip) {
        if (!commonRig(v)) return false;
        // paired and heavy clips carry their root motion
        play(v, clip, v.getYRot(), clip.startsWith("v_") || clip.startsWith("react_heavy"));
        return true;
    }

    private static void play(CompanionEntity v, String clip, float yaw, boolean carried) {
        play(v, clip, yaw, carried, TraversalClips.of(HARLEY.toString()).ticks(clip, 20));
    }

    private static void play(CompanionEntity v, String clip, float yaw, boolean carried, int ticks) {
        var p = new Playing();
        p.clip = clip;
        p.ticks = ticks;
        p.yaw = yaw;
        p.carried = carried;
        // Replaces any clip already playing on him.
        PLAYING.put(v, p);
        v.getNavigation().stop();
        // A longer stun already on him is kept, since stun never shortens.
        HitStun.stun(v, ticks); // held out of the fight until the clip is done
        v.playKitClip(clip);
    }

    /**
     * Hit reactions: the direction is read from where the blow came, the
     * strength from how much was taken.
     */
    @SubscribeEvent
    static void onDamaged(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof CompanionEntity v) || v.level().isClientSide()
                || !commonRig(v) || event.getNewDamage() <= 0) return;
        // only a blow from an entity is answered
        var by = event.getSource().getEntity();
        // Ignored while another clip plays, while downed or dead, or during traversal.
        if (by == null || PLAYING.containsKey(v) || v.isDowned() || !v.isAlive()
                || v.traversal().active()) return;
        // Harley mid-kit is not interrupted
        if (HarleyKit.isHer(v) && HarleyKit.busy(v)) return;
        // at most one reaction per 25 ticks
        var last = LAST_REACT.get(v);
        if (last != null && v.tickCount - last < 25) return;
        // Stamped as the reaction plays, so the 25 ticks run from the last reaction, not the last
        // hit.
        LAST_REACT.put(v, v.tickCount);
        // which way the blow came from, against where he looks
        Vec3 to = by.position().subtract(v.position()).multiply(1, 0, 1);
        Vec3 look = Vec3.directionFromRotation(0, v.getYRot());
        // front is the cosine of the angle between his look and the blow. Above 0.5 is within 60
        // degrees ahead; below -0.5 is within 60 degrees behind.
        double front = look.dot(to.normalize());
        // Worked example: yaw 0 looks along (0, 0, 1), so a blow from (-1, 0, 0) gives side = 1,
        // on his right.
        double side = look.x * to.z - look.z * to.x; // + = off his right
        // Heavy means at least a quarter of max health in one hit, e.g. 5 of 20. Only frontal hits
        // pick a heavy clip, but every heavy hit carries root motion.
        boolean heavy = event.getNewDamage() >= v.getMaxHealth() * 0.25f;
        String clip;
        if (front > 0.5) clip = heavy ? (side > 0 ? "react_heavy_r" : "react_heavy_l") : "react_front";
        else if (front < -0.5) clip = "react_back";
        else clip = side > 0 ? "react_right" : "react_left";
        play(v, clip, v.getYRot(), heavy);
        if (STAGE) Wanderers.LOGGER.info("[pairs] {} reacts: {}", v.getProfileId(), clip);
    }

    /** Tick count at each companion's last hit reaction. */
    private static final Map<CompanionEntity, Integer> LAST_REACT = new WeakHashMap<>();

    @SubscribeEvent
    static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof CompanionEntity v) || v.level().isClientSide()) return;
        var p = PLAYING.get(v);
        if (p == null) return;
        // her own combo owns her: a reaction does not pull her out mid-strike
        if (!v.isAlive() || (HarleyKit.isHer(v)
                && HarleyKit.busy(v)
                && !v.getKitClip().startsWith(p.clip + "#"))) {
            PLAYING.remove(v);
            return;
        }
        // t starts at 0, so the first tick applies the root step from frame 0 to frame 1.
        p.t++;
        if (p.carried && p.t <= p.ticks) {
            var data = TraversalClips.of(HARLEY.toString());
            // The per-tick step of the root curve, not its absolute position.
            double dr = data.root(p.clip, "right", p.t) - data.root(p.clip, "right", p.t - 1);
            double df = data.root(p.clip, "forward", p.t) - data.root(p.clip, "forward", p.t - 1);
            // A NaN step moves nothing, but yaw is still set below.
            if (!Double.isNaN(dr) && !Double.isNaN(df)) {
                double r = Math.toRadians(p.yaw);
                double sin = Math.sin(r), cos = Math.cos(r);
                Vec3 right = new Vec3(-cos, 0, -sin);
                Vec3 forward = new Vec3(-sin, 0, cos);
                // MoverType.SELF moves with collision, so root motion cannot carry him through
                // blocks.
                v.move(MoverType.SELF, right.scale(dr).add(forward.scale(df)));
            }
            // The clip's yaw curve is taken off the laid-out yaw. Clips without one hold that yaw.
            float yaw = (float) (p.yaw - (data.hasYaw(p.clip)
                ? data.root(p.clip, "yaw", p.t) : 0));
            v.setYRot(yaw);
            v.setYBodyRot(yaw);
            v.setYHeadRot(yaw);
        }
        // Every playing tick, even after root motion ends: no pathing, no horizontal drift, and
        // only falling allowed vertically. hurtMarked sends the changed velocity to clients.
        v.getNavigation().stop();
        v.setDeltaMovement(0, Math.min(0, v.getDeltaMovement().y), 0);
        v.hurtMarked = true;
        if (p.t >= p.ticks) {
            // chain into the next clip: lying down after a fall, getting up after lying down
            String next = v.isDowned() ? null : after(v, p.clip, p.knockedOut);
            if (next != null) {
                // Both ranges are inclusive: 20..40 ticks after an ordinary fall, 60..100 after a
                // knockout.
                int ticks = !next.startsWith("v_down")
                    ? TraversalClips.of(HARLEY.toString()).ticks(next, 20)
                    // lying down lasts a random time, longer when knocked out
                    : p.knockedOut ? KO_DOWN_MIN + v.getRandom().nextInt(KO_DOWN_MAX - KO_DOWN_MIN + 1)
                        : DOWN_MIN + v.getRandom().nextInt(DOWN_MAX - DOWN_MIN + 1);
                // lying on the back is turned by the offset of the fall that led to it
                float yaw = v.getYRot() - (next.startsWith("v_down")
                    ? ENDS_ON_BACK.getOrDefault(p.clip, 0f) : 0f);
                // the knockout carries over into the next clip
                boolean ko = p.knockedOut;
                play(v, next, yaw, true, ticks);
                PLAYING.get(v).knockedOut = ko;
                v.setYRot(yaw);
                v.setYBodyRot(yaw);
                v.setYHeadRot(yaw);
                // The previous-tick rotations are set too, so clients don't turn from the old
                // facing.
                v.yRotO = yaw;
                v.yBodyRotO = yaw;
                if (STAGE) Wanderers.LOGGER.info("[pairs] {}: {} -> {} ({} t)", v.getProfileId(), p.clip, next, ticks);
                // The new record stays, and the ending below is skipped.
                return;
            }
            PLAYING.remove(v);
            // clear the kit clip if it is still the one we played
            if (v.getKitClip().startsWith(p.clip + "#")) v.playKitClip("");
        }
    }
}
