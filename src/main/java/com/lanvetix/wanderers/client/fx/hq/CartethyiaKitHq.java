package com.lanvetix.wanderers.client.fx.hq;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.client.cinema.CinemaPlayer;
import com.lanvetix.wanderers.client.fx.KuroPost;
import com.lanvetix.wanderers.client.render.CartethyiaSwords;
import com.lanvetix.wanderers.companion.CartethyiaKit;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;
import com.lanvetix.wanderers.lib.geckolib.network.packet.EntityAnimTriggerPacket;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/**
 * The Cartethyia HQ Kit client.
 *
 * <p>The kit's table is {@code assets/wanderers/hq/cartethyia/kit/hooks.json}. Until it
 * resolves, the kit is inert: no cues, cameras, post tracks or stand swords are played.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class CartethyiaKitHq {
    private static final ResourceLocation HOOKS = ResourceLocation.fromNamespaceAndPath("wanderers", "hq/cartethyia/kit/hooks.json");
    private static Map<String, List<Cue>> hooks;

    /**
     * tick counts game ticks from clip start, and skip is in seconds. fwd and reach are in blocks,
     * and path is a list of points relative to her.
     */
    private record Cue(String effect, int tick, float skip, float fwd,
                       String anchor, String born, float reach,
                       float[][] path, boolean ground) {}

    // hooks.json's optional "cameras"/"post"/"swords" sections, re-read with the cues. See
    // camera / the Kuro Post call in start / drawsSwords.
    private static final Map<String, String> CAMERAS = new HashMap<>();
    private static final boolean KURO_POST = true;
    private static final Map<String, Map<String, float[][]>> POST = new HashMap<>();

    private static final String[] SWORD_FX = new String[3];
    private static String swordEndFx;

    /**
     * next is the index of the first cue not yet fired. cues are walked in order from there.
     */
    private static final class Playing {
        final List<Cue> cues;
        final long start;
        int next;
        Playing(List<Cue> cues, long start) { this.cues = cues; this.start = start; }
    }
    private static final Map<Integer, Playing> PLAYING = new HashMap<>();
    /** Last clip started per her, as "form/clip". */
    private static final Map<Integer, String> LAST_CLIP = new HashMap<>();
    /** When that clip started, per her (gameTime). */
    private static final Map<Integer, Long> LAST_CLIP_AT = new HashMap<>();
    /** Name prefixes of the model bones carrying the ultimate's built-in effects. */
    private static final String[] ULT_MODEL_FX = {
            "ysmglowdazhao", "dazhaosword", "dazhao1tick", "ysmglowtexiaosword",
            "ysmglowflash", "ysmglowxian", "ysmglowroaddiban", "ysmglowring",
            "xring", "ysmglowbring", "ysmglowbigring", "ysmglowlighthalo", "ysmglowrightlight"};
    /** How long after the ultimate starts its model effects stay hidden, in ticks. */
    private static final long ULT_TICKS = 100L + 70L;
    /** The bones this class hid, so only those are shown again. */
    private static final Set<GeoBone> HIDDEN_BY_US =
            Collections.newSetFromMap(new WeakHashMap<>());

    public static void hideModelUltFx(CompanionEntity her, GeoModel<CompanionEntity> model) {
        Long at = LAST_CLIP_AT.get(her.getId());
        // Hidden only for 170 ticks after a fleurdelys ultimate starts, and only while the kit is
        // loaded.
        boolean hide = at != null && "fleurdelys/ultimate".equals(LAST_CLIP.get(her.getId()))
                && her.level().getGameTime() - at < ULT_TICKS
                && !hooks().isEmpty() && kit() != null;
        // When nothing needs hiding and nothing is left to restore, the bone walk is skipped.
        if (!hide && HIDDEN_BY_US.isEmpty()) return;   // the common frame: nothing to do
        for (GeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
            String name = bone.getName().toLowerCase(Locale.ROOT);
            boolean ours = false;
            for (String p : ULT_MODEL_FX) if (name.startsWith(p)) { ours = true; break; }
            if (!ours) continue;
            // Only bones this class hid itself are recorded, so bones hidden by anything else are
            // not shown again on restore.
            if (hide) { if (!bone.isHidden()) { bone.setHidden(true); HIDDEN_BY_US.add(bone); } }
            else if (HIDDEN_BY_US.remove(bone)) bone.setHidden(false);
        }
    }

    /** Per her: the clip serial behind the last (re)start, and the swing serial last seen. */
    private static final Map<Integer, Integer> CLIP_SERIAL = new HashMap<>();
    private static final Map<Integer, Integer> SWING_SEEN = new HashMap<>();

    /** Per her, per sword, when its stand effect last spawned (gameTime; -1 = none out). */
    private static final Map<Integer, long[]> SWORD_PLAYED = new HashMap<>();

    /** Per-sword x/z offsets added to each sword's anchor before grounding. */
    private static final double[][] SWORD_OFFSET =
            {{-1.96875, 2.625}, {0.0, 3.45625}, {1.96875, 2.625}};
    /** How far ahead a "target" cue lands when no foe is in the cone. */
    private static final double NO_TARGET_AHEAD = 3.5;
    /** How far below a point the ground is searched. */
    private static final double GROUND_PROBE = 10;
    private static final double GROUND_LIFT = 0.05;

    static {
        // Every client-side animation trigger is routed into start(). Assigning the field replaces
        // any listener set before.
        EntityAnimTriggerPacket.CLIENT_LISTENER = CartethyiaKitHq::onTriggered;
    }

    private CartethyiaKitHq() {}

    /** The Cartethyia kit. */
    public static ReactionHq kit() {
        return ReactionHq.kit("cartethyia");
    }

    private static Map<String, List<Cue>> hooks() {
        if (hooks == null) {
            // The empty map is stored before reading. A missing or broken file therefore leaves
            // the kit inert until the next reload, and it is not retried each call.
            hooks = new HashMap<>();
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(HOOKS);
            if (res.isPresent()) {
                try (InputStreamReader in = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
                    // A missing "clips" section throws here or at the clips loop. The exception is
                    // logged and hooks stays empty, because clips are added last.
                    JsonObject clips = root.getAsJsonObject("clips");
                    // cameras/post/swords are optional sections.
                    CAMERAS.clear();
                    if (root.has("cameras"))
                        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("cameras").entrySet())
                            CAMERAS.put(e.getKey(), e.getValue().getAsString());
                    POST.clear();
                    if (root.has("post"))
                        for (Map.Entry<String, JsonElement> c : root.getAsJsonObject("post").entrySet()) {
                            Map<String, float[][]> tr = new HashMap<>();
                            for (Map.Entry<String, JsonElement> e : c.getValue().getAsJsonObject().entrySet()) {
                                JsonArray rows = e.getValue().getAsJsonArray();
                                // Post rows are padded to three floats: missing values stay 0 and
                                // extra values are ignored.
                                float[][] k = new float[rows.size()][3];
                                for (int i = 0; i < k.length; i++) {
                                    JsonArray row = rows.get(i).getAsJsonArray();
                                    for (int q = 0; q < Math.min(3, row.size()); q++) k[i][q] = row.get(q).getAsFloat();
                                }
                                // An empty track is dropped, so KuroPost never receives a
                                // zero-length keyframe table.
                                if (k.length > 0) tr.put(e.getKey(), k);
                            }
                            POST.put(c.getKey(), tr);
                        }
                    Arrays.fill(SWORD_FX, null);
                    swordEndFx = null;
                    if (root.has("swords")) {
                        JsonObject sw = root.getAsJsonObject("swords");
                        JsonArray list = sw.getAsJsonArray("shadows");
                        // At most three shadows are read. Slots past the list stay null, and those
                        // swords get no stand effect.
                        for (int i = 0; i < Math.min(3, list.size()); i++) SWORD_FX[i] = list.get(i).getAsString();
                        if (sw.has("end")) swordEndFx = sw.get("end").getAsString();
                    }
                    // Cues keep file order. fire() stops at the first cue not yet due, so ticks
                    // must ascend within each clip.
                    Map<String, List<Cue>> loaded = new HashMap<>();
                    for (Map.Entry<String, JsonElement> e : clips.entrySet()) {
                        List<Cue> list = new ArrayList<>();
                        for (JsonElement c : e.getValue().getAsJsonArray()) {
                            JsonObject o = c.getAsJsonObject();
                            list.add(new Cue(
                                    o.get("effect").getAsString(),
                                    o.get("tick").getAsInt(),
                                    o.has("skip") ? o.get("skip").getAsFloat() : 0f,
                                    o.has("fwd") ? o.get("fwd").getAsFloat() : 0f,
                                    o.has("anchor") ? o.get("anchor").getAsString() : "her",
                                    o.has("born") ? o.get("born").getAsString() : "her",
                                    o.has("reach") ? o.get("reach").getAsFloat() : 0f,
                                    path(o),
                                    o.has("ground") && o.get("ground").getAsBoolean()));
                        }
                        loaded.put(e.getKey(), list);
                    }
                    hooks.putAll(loaded);
                } catch (Exception ex) {
                    Wanderers.LOGGER.warn("Cartethyia HQ Kit: bad hooks.json: {}", ex.toString());
                }
            }
        }
        return hooks;
    }

    /** The cue's motion path ({@code path} = [[x,y,z],...] relative to her, z forward), or null
     *  when it has none. */
    private static float[][] path(JsonObject o) {
        if (!o.has("path")) return null;
        JsonArray arr = o.getAsJsonArray("path");
        float[][] p = new float[arr.size()][3];
        for (int i = 0; i < p.length; i++) {
            JsonArray v = arr.get(i).getAsJsonArray();
            // Unlike post rows, each path point needs all three values. A short row throws, and
            // the whole file fails to load.
            for (int k = 0; k < 3; k++) p[i][k] = v.get(k).getAsFloat();
        }
        // An empty path counts as no path, so rider() never sees a zero-length array.
        return p.length == 0 ? null : p;
    }

    /**
     * Rides a cue's {@code path}: the sampled point is rotated by her current yaw and added to
     * her position each frame. Once she is removed, the path runs out, or a new clip starts
     * (the serial), the last answer is held.
     */
    private static ReactionHqFx.Mover rider(CompanionEntity her, float[][] path, float skipTicks) {
        // The serial is captured once. A later start() bumps it, and this mover then freezes at
        // its last point.
        int serial = CLIP_SERIAL.getOrDefault(her.getId(), 0);
        return new ReactionHqFx.Mover() {
            Vec3 last;
            float lastYaw;
            boolean dropped;
            private boolean dropped(float age) {
                // The path runs out once age minus skip passes the last sample index, e.g. 5
                // points, skip 10: after age 14.
                if (!dropped && (her.isRemoved() || age - skipTicks > path.length - 1
                        || CLIP_SERIAL.getOrDefault(her.getId(), 0) != serial)) dropped = true;
                return dropped && last != null;
            }
            @Override public Vec3 feet(float age) {
                if (dropped(age)) return last;
                // Removed before any point was computed: there is no position to hold.
                if (her.isRemoved()) return null;
                float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
                // The cue fired skipTicks into the clip: the path plays on from there.
                float f = Mth.clamp(age - skipTicks, 0, path.length - 1);
                // Example: age 12.5, skip 10, 5 points gives f = 2.5, a = 2, b = 3, u = 0.5, which
                // is halfway between points 2 and 3.
                int a = (int) f, b = Math.min(a + 1, path.length - 1);
                float u = f - a;
                float lx = Mth.lerp(u, path[a][0], path[b][0]);
                float ly = Mth.lerp(u, path[a][1], path[b][1]);
                float lz = Mth.lerp(u, path[a][2], path[b][2]);
                // Yaw is interpolated across the partial tick so the path turns smoothly with her.
                lastYaw = Mth.rotLerp(pt, her.yRotO, her.getYRot());
                float r = lastYaw * (float) (Math.PI / 180);
                float c = Mth.cos(r), s = Mth.sin(r);
                // Local z is forward. At yaw 0 it maps to +z, and at yaw 90 it maps to -x,
                // matching the facing used in fire().
                last = her.getPosition(pt).add(lx * c - lz * s, ly, lx * s + lz * c);
                return last;
            }
            @Override public float yaw(float age) { return lastYaw; }
        };
    }

    /**
     * True while a cinema is playing on someone whose last clip was the ultimate or the
     * transformation.
     */
    public static boolean scenePlaying() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || LAST_CLIP.isEmpty()) return false;
        for (Map.Entry<Integer, String> e : LAST_CLIP.entrySet()) {
            if (!e.getValue().equals("fleurdelys/ultimate")
                    && !e.getValue().equals("cartethyia/transformation")) continue;
            Entity who = level.getEntity(e.getKey());
            if (who != null && CinemaPlayer.playing(who)) return true;
        }
        return false;
    }

    /** The kit's camera for {@code key}, or null when the kit is absent or names none. */
    public static String camera(String key) {
        if (hooks().isEmpty() || kit() == null) return null;
        return CAMERAS.get(key);
    }

    public static boolean drawsSwords() {
        return !hooks().isEmpty() && kit() != null && SWORD_FX[0] != null;
    }

    /**
     * The stand swords: each drawn sword gets its stand effect on the ground near its anchor,
     * re-spawned when the effect's span runs out; a sword put away plays the end effect where
     * it last stood.
     */
    private static void tickSwords(CompanionEntity her) {
        if (!drawsSwords()) return;
        ReactionHq kit = kit();
        long now = her.level().getGameTime();
        // -1 marks a sword with no stand effect out.
        long[] played = SWORD_PLAYED.computeIfAbsent(her.getId(), k -> new long[]{-1, -1, -1});
        Vec3[] lastSwordAt = SWORD_AT.computeIfAbsent(her.getId(), k -> new Vec3[3]);
        // Bit 0 of the state is the form, and bits 1 to 3 say which of the three swords are drawn.
        int out = her.getCarteState() >> 1 & 7;
        float yaw = her.getYRot();
        for (int i = 0; i < 3; i++) {
            Vec3 pivot = CartethyiaSwords.anchor(her, i);
            boolean on = (out & 1 << i) != 0 && pivot != null;
            Vec3 at = on ? ground(her.level(), pivot.add(SWORD_OFFSET[i][0], 0, SWORD_OFFSET[i][1])) : null;
            ReactionHq.Effect fx = SWORD_FX[i] == null ? null : kit.effect(SWORD_FX[i]);
            if (on && fx != null) {
                // Respawned every max(20, span - 2) ticks, e.g. span 60 gives every 58 ticks and
                // span 10 gives every 20.
                if (played[i] < 0 || now - played[i] >= (long) Math.max(20.0F, fx.span - 2.0F))
                    played[i] = now;
                // Own key per sword and spawn, so the three stands don't share one hold.
                ReactionHqFx.hold("carte_sword:" + her.getId() + ":" + i + ":" + played[i],
                        fx, -1, at, yaw, 2);
                lastSwordAt[i] = at;
            } else if (!on && played[i] >= 0) {
                played[i] = -1;
                ReactionHq.Effect end = swordEndFx == null ? null : kit.effect(swordEndFx);
                if (end != null && lastSwordAt[i] != null)
                    ReactionHqFx.play(end, -1, lastSwordAt[i], yaw, 0);
            }
        }
    }

    /** Per her, where each stand sword stood last, for its end effect. */
    private static final Map<Integer, Vec3[]> SWORD_AT = new HashMap<>();

    private static String form(CompanionEntity her) {
        // The form becomes the prefix of the "form/clip" keys looked up in hooks.json.
        return ((her.getCarteState() & 1) != 0) ? "fleurdelys" : "cartethyia";
    }

    /** Starts the kit's cues for {@code clip} in her current form. */
    private static void start(CompanionEntity her, String clip) {
        if (hooks().isEmpty() || kit() == null) return;
        // Bumped even when the clip has no cues, so paths from the previous clip stop following
        // her.
        CLIP_SERIAL.merge(her.getId(), 1, Integer::sum);   // a new clip: old movers stop following
        LAST_CLIP.put(her.getId(), form(her) + "/" + clip);
        // Post tracks start even when the clip has no cues.
        Map<String, float[][]> post = POST.get(form(her) + "/" + clip);
        if (post != null) KuroPost.begin(her, post);
        LAST_CLIP_AT.put(her.getId(), her.level().getGameTime());
        List<Cue> cues = hooks().get(form(her) + "/" + clip);
        // With no cues for this clip, the previous clip's remaining cues are dropped too.
        if (cues == null) { PLAYING.remove(her.getId()); return; }
        PLAYING.put(her.getId(), new Playing(cues, her.level().getGameTime()));
        DevHooks.client.note("kit: " + form(her) + "/" + clip + " starts at game tick " + her.level().getGameTime());
        fire(her, PLAYING.get(her.getId()));   // catch "tick 0" fx landing on the same tick
    }

    private static void onTriggered(Entity entity, String anim) {
        // The triggered animation name is used as the clip name.
        if (entity instanceof CompanionEntity her && CartethyiaKit.isHer(her)) start(her, anim);
    }

    /** Fire every queued cue whose tick has come due on her clock. */
    private static void fire(CompanionEntity her, Playing p) {
        // The elapsed time comes from her level's game time. After a stall, all overdue cues fire
        // in the same call.
        long t = her.level().getGameTime() - p.start;
        ReactionHq kit = kit();
        while (p.next < p.cues.size() && p.cues.get(p.next).tick() <= t) {
            // The index advances before any skip, so a bone-anchored cue or an unknown effect is
            // consumed, not retried.
            Cue c = p.cues.get(p.next++);
            // Bone-anchored cues are skipped here.
            if ("bone".equals(c.anchor())) continue;
            ReactionHq.Effect fx = kit.effect(c.effect());
            if (fx == null) continue;
            float yaw = her.getYRot();
            double r = yaw * (float) (Math.PI / 180);
            // fwd: offset ahead of her feet along her facing.
            Vec3 at = her.position().add(-Mth.sin((float) r) * c.fwd(), 0, Mth.cos((float) r) * c.fwd());
            if (c.ground()) at = ground(her.level(), at);
            // born:"target": on the foe ahead, or a fixed distance ahead when there is none.
            if ("target".equals(c.born())) {
                Entity foe = foeAhead(her, c.reach() * 0.959);
                Vec3 spot = foe != null ? foe.position()
                        : her.position().add(-Mth.sin((float) r) * NO_TARGET_AHEAD, 0, Mth.cos((float) r) * NO_TARGET_AHEAD);
                // Target spots are always grounded, whatever the cue's ground flag says.
                at = ground(her.level(), spot);
            }
            // skip is in seconds; the effect starts that far into its own timeline.
            if (c.path() != null)
                ReactionHqFx.play(fx, at, yaw, -c.skip() * 20, rider(her, c.path(), c.skip() * 20));
            else
                ReactionHqFx.play(fx, -1, at, yaw, -c.skip() * 20);
        }
    }

    /** Probes down from {@code p} and returns the first floor hit, slightly lifted, or {@code p}
     *  when there is none within reach. */
    private static Vec3 ground(Level level, Vec3 p) {
        // Starting 0.5 above p lets a point lying on or just inside a floor still find that floor.
        // The ray ends GROUND_PROBE below p.
        Vec3 from = p.add(0, 0.5, 0);
        BlockHitResult hit = level.clip(new ClipContext(from, from.add(0, -(GROUND_PROBE + 0.5), 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // The 0.05 lift places the effect just above the hit surface.
        return hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation().add(0, GROUND_LIFT, 0) : p;
    }

    /** The nearest living foe within {@code reach} (horizontal) inside the cone ahead of her
     *  (cosine above 0.5), or null. Companions and players are never picked. */
    private static Entity foeAhead(CompanionEntity her, double reach) {
        float r = her.getYRot() * (float) (Math.PI / 180);
        Vec3 front = new Vec3(-Mth.sin(r), 0, Mth.cos(r));
        Entity best = null, any = null;
        double bestD = Double.MAX_VALUE, anyD = Double.MAX_VALUE;
        // The box is inflated on every axis. Only the horizontal distance is then checked against
        // reach.
        for (LivingEntity e : her.level().getEntitiesOfClass(LivingEntity.class, her.getBoundingBox().inflate(reach))) {
            if (e == her || !e.isAlive() || e instanceof CompanionEntity
                    || e instanceof Player) continue;
            Vec3 d = e.position().subtract(her.position());
            double dist = Math.sqrt(d.x * d.x + d.z * d.z);
            if (dist > reach) continue;
            if (dist < anyD) { anyD = dist; any = e; }
            // A cosine above 0.5 means within 60 degrees of her facing. The 1e-3 floor avoids
            // dividing by a near-zero distance.
            if (dist > 1e-3 && (d.x * front.x + d.z * front.z) / dist > 0.5 && dist < bestD) { bestD = dist; best = e; }
        }
        return best;
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // Entity ids belong to one level, so leaving it drops per-id state that could otherwise
        // match unrelated entities later.
        if (level == null) { PLAYING.clear(); SWING_SEEN.clear(); CLIP_SERIAL.clear(); SWORD_PLAYED.clear();
            SWORD_AT.clear(); LAST_CLIP.clear(); LAST_CLIP_AT.clear(); return; }
        if (hooks().isEmpty()) return;

        // Stand swords, and a new swing (changed serial) starts its cut's clip.
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof CompanionEntity her) || !CartethyiaKit.isHer(her)) continue;
            tickSwords(her);
            int packed = her.getCarteSwing();
            // Packed layout: serial in bits 4 and up, cut in bits 1 to 3. Example: 0x25 gives
            // serial 2, cut 2.
            int serial = packed >>> 4;
            int cut = (packed >> 1) & 0x7;
            Integer seen = SWING_SEEN.put(her.getId(), serial);
            // The first sighting only records the serial, so a swing already under way when she
            // comes into view does not start a clip.
            if (seen != null && seen != serial && cut > 0) {
                String[] cuts = ((her.getCarteState() & 1) != 0)
                        ? CartethyiaKit.FLEUR_STAND : CartethyiaKit.GAME_STAND;
                // cut is 1-based into the form's stand table. 0 means no cut, and values past the
                // table are ignored.
                if (cut <= cuts.length) start(her, cuts[cut - 1]);
            }
        }

        // Time the cues on this client's own ticks.
        Iterator<Map.Entry<Integer, Playing>> it = PLAYING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Playing> en = it.next();
            Entity e = level.getEntity(en.getKey());
            // Entries for entities that are gone or dead are dropped without firing their
            // remaining cues.
            if (!(e instanceof CompanionEntity her) || !her.isAlive()) { it.remove(); continue; }
            fire(her, en.getValue());
            // A clip whose cues have all fired is removed, so finished clips are not walked every
            // tick.
            if (en.getValue().next >= en.getValue().cues.size()) it.remove();
        }
    }

    @EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    static final class Reload {
        @SubscribeEvent
        static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
            // Reloading resource packs re-reads the hook table.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> hooks = null);
        }
    }
}
