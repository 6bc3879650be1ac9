/*
 * Reads the JSON effect definitions under a content root into Effect, Emitter, Track and Mesh
 * objects, and hands them to the renderer by reaction kind. get() loads the base reaction set from
 * ROOT on first use. kit() and jarKit() load per-companion kits from hq/<id>/kit/ into KITS on
 * first request, and a missing or failed load is kept as an empty Optional until the next resource
 * reload. Within one load, meshes are shared through a local map and track files through the
 * static TRACK_FILES cache, which is emptied when the load ends. mask() ORs together the kinds
 * that every loaded set can draw, and sendMask() pushes that mask to the server on login and after
 * each resource reload, which first drops all caches.
 */
package com.lanvetix.wanderers.client.fx.hq;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.client.WanderersSettings;
import com.lanvetix.wanderers.client.fx.ColumbinaFx;
import com.lanvetix.wanderers.client.fx.Distortion;
import com.lanvetix.wanderers.client.render.BakedMesh;
import com.lanvetix.wanderers.companion.combat.Element;
import com.lanvetix.wanderers.companion.combat.ReactionFx;
import com.lanvetix.wanderers.network.ReactionHqPayload;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Loads the HQ effect definitions ({@code fx.json}) of the elemental reaction overlay and of the
 * companion kits: effects, their emitters, meshes, tracks and flipbooks, plus the mapping from
 * reaction kinds to effect names.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class ReactionHq {
    /**
     * Prefix for every path of the base reaction set; rl() places it in the wanderers namespace,
     * so the definition file is read from hq/reactions/fx.json.
     */
    static final String ROOT = "hq/reactions/";
    /** The content root this instance was read from; textures and other assets resolve against it. */
    final String root;

    /** One layer of an effect. Fields are the parsed JSON, defaulted by the parser. */
    static final class Emitter {
        /**
         * The loader only compares this with "flipbook", which fills the flip* fields below; any
         * other value is stored as read.
         */
        String type = "sprite";
        ResourceLocation tex;
        /**
         * Built only for flipbook emitters; the same instance is also added to the owning effect's
         * flipbooks and to those of any effect that preloads this one.
         */
        FlipbookHq flip;
        /** Ticks per flipbook frame. */
        float flipTicks = 1f;
        /**
         * Set from the flipbook keys height, flat, ground, loop, back and face; they keep these
         * defaults for other emitter types.
         */
        float flipHeight;
        boolean flipFlat;
        boolean flipGround;
        boolean flipLoop;
        float flipBack;
        boolean flipFace;

        /**
         * Each material is parsed only when its key holds a JSON object; a ramp or moon material
         * on an emitter lets a following fresnel emitter on the same track become its rim pass.
         */
        CommonRamp.Material ramp;
        MoonShader.Material moon;

        Distortion.Material distort;

        /**
         * Set to true exactly when distort is parsed, so the two always agree.
         */
        boolean distortion;

        /** The previous emitter on the same track whose rim pass this one draws, if any. */
        Emitter rimOf;

        String trackKey;

        /**
         * False only when blend is "alpha"; it also decides whether the bright factor scales the
         * colours.
         */
        boolean additive = true;
        int gridC = 1, gridR = 1;
        /**
         * -1 when the key is absent or is a string other than "anim", -2 for "anim", otherwise the
         * integer given.
         */
        int frame = -1;
        float[] color = { 1, 1, 1 };
        float[] color2;

        float alpha = 1f;
        float fadeIn = 0.1f, fadeOut = 0.5f;
        float delay = 0;

        /**
         * In the span sum, a positive rate adds dur (clamped at 0); otherwise the emitter counts
         * as a single tick of emission.
         */
        float rate, dur;

        int count = 1;
        /**
         * Filled through range(), so one number sets both bounds and an array gives its first and
         * last entries.
         */
        float lifeA = 10, lifeB = 10, sizeA = 0.5f, sizeB = 0.5f;
        float grow0 = 1f, grow1 = 1f;
        float sizeYA = -1, sizeYB = -1;
        float[] sizeYCurve;
        float[] sizeAxesCurve;

        String shape = "point";
        float radA, radB;
        float yA, yB;
        float speedA, speedB;
        float upA, upB;
        float gravity;
        float drag = 1f;
        float spinA, spinB;
        float swirl;
        float stretch = 1f;
        boolean randomRoll = true;
        String at = "center";
        boolean hold = false;
        int sameAs = -1;
        /**
         * NaN stands for "no floor key", since any real value could be a valid floor.
         */
        float floor = Float.NaN;
        Mesh mesh;
        /**
         * Overridden only when the yaw key gives a non-negative first value.
         */
        float yawA = 0f, yawB = 360f;
        float tiltA, tiltB;
        float pitchA, pitchB;
        float yawSpin;
        float[] uvScroll = { 0, 0 };
        float[] meshScale = { 1, 1, 1 };
        float camPull;
        boolean meshFacing;
        float fadeGround;
        float[] offset;
        float[] basis;

        /**
         * -1 when ushape is absent; the value is the JSON number truncated to an int.
         */
        int ushape = -1;
        float uradius = 1f, uthick = 1f, uangle = 25f, uarc = 360f, ulength = 5f;
        float urandDir;
        float usphDir;
        float[] ubox = { 1, 1, 1 };

        float[] sizeCurve;
        float[] alphaCurve;
        float[] colorCurve;
        float[] vel;
        float[] velRand;
        float velClamp;
        float hdr = 1f;
        float[] mbasis;
        float[] rot3A;
        /**
         * When rot3_max is absent this refers to the same array as rot3A, not a copy.
         */
        float[] rot3B;
        float[] rot3Spin;
        float[] uvTile;
        float lenScale;
        float[] roll;
        float[] animA;
        float[] animC;
        float[] animS;
        BakedMesh baked;
        float bakedSpeed = 1f;
        float[] waves;

        Track track;
        float trackOffset;
        float trackFade;
        boolean trackNear;
        /**
         * Read only for emitters with a track, like the depth, fresnel, loop and backdrop fields
         * below it; without a track they keep these defaults.
         */
        float trackKeepEnd = -1f;
        boolean depthWrite;
        boolean depthCut;
        float minPx;
        float[] fresnel;
        /** 1 / 0 when {@code backdrop} is set true / false, -1 when absent. */
        int backdrop = -1;
        float[] fresnelAlpha;
        float[] trackLoop;
        boolean terrain;
        float[] decal;
        float trackRadius = 0;
        int cull = 0;

        /**
         * For life [8, 14] this returns 14; a looping flipbook sets both bounds to -1, so it
         * returns -1 there.
         */
        float maxLife() {
            return Math.max(lifeA, lifeB);
        }
    }

    /** One effect stack: its placement flags and the emitters that draw it. */
    static final class Effect {
        String name;
        boolean follow = true;
        String anchor = "center";
        boolean fit = true;
        float scale = 1f;
        boolean facing = false;
        boolean ordered = false;
        boolean state = false;
        /** Latest tick at which any emitter of this effect can still have a live particle. */
        float span;
        final List<Emitter> emitters = new ArrayList<>();
        /**
         * Holds this effect's own flipbook emitters, plus those borrowed from the effects named in
         * preload after the whole file is parsed.
         */
        final List<FlipbookHq> flipbooks = new ArrayList<>();
        /**
         * Names of other effects in the same file; names that are not defined are skipped when
         * flipbooks are borrowed.
         */
        final List<String> preload = new ArrayList<>();
    }

    /**
     * Raw arrays from mesh/<name>.json; col is null when the file has no col array.
     */
    static final class Mesh {
        float[] pos, uv, col;
        int[] tri;
    }

    /** Effect names for one reaction kind: per element, with a lunar override and a fallback. */
    static final class KindMap {
        String fallback;
        String lunar;
        final Map<Element, String> byElement = new EnumMap<>(Element.class);

        /**
         * Precedence is lunar override, then element entry, then fallback, which may itself be
         * null. With lunarFlag true but no lunar name, the element entry is still used.
         */
        String pick(Element element, boolean lunarFlag) {
            if (lunarFlag && lunar != null) return lunar;
            String e = byElement.get(element);
            return e != null ? e : fallback;
        }
    }

    /**
     * Keyed by the names under fx.json's effects object; kinds refer to effects by these names.
     */
    final Map<String, Effect> effects = new HashMap<>();
    /**
     * Stays null unless fx.json has a frozen_body object.
     */
    ResourceLocation frozenBody;
    float frozenBodyAlpha = 0.85f;
    final Map<ReactionFx.Kind, KindMap> kinds = new EnumMap<>(ReactionFx.Kind.class);
    /** Bitmask of the reaction kinds this kit maps to an effect. */
    long mask;

    /**
     * Instances come only from load(), which fills every collection before publishing the object.
     */
    private ReactionHq(String root) {
        this.root = root;
    }

    /**
     * null means not yet attempted; an empty Optional means the file was absent or failed to
     * parse, and no retry happens until a reload sets this back to null.
     */
    private static Optional<ReactionHq> cached;

    /**
     * Shared by kit() and jarKit(); failed loads are stored as empty Optionals, so they are not
     * re-read on every call.
     */
    private static final Map<String, Optional<ReactionHq>> KITS = new HashMap<>();
    /**
     * -1 means nothing has been recorded; it is set only after a successful send and reset on
     * logout.
     */
    private static long lastSentMask = -1L;
    /**
     * While true, kit() returns null without reading or filling KITS; jarKit() ignores it.
     */
    public static boolean KITS_HIDDEN;

    /** A kit read from the jar's resources, regardless of {@link #KITS_HIDDEN}. */
    public static ReactionHq jarKit(String id) {
        // It uses the same map as kit(), so whichever of the two runs first decides the cached
        // entry; only the log label differs.
        return KITS.computeIfAbsent(id,
                k -> load(Minecraft.getInstance().getResourceManager(), "hq/" + k + "/kit/", "Kit " + k))
                .orElse(null);
    }

    /** A companion's kit, or {@code null} when it is absent or kits are hidden. */
    public static ReactionHq kit(String companionId) {
        // The hidden check comes before the cache, so hiding kits also hides ones that are already
        // loaded.
        if (KITS_HIDDEN) return null;
        return KITS.computeIfAbsent(companionId,
                id -> load(Minecraft.getInstance().getResourceManager(), "hq/" + id + "/kit/", "HQ Kit " + id))
                .orElse(null);
    }

    /** Look up an effect by name in this kit ({@code null} if absent). */
    public Effect effect(String name) {
        return effects.get(name);
    }

    public static ReactionHq get() {
        // Loaded lazily, on the first call after startup or after a reload.
        if (cached == null) cached = load(Minecraft.getInstance().getResourceManager(), ROOT, "HQ Elemental Reactions");
        return cached.orElse(null);
    }

    /**
     * The order sets priority in kitEffectFor and is the set of kits that mask() queries, which
     * can trigger their first load.
     */
    static final List<String> KIT_IDS = List.of("columbina", "cartethyia");
    private static final int RELAY_GAP = 4;

    /** The union of the kinds every loaded kit can draw, advertised to the server. */
    public static long mask() {
        ReactionHq hq = get();
        long m = hq == null ? 0L : hq.mask;
        for (String id : KIT_IDS) {
            ReactionHq kit = kit(id);
            if (kit != null) m |= kit.mask;
        }
        // Extra capability bits that do not come from any kinds table.
        if (MoonOceanFloor.wanted()) m |= ReactionFx.Kind.COL_DOMAIN_FLOOR.bit();
        if (kit("cartethyia") != null) m |= ReactionFx.Kind.CARTE_KIT.bit();
        // kit() returns null both when the columbina kit is missing and when kits are hidden; in
        // either case BASE_MASK is advertised.
        if (kit("columbina") == null) m |= ColumbinaFx.BASE_MASK;
        return m;
    }

    /** The first kit in {@link #KIT_IDS} order that maps this kind to an effect. */
    static Effect kitEffectFor(ReactionFx.Kind kind, Element element, boolean lunar) {
        // Kits that are absent or hidden are skipped; the first non-null effect wins, even if a
        // later kit also maps the kind.
        for (String id : KIT_IDS) {
            ReactionHq kit = kit(id);
            if (kit == null) continue;
            Effect e = kit.effectFor(kind, element, lunar);
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Returns null if the kind is unmapped, if pick() yields no name, or if the name is not an
     * effect in this set.
     */
    Effect effectFor(ReactionFx.Kind kind, Element element, boolean lunar) {
        KindMap m = kinds.get(kind);
        if (m == null) return null;
        String name = m.pick(element, lunar);
        return name == null ? null : effects.get(name);
    }

    private static Optional<ReactionHq> load(ResourceManager rm, String root, String label) {
        // A missing fx.json returns empty without logging; every other failure goes through the
        // catch below.
        Optional<Resource> res = rm.getResource(rl(root, "fx.json"));
        if (res.isEmpty()) return Optional.empty();
        try (InputStream in = res.get().open()) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            ReactionHq hq = new ReactionHq(root);
            Map<String, Mesh> meshes = new HashMap<>();
            // A file without an effects object makes fx null, and the loop throws; the catch then
            // reports the whole set as unreadable.
            JsonObject fx = json.getAsJsonObject("effects");
            for (String name : fx.keySet()) {
                // The meshes map lives for this one load, so a mesh used by several effects is
                // read only once.
                Effect effect = effect(rm, root, name, fx.getAsJsonObject(name), meshes);
                hq.effects.put(name, effect);
            }
            // Preloaded effects lend their flipbooks to the effect that names them.
            for (Effect e : hq.effects.values())
                for (String other : e.preload) {
                    // Runs only after all effects are parsed, so a preload may name an effect
                    // defined later in the file.
                    Effect o = hq.effects.get(other);
                    if (o != null) o.emitters.forEach(em -> {
                        // Only emitters that built a flipbook contribute; naming the same effect
                        // twice adds its flipbooks twice.
                        if (em.flip != null) e.flipbooks.add(em.flip);
                    });
                }
            if (json.has("frozen_body")) {
                JsonObject fb = json.getAsJsonObject("frozen_body");
                // With no tex key this resolves to tex/ice_body.png under the current root.
                hq.frozenBody = rl(root, "tex/" + str(fb, "tex", "ice_body") + ".png");
                hq.frozenBodyAlpha = num(fb, "alpha", 0.85f);
            }
            // kinds: kind -> effect name, or an object keyed by element, "default" and "lunar".
            JsonObject kinds = json.has("kinds") ? json.getAsJsonObject("kinds") : new JsonObject();
            // A missing kinds object gives an empty loop, so the mask stays 0 and no kind is
            // mapped.
            for (String k : kinds.keySet()) {
                ReactionFx.Kind kind;
                // Keys are upper-cased before lookup, so "some_kind" matches SOME_KIND.
                try { kind = ReactionFx.Kind.valueOf(k.toUpperCase(java.util.Locale.ROOT)); }
                catch (IllegalArgumentException unknown) { continue; } // not a kind we know: skipped
                KindMap m = new KindMap();
                JsonElement v = kinds.get(k);
                if (v.isJsonPrimitive()) {
                    // A bare string becomes only the fallback, used for every element and for
                    // lunar.
                    m.fallback = v.getAsString();
                } else {
                    JsonObject o = v.getAsJsonObject();
                    for (String key : o.keySet()) {
                        String target = o.get(key).getAsString();
                        switch (key.toLowerCase(java.util.Locale.ROOT)) {
                            case "default" -> m.fallback = target;
                            case "lunar" -> m.lunar = target;
                            // An element key that is not a known Element throws
                            // IllegalArgumentException here; it is not caught in this loop, so it
                            // ends the whole load in the catch below.
                            default -> m.byElement.put(Element.valueOf(key.toUpperCase(java.util.Locale.ROOT)), target);
                        }
                    }
                }
                hq.kinds.put(kind, m);
                // Each mapped kind sets its bit, and mask() ORs these bits across sets.
                hq.mask |= kind.bit();
            }
            Wanderers.LOGGER.info("[Wanderers] {}: {} effects, {} kinds, {} meshes",
                    label, hq.effects.size(), hq.kinds.size(), meshes.size());
            return Optional.of(hq);
        } catch (Exception bad) {
            // Any exception from parsing, meshes, tracks or baked files ends up here and turns the
            // whole set into an empty Optional.
            Wanderers.LOGGER.error("[Wanderers] {} could not be read: {}", label, bad.toString());
            return Optional.empty();
        } finally {
            // This also runs on failure, so a broken load leaves no track JSON behind for the next
            // one.
            TRACK_FILES.clear(); // track files are only cached for the duration of one load
        }
    }

    /**
     * Reads the effect-level flags first, then each emitter in array order. That order matters,
     * because rim pairing looks only at the previously added emitter, and span grows with each
     * emitter.
     */
    private static Effect effect(ResourceManager rm, String root, String name, JsonObject o, Map<String, Mesh> meshes) throws Exception {
        Effect e = new Effect();
        e.name = name;
        e.follow = bool(o, "follow", true);
        e.anchor = str(o, "anchor", "center");
        e.fit = bool(o, "fit", true);
        e.scale = num(o, "scale", 1f);
        e.facing = bool(o, "facing", false);
        e.ordered = bool(o, "ordered", false);
        e.state = bool(o, "state", false);
        // Only the names are stored here; they are resolved in load() once every effect exists.
        if (o.has("preload")) o.getAsJsonArray("preload").forEach(p -> e.preload.add(p.getAsString()));
        for (JsonElement je : o.getAsJsonArray("emitters")) {
            JsonObject j = je.getAsJsonObject();
            Emitter m = new Emitter();
            m.type = str(j, "type", "sprite");
            // With no tex key the texture is tex/glow.png under the root.
            m.tex = rl(root, "tex/" + str(j, "tex", "glow") + ".png");
            m.additive = !"alpha".equals(str(j, "blend", "add"));
            if (j.has("ramp") && j.get("ramp").isJsonObject())
                m.ramp = CommonRamp.Material.parse(j.getAsJsonObject("ramp"), root);
            if (j.has("distort") && j.get("distort").isJsonObject()) {
                m.distortion = true;
                // Distortion texture names are lower-cased and every character outside a-z, 0-9,
                // '_', '.' and '-' becomes '_'. For example, "Noise A" becomes
                // tex/raw/noise_a.png.
                m.distort = Distortion.Material.parse(j.getAsJsonObject("distort"),
                        texName -> rl(root, "tex/raw/"
                                + texName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_") + ".png"));
            }
            if (j.has("moon") && j.get("moon").isJsonObject())
                m.moon = MoonShader.Material.parse(j.getAsJsonObject("moon"), root);
            // A grid array needs at least two entries; a shorter one throws and fails the load.
            int[] grid = ints(j, "grid", new int[]{1, 1});
            m.gridC = grid[0];
            m.gridR = grid[1];
            JsonElement fr = j.get("frame");
            m.frame = fr == null ? -1 : fr.isJsonPrimitive() && fr.getAsJsonPrimitive().isString()
                    ? ("anim".equals(fr.getAsString()) ? -2 : -1) : fr.getAsInt(); // -2 = "anim"
            m.color = vec(j, "color", m.color);
            m.color2 = j.has("color2") ? vec(j, "color2", null) : null;
            float bright = num(j, "bright", 1f);
            // Only additive emitters are brightened. scaled() returns new arrays, so color [1,
            // 0.5, 0] with bright 2 becomes [2, 1, 0], and the default arrays stay untouched.
            if (m.additive && bright != 1f) { m.color = scaled(m.color, bright); if (m.color2 != null) m.color2 = scaled(m.color2, bright); }
            m.alpha = num(j, "alpha", 1f);
            float[] fade = vec(j, "fade", new float[]{0.1f, 0.5f});
            m.fadeIn = fade[0];
            m.fadeOut = fade[1];
            m.delay = num(j, "delay", 0);
            m.rate = num(j, "rate", 0);
            m.dur = num(j, "dur", 0);
            // Truncated toward zero, so a count of 2.7 gives 2; same_as, ushape and cull are cast
            // the same way.
            m.count = (int) num(j, "count", 1);
            float[] r = range(j, "life", 10);
            m.lifeA = r[0];
            m.lifeB = r[1];
            r = range(j, "size", 0.5f);
            m.sizeA = r[0];
            m.sizeB = r[1];
            // The default of -1 in both bounds marks size_y as not given.
            r = range(j, "size_y", -1f);
            m.sizeYA = r[0];
            m.sizeYB = r[1];
            // grow is read with vec rather than range, so it must be an array of at least two
            // numbers.
            r = vec(j, "grow", new float[]{1f, 1f});
            m.grow0 = r[0];
            m.grow1 = r[1];
            m.shape = str(j, "shape", "point");
            r = range(j, "radius", 0);
            m.radA = r[0];
            m.radB = r[1];
            r = range(j, "y", 0);
            m.yA = r[0];
            m.yB = r[1];
            r = range(j, "speed", 0);
            m.speedA = r[0];
            m.speedB = r[1];
            r = range(j, "up", 0);
            m.upA = r[0];
            m.upB = r[1];
            m.gravity = num(j, "gravity", 0);
            m.drag = num(j, "drag", 1f);
            r = range(j, "spin", 0);
            m.spinA = r[0];
            m.spinB = r[1];
            m.swirl = num(j, "swirl", 0);
            m.stretch = num(j, "stretch", 1f);
            m.randomRoll = bool(j, "random_roll", true);
            m.at = str(j, "at", "center");
            m.hold = bool(j, "hold", false);
            m.sameAs = (int) num(j, "same_as", -1);
            m.floor = num(j, "floor", Float.NaN);
            if (j.has("mesh")) {
                String mn = j.get("mesh").getAsString();
                // Meshes are looked up by file name across the whole load, not just within this
                // effect.
                Mesh mesh = meshes.get(mn);
                if (mesh == null) { mesh = mesh(rm, root, mn); meshes.put(mn, mesh); } // shared: several emitters, one read
                m.mesh = mesh;
            }
            // -1 marks absence. For example, yaw [90, 180] sets 90..180, while a missing key or a
            // negative first value keeps 0..360.
            r = range(j, "yaw", -1);
            if (r[0] >= 0) { m.yawA = r[0]; m.yawB = r[1]; } // absent or negative keeps the default 0..360
            r = range(j, "tilt", 0);
            m.tiltA = r[0];
            m.tiltB = r[1];
            r = range(j, "pitch", 0);
            m.pitchA = r[0];
            m.pitchB = r[1];
            m.yawSpin = num(j, "yaw_spin", 0);
            m.uvScroll = vec(j, "uv_scroll", m.uvScroll);
            m.meshScale = vec(j, "mesh_scale", m.meshScale);
            m.camPull = num(j, "cam_pull", 0);
            m.meshFacing = bool(j, "facing_camera", false);
            m.fadeGround = num(j, "fade_ground", 0);
            m.offset = vec(j, "offset", null);
            m.basis = vec(j, "basis", null);
            m.ushape = (int) num(j, "ushape", -1);
            m.uradius = num(j, "uradius", m.uradius);
            m.uthick = num(j, "uthick", m.uthick);
            m.uangle = num(j, "uangle", m.uangle);
            m.uarc = num(j, "uarc", m.uarc);
            m.ulength = num(j, "ulength", m.ulength);
            m.urandDir = num(j, "urand_dir", 0);
            m.usphDir = num(j, "usph_dir", 0);
            // vec returns the default array itself when the key is absent, so the emitter keeps
            // its own field array.
            m.ubox = vec(j, "ubox", m.ubox);
            m.sizeCurve = vec(j, "size_curve", null);
            m.sizeYCurve = vec(j, "size_y_curve", null);
            m.sizeAxesCurve = vec(j, "size_axes_curve", null);
            m.alphaCurve = vec(j, "alpha_curve", null);
            m.colorCurve = vec(j, "color_curve", null);
            m.vel = vec(j, "vel", null);
            m.velRand = vec(j, "vel_rand", null);
            m.velClamp = num(j, "vel_clamp", 0);
            m.hdr = num(j, "hdr", 1f);
            m.mbasis = vec(j, "mbasis", null);
            m.rot3A = vec(j, "rot3_min", null);
            m.rot3B = vec(j, "rot3_max", m.rot3A); // unspecified max = still range
            m.rot3Spin = vec(j, "rot3_spin", null);
            m.uvTile = vec(j, "uv_tile", null);
            m.lenScale = num(j, "len_scale", 0f);
            m.roll = vec(j, "roll", null);
            m.animA = vec(j, "anim_a", null);
            m.animC = vec(j, "anim_c", null);
            m.animS = vec(j, "anim_s", null);
            m.waves = vec(j, "waves", null);
            // Written as a has-check plus getAsBoolean so the field defaults to false; a
            // non-boolean value throws and fails the load.
            m.terrain = j.has("terrain") && j.get("terrain").getAsBoolean();
            m.decal = vec(j, "decal", null);
            m.trackRadius = num(j, "track_radius", 0);
            m.cull = (int) num(j, "cull", 0);
            m.fresnelAlpha = vec(j, "fresnel_alpha", null);
            if (j.has("track")) {
                // The track file is parsed once per root and file; system selects one entry of its
                // systems array and defaults to 0.
                m.track = track(rm, root, j.get("track").getAsString(),
                        j.has("track_system") ? j.get("track_system").getAsInt() : 0);
                m.trackOffset = num(j, "track_offset", 0);
                m.trackFade = num(j, "track_fade", 0);
                m.trackNear = j.has("track_near") && j.get("track_near").getAsBoolean();
                m.trackKeepEnd = num(j, "track_keep_end", -1f);
                m.depthWrite = j.has("depth_write") && j.get("depth_write").getAsBoolean();
                m.depthCut = j.has("depth_cut") && j.get("depth_cut").getAsBoolean();
                m.minPx = num(j, "min_px", 0);
                m.fresnel = vec(j, "fresnel", null);
                m.trackLoop = vec(j, "track_loop", null);
                m.backdrop = j.has("backdrop") ? j.get("backdrop").getAsBoolean() ? 1 : 0 : -1;
            }
            if (j.has("baked")) {
                // Only the baked file's bytes are read here; BakedMesh interprets them.
                m.baked = baked(rm, root, j.get("baked").getAsString());
                m.bakedSpeed = num(j, "baked_speed", 1f);
            }
            // The key combines file and system. For example, track "ring" with system 1 gives
            // "ring#1", so two emitters share a key only if both match.
            if (j.has("track")) {
                // Same track + same system = same key.
                m.trackKey = j.get("track").getAsString() + "#"
                        + (j.has("track_system") ? j.get("track_system").getAsInt() : 0);
                // A fresnel emitter directly after a ramp or moon emitter on the same track
                // becomes that emitter's rim pass.
                if (m.fresnel != null && !e.emitters.isEmpty()) {
                    // Only the emitter added immediately before is checked, so any emitter in
                    // between prevents the rim link.
                    Emitter prev = e.emitters.get(e.emitters.size() - 1);
                    if (m.trackKey.equals(prev.trackKey) && (prev.ramp != null || prev.moon != null)) m.rimOf = prev;
                }
            }
            if ("flipbook".equals(m.type)) {
                // Frame files are numbered from 000 in tex/<dir>/. For example, dir "burst" and
                // frames 3 give 000.png, 001.png and 002.png; with no dir the path becomes
                // tex//000.png.
                int count = (int) num(j, "frames", 1);
                ResourceLocation[] frames = new ResourceLocation[count];
                String dir = str(j, "dir", "");
                for (int i = 0; i < count; i++)
                    frames[i] = rl(root, "tex/" + dir + "/" + String.format(java.util.Locale.ROOT, "%03d", i) + ".png");
                // For example, fps 10 gives 2 ticks per frame, and fps 20 or no fps key gives 1.
                m.flipTicks = 20f / num(j, "fps", 20f); // ticks per frame
                // res defaults to 256; the emitter's delay, already parsed above, is passed along.
                m.flip = new FlipbookHq(frames, (int) num(j, "res", 256), m.delay);
                m.flipHeight = num(j, "height", 0f);
                m.flipFlat = bool(j, "flat", false);
                m.flipGround = bool(j, "ground", false);
                m.flipLoop = bool(j, "loop", false);
                m.flipBack = num(j, "back", 0f);
                m.flipFace = bool(j, "face", false);
                // This overrides any life key. For example, 12 frames at 2 ticks each give a life
                // of 24, while a looping flipbook gets -1.
                m.lifeA = m.lifeB = m.flipLoop ? -1f : count * m.flipTicks;
                e.flipbooks.add(m.flip);
            }
            e.emitters.add(m);
            // For example, delay 5, rate 0 and life [8, 14] give 5 + 1 + 14 = 20; with rate 2 and
            // dur 30 the result is 5 + 30 + 14 = 49.
            float end = m.delay + (m.rate > 0 ? Math.max(0f, m.dur) : 1f) + m.maxLife();
            e.span = Math.max(e.span, end);
        }
        return e;
    }

    /** A track read from {@code track/<file>.json}: one system's parts. */
    static final class Track {
        /**
         * step and t0 come from the file's top level, so every system read from one file shares
         * them.
         */
        float step = 0.1f;
        float t0 = 0f;
        boolean mesh;
        boolean stretched;
        int stride;
        /**
         * The parallel arrays are indexed by part; data holds each part's numbers after its start
         * and count.
         */
        int[] start, count;
        float[][] data;
        boolean[] chainIn, chainOut;
        int[] hold;
    }

    /**
     * Chains mesh parts whose ranges abut in start order (overlap of one up to a gap of
     * {@code RELAY_GAP}); a single larger gap leaves the whole track unchained.
     */
    private static void findRelay(Track t) {
        // The three arrays are always allocated, even when nothing is chained, so every part can
        // be indexed safely.
        int n = t.start.length;
        t.chainIn = new boolean[n];
        t.chainOut = new boolean[n];
        t.hold = new int[n];
        // Non-mesh tracks and tracks with fewer than two parts stay unchained.
        if (!t.mesh || n < 2) return;
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // Sorted by start frame, so the file order of parts does not matter.
        Arrays.sort(order, Comparator.comparingInt(idx -> t.start[idx]));
        for (int k = 0; k + 1 < n; k++) {
            int a = order[k], b = order[k + 1];
            // For example, part a with start 0 and count 10 followed by part b starting at 12
            // gives gap 2, which is allowed; b at 9 gives -1, also allowed; b at 8 gives -2, which
            // aborts.
            int gap = t.start[b] - (t.start[a] + t.count[a]);
            // Returning here leaves every flag false and every hold 0, so one bad pair disables
            // chaining for the whole track.
            if (gap < -1 || gap > 4) return;
        }
        for (int k = 0; k + 1 < n; k++) {
            int a = order[k];
            int b = order[k + 1];
            t.chainOut[a] = true;
            t.chainIn[b] = true;
            // Overlaps clamp to 0. In the example above, a gap of 2 gives hold 2 and an overlap of
            // -1 gives 0.
            t.hold[a] = Math.max(0, t.start[b] - (t.start[a] + t.count[a]));
        }
    }

    /**
     * Keyed by root plus file name, so equal names under different roots stay separate, and
     * several systems of one file are parsed once per load.
     */
    private static final Map<String, JsonObject> TRACK_FILES = new HashMap<>();

    private static Track track(ResourceManager rm, String root, String file, int system) throws Exception {
        JsonObject o = TRACK_FILES.get(root + file);
        if (o == null) {
            Optional<Resource> res = rm.getResource(rl(root, "track/" + file + ".json"));
            // The exception propagates to load(), which drops the whole set.
            if (res.isEmpty()) throw new IllegalStateException("missing track " + file);
            try (InputStream in = res.get().open()) {
                o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            TRACK_FILES.put(root + file, o);
        }
        // A system index outside the systems array throws, which also fails the load.
        JsonObject s = o.getAsJsonArray("systems").get(system).getAsJsonObject();
        Track t = new Track();
        t.step = num(o, "step", 0.1f);
        t.t0 = num(o, "t0", 0f);
        String mode = str(s, "mode", "mesh");
        t.mesh = "mesh".equals(mode);
        t.stretched = "stretched".equals(mode);
        // Mesh systems use 16 numbers per record and every other mode uses 13.
        t.stride = t.mesh ? 16 : 13;
        JsonArray parts = s.getAsJsonArray("parts");
        t.start = new int[parts.size()];
        t.count = new int[parts.size()];
        t.data = new float[parts.size()][];
        for (int i = 0; i < parts.size(); i++) {
            JsonArray p = parts.get(i).getAsJsonArray();
            t.start[i] = p.get(0).getAsInt();
            t.count[i] = p.get(1).getAsInt();
            float[] d = new float[p.size() - 2];
            for (int k = 0; k < d.length; k++) d[k] = p.get(k + 2).getAsFloat();
            t.data[i] = d;
        }
        // Runs after start and count are filled, because the chaining needs both.
        findRelay(t);
        return t;
    }

    private static BakedMesh baked(ResourceManager rm, String root, String name) throws Exception {
        Optional<Resource> res = rm.getResource(rl(root, "baked/" + name + ".bin"));
        if (res.isEmpty()) throw new IllegalStateException("missing baked mesh " + name);
        // All bytes are read before BakedMesh sees them, and the stream is closed when this
        // returns.
        try (InputStream in = res.get().open()) { return new BakedMesh(in.readAllBytes()); }
    }

    private static Mesh mesh(ResourceManager rm, String root, String name) throws Exception {
        Optional<Resource> res = rm.getResource(rl(root, "mesh/" + name + ".json"));
        if (res.isEmpty()) throw new IllegalStateException("missing mesh " + name);
        try (InputStream in = res.get().open()) {
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Mesh m = new Mesh();
            m.pos = floats(o.getAsJsonArray("pos"));
            m.uv = floats(o.getAsJsonArray("uv"));
            // col is optional; pos, uv and tri are required, and a missing one throws.
            m.col = o.has("col") ? floats(o.getAsJsonArray("col")) : null;
            JsonArray t = o.getAsJsonArray("tri");
            m.tri = new int[t.size()];
            for (int i = 0; i < m.tri.length; i++) m.tri[i] = t.get(i).getAsInt();
            return m;
        }
    }

    static ResourceLocation rl(String root, String path) {
        // Roots end with "/", so ROOT + "fx.json" becomes wanderers:hq/reactions/fx.json.
        return ResourceLocation.fromNamespaceAndPath("wanderers", root + path);
    }

    private static float[] scaled(float[] c, float k) {
        // Only the first three components are kept, and the input array is not changed.
        return new float[]{c[0] * k, c[1] * k, c[2] * k};
    }

    private static float[] floats(JsonArray a) {
        float[] f = new float[a.size()];
        for (int i = 0; i < f.length; i++) f[i] = a.get(i).getAsFloat();
        return f;
    }

    static String str(JsonObject o, String k, String d) {
        // A wrong JSON type makes the Gson getter throw, which turns into a failed load; num,
        // bool, vec and ints behave the same way.
        return o.has(k) ? o.get(k).getAsString() : d;
    }

    static boolean bool(JsonObject o, String k, boolean d) {
        return o.has(k) ? o.get(k).getAsBoolean() : d;
    }

    static float num(JsonObject o, String k, float d) {
        return o.has(k) ? o.get(k).getAsFloat() : d;
    }

    static float[] vec(JsonObject o, String k, float[] d) {
        // The default is returned as is, not copied, so callers sharing it hold the same array.
        if (!o.has(k)) return d;
        return floats(o.getAsJsonArray(k));
    }

    static int[] ints(JsonObject o, String k, int[] d) {
        if (!o.has(k)) return d;
        JsonArray a = o.getAsJsonArray(k);
        int[] v = new int[a.size()];
        for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsInt();
        return v;
    }

    /** A single number {@code v} reads as {@code [v, v]}; an array as its first and last element. */
    static float[] range(JsonObject o, String k, float d) {
        if (!o.has(k)) return new float[]{d, d};
        JsonElement e = o.get(k);
        if (e.isJsonPrimitive()) {
            float v = e.getAsFloat();
            return new float[]{v, v};
        }
        JsonArray a = e.getAsJsonArray();
        // For example, [2, 5, 9] reads as [2, 9]; an empty array throws.
        return new float[]{a.get(0).getAsFloat(), a.get(a.size() - 1).getAsFloat()};
    }

    /** Push the aggregated HQ capability mask ({@link #mask()}) to the server, if it moved. */
    public static void sendMask(boolean force) {
        // Without a connection nothing is sent and nothing is recorded, so the next call tries
        // again.
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn == null) return;
        long m = mask();
        // An unforced call is skipped when the mask equals the last successful send.
        if (!force && m == lastSentMask) return;
        try {
            // The payload carries the current element icon setting alongside the mask.
            PacketDistributor.sendToServer(new ReactionHqPayload(m, WanderersSettings.elementIcons()));
            lastSentMask = m;
        } catch (RuntimeException e) {
            // not sent; the mask stays unrecorded so a later call tries again
        }
    }

    /**
     * Registered on the mod bus, because the reload-listener registration event is posted there.
     */
    @EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    static final class Reload {
        @SubscribeEvent
        static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
            // Every cache is dropped before the next access reloads it, including the per-load
            // track cache and the effect state that refers to old definitions.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> {
                cached = null;
                KITS.clear();
                KitParticlesHq.clearCache();
                TRACK_FILES.clear();
                FlipbookHq.reset();
                ReactionHqFx.clear();
                // Deferred to the client thread and left unforced, so a packet goes out only if
                // the reloaded mask differs from the last one sent.
                Minecraft.getInstance().execute(() -> sendMask(false));
            });
        }
    }

    @SubscribeEvent
    static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Forced, so every new connection receives the mask even when it equals the value recorded
        // before.
        sendMask(true);
    }

    @SubscribeEvent
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing the record makes the next unforced send after reconnecting compare against
        // nothing.
        lastSentMask = -1L;
        ReactionHqFx.clear();
    }
}
