/*
 * Turns a JSON config object into an immutable tree of records describing a companion's rig, and
 * answers per-bone questions about it. parse reads "physics" (chains and swing), "face", "look"
 * and "model" from the root, and any missing section falls back to a DEFAULT constant. A missing
 * key falls back to its own default. Every bone-name key and set entry is lowercased with
 * Locale.ROOT, so the lookup methods only match lowercased names. A wrongly sized number array
 * throws IllegalArgumentException while parsing.
 */
package com.lanvetix.wanderers.client.physics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.GsonHelper;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The companion's rig settings, parsed from its JSON config.
 *
 * <p>Holds which bones to hide, which to show with the shield or sword, which bones
 * are the ward, how the face blinks and looks, and which bones chains may swing.
 * Bone names are stored lowercased.</p>
 */
@OnlyIn(Dist.CLIENT)
public record CompanionRig(
        boolean breasts,
        ChainTuning chainTuning,
        // Lowercased names
        Set<String> chainInclude,
        Set<String> chainExclude,
        // Per-bone swing arcs,
        // keyed by lowercased bone name
        Map<String, float[]> chainLimits,
        Swing swing,
        Face face,
        Look look,
        // Lowercased; never rendered
        Set<String> hidden,
        // Lowercased; shown while the shield shows
        Set<String> withShield,
        // Lowercased; shown while the sword shows
        Set<String> withSword,
        // Lowercased; the ward bones
        Set<String> ward,
        int wardSpawn,
        int wardReturn,
        boolean heldItems,
        boolean swordNeedsEnchant,
        // "model.scale": per-axis
        // scale, keyed by lowercased bone
        // name
        Map<String, float[]> boneScale
) {

    /** Per-axis scale for a bone (lowercased name), or null when it's untouched. */
    public float @Nullable [] scaleOf(String loweredName) {
        // The array comes back as stored, not copied, holding the three numbers given for that
        // bone under "model.scale".
        return this.boneScale.get(loweredName);
    }

    /**
     * Read from physics.chains.tuning under amplitude, inherit, frequency, damping, anti_clip and
     * head_gain. Each key that is absent takes its own value from DEFAULT, so a file can override
     * one field alone.
     */
    public record ChainTuning(float amplitude, float inherit, float frequency, float damping, boolean antiClip,
                               float headGain) {

        public static final ChainTuning DEFAULT = new ChainTuning(1.0F, 0.65F, 2.0F, 0.4F, true, 1.0F);
    }

    /** Swing chains, as data. */
    public record Swing(double gravity, double friction, double centrifugal, Map<String, SwingBone> bones,
                        List<SwingCollider> colliders, float margin) {

        /**
         * Used whole when physics.swing is absent, and by swing() as the per-key fallback for
         * gravity, friction, centrifugal and margin.
         */
        public static final Swing NONE = new Swing(0.05, 0.1, 0.2, Map.of(), List.of(), 0.1F);

        /** Whether the bone (lowercased name) is driven by the swing. */
        public boolean drives(String loweredName) {
            // Keys are the lowercased names from physics.swing.bones, so any bone listed there
            // counts, whatever its settings.
            return this.bones.containsKey(loweredName);
        }
    }

    /**
     * One entry of physics.swing.bones. body is true only when "attach" is exactly "body", and the
     * comparison is case-sensitive. dir and depth default to 0, root is lowercased, and collide
     * defaults to true.
     */
    public record SwingBone(String name,
                            // Attached to the body rather than the head.
                            boolean body,
                            double dir,
                            // Null: the bone
                            // swings free.
                            float @Nullable [] limits,
                            @Nullable String root,
                            int depth,
                            // NaN when not set.
                            double gravity,
                            boolean collide) {
        @Nullable public String root() { return this.root; }
    }

    /** One capsule from {@code a} to {@code b}, in the bone's own units. */
    public record SwingCollider(String bone, float[] a, float[] b, float radius) {}

    /**
     * What the mesh gives for a face: {@code face.blink} says how the eyes close,
     * {@code face.pupils} which directions the eyes can look, and
     * {@code face.pupils_glow}, optional, lights the pupils.
     */
    public record Face(Blink blink, Map<String, float[]> pupils, float pupilsFocusRange, @Nullable PupilGlow pupilsGlow,
                       // [x, y]
                       float @Nullable [] pupilScale,
                       Map<String, float[]> pupilsSide,
                       Map<String, float[]> pupilsSquash) {

        @Nullable public PupilGlow pupilsGlow() { return this.pupilsGlow; }

        /**
         * Used when the root has no "face" object; Blink.BONES makes the eyes blink by bones.
         */
        public static final Face DEFAULT = new Face(Blink.BONES, Map.of(), 0.0F, null, null, Map.of(), Map.of());
    }

    /**
     * rgb is the parsed six-digit hex colour; ticks defaults to 100, bones are lowercased and halo
     * defaults to true.
     */
    public record PupilGlow(int rgb, int ticks, Set<String> bones,
                            boolean halo) {
    }

    /**
     * {@code face.blink.mode}: {@code bones}, {@code clip} or {@code none}.
     */
    public record Blink(String mode, String clip, int chance, boolean awakeOnly) {

        /**
         * Also used when "face" exists but has no "blink" object.
         */
        public static final Blink BONES = new Blink("bones", "blink", 200, true);

        /**
         * mode is lowercased and checked during parsing, so an exact comparison is enough here.
         */
        public boolean byClip() {
            return "clip".equals(this.mode);
        }

        public boolean byBones() {
            return "bones".equals(this.mode);
        }
    }

    /**
     * {@code look.smooth} sets the turning speed and tilt; {@code look.torso} names a
     * bone and a strength for turning the torso. A speed of zero means no smoothing.
     */
    public record Look(double speed, double tilt, @Nullable String torsoBone, double torsoStrength, String headBone) {

        /**
         * With speed 0.0, smooth() is false, and there is no torso bone.
         */
        public static final Look DEFAULT = new Look(0.0, 0.0, null, 0.0, "head");

        public boolean smooth() {
            return this.speed > 0.0;
        }

        @Nullable public String torsoBone() { return this.torsoBone; }
    }

    /**
     * Its wardSpawn 5, wardReturn 11, heldItems false and swordNeedsEnchant true match the
     * fallbacks parse uses for the same model keys.
     */
    public static final CompanionRig DEFAULT = new CompanionRig(
            true, ChainTuning.DEFAULT, Set.of(), Set.of(), Map.of(), Swing.NONE, Face.DEFAULT, Look.DEFAULT,
            Set.of(), Set.of(), Set.of(), Set.of(), 5, 11, false, true, Map.of());

    /**
     * The hide list reads either spelling: {@code hide} first, then {@code hidden}.
     */
    private static JsonArray hiddenBones(JsonObject model) {
        // With a null default, GsonHelper returns null for a missing key. A present "hide" wins
        // even if "hidden" is also given.
        JsonArray hidden = GsonHelper.getAsJsonArray(model, "hide", null);
        return hidden != null ? hidden : GsonHelper.getAsJsonArray(model, "hidden", null);
    }

    /**
     * All the set lookups below need an already lowercased name; "Head" never matches.
     */
    public boolean hides(String loweredName) {
        return this.hidden.contains(loweredName);
    }

    public boolean isWard(String loweredName) {
        return this.ward.contains(loweredName);
    }

    public boolean showsWithShield(String loweredName) {
        return this.withShield.contains(loweredName);
    }

    public boolean showsWithSword(String loweredName) {
        return this.withSword.contains(loweredName);
    }

    public boolean includesChain(String loweredName) {
        return this.chainInclude.contains(loweredName);
    }

    public boolean excludesChain(String loweredName) {
        return this.chainExclude.contains(loweredName);
    }

    /** Limits in the stored order, or null when the bone has none. */
    public float @Nullable [] chainLimits(String loweredName) {
        // Null both for bones never listed and for bones whose limits entry is JSON null.
        return this.chainLimits.get(loweredName);
    }

    /**
     * An empty JsonObject stands in for each absent section, so every key inside it takes its
     * default instead of failing.
     */
    static CompanionRig parse(JsonObject root) {
        JsonObject physics = GsonHelper.getAsJsonObject(root, "physics", new JsonObject());
        boolean breasts = GsonHelper.getAsBoolean(physics, "breasts", true);
        JsonObject chains = GsonHelper.getAsJsonObject(physics, "chains", new JsonObject());
        JsonObject tuning = GsonHelper.getAsJsonObject(chains, "tuning", new JsonObject());
        ChainTuning base = ChainTuning.DEFAULT;
        // Each of the six fields falls back on its own; e.g. a tuning of {"damping": 0.8} keeps
        // amplitude 1.0, inherit 0.65, frequency 2.0, anti_clip true and head_gain 1.0.
        ChainTuning chainTuning = new ChainTuning(
                GsonHelper.getAsFloat(tuning, "amplitude", base.amplitude()),
                GsonHelper.getAsFloat(tuning, "inherit", base.inherit()),
                GsonHelper.getAsFloat(tuning, "frequency", base.frequency()), GsonHelper.getAsFloat(tuning, "damping", base.damping()), GsonHelper.getAsBoolean(tuning, "anti_clip", base.antiClip()), GsonHelper.getAsFloat(tuning, "head_gain", base.headGain()));
        // The constructor arguments must follow the record's component order. "model" is fetched
        // again for each of its keys; when it is absent, a fresh empty object makes each of them
        // default. model.scale entries must hold exactly three numbers.
        return new CompanionRig(breasts, chainTuning, names(GsonHelper.getAsJsonArray(chains, "include", null)), names(GsonHelper.getAsJsonArray(chains, "exclude", null)), limitsTable(GsonHelper.getAsJsonObject(chains, "limits", null)), swing(GsonHelper.getAsJsonObject(physics, "swing", null)), face(GsonHelper.getAsJsonObject(root, "face", null)), look(GsonHelper.getAsJsonObject(root, "look", null)),

                names(hiddenBones(GsonHelper.getAsJsonObject(root, "model", new JsonObject()))), names(GsonHelper.getAsJsonArray(GsonHelper.getAsJsonObject(root, "model", new JsonObject()),
                        "with_shield", null)), names(GsonHelper.getAsJsonArray(GsonHelper.getAsJsonObject(root, "model", new JsonObject()),
                        "with_sword", null)), names(GsonHelper.getAsJsonArray(GsonHelper.getAsJsonObject(root, "model", new JsonObject()),
                        "ward", null)), GsonHelper.getAsInt(GsonHelper.getAsJsonObject(root, "model", new JsonObject()),
                "ward_spawn", 5), GsonHelper.getAsInt(GsonHelper.getAsJsonObject(root, "model", new JsonObject()),
                "ward_return", 11), GsonHelper.getAsBoolean(GsonHelper.getAsJsonObject(root, "model", new JsonObject()),
                "held_items", false), GsonHelper.getAsBoolean(GsonHelper.getAsJsonObject(root, "model", new JsonObject()),
                "sword_needs_enchant", true), vectors(GsonHelper.getAsJsonObject(GsonHelper.getAsJsonObject(root, "model", new JsonObject()),
                "scale", null), 3, "model.scale"));
    }

    /** A bone → numbers table; every entry must have exactly {@code size} numbers. */
    private static Map<String, float[]> vectors(@Nullable JsonObject o, int size, String what) {
        // An absent table gives an empty immutable map, so later lookups return null instead of
        // failing.
        if (o == null) return Map.of();
        Map<String, float[]> out = new java.util.HashMap<>();
        for (var e : o.entrySet()) {
            // Each value must be a JSON array, otherwise the Gson accessor throws.
            JsonArray a = e.getValue().getAsJsonArray();
            if (a.size() != size)
                throw new IllegalArgumentException(what + "." + e.getKey() + " needs " + size
                        + " numbers, got " + a);
            float[] v = new float[size];
            for (int i = 0; i < size; i++) v[i] = a.get(i).getAsFloat();
            // Keys differing only by case collapse into one entry, and the one read later
            // overwrites the earlier.
            out.put(e.getKey().toLowerCase(java.util.Locale.ROOT), v);
        }
        // The map is immutable, but its float arrays are the same objects built above.
        return Map.copyOf(out);
    }

    private static Face face(@Nullable JsonObject o) {
        if (o == null) {
            return Face.DEFAULT;
        }
        Blink blink = Blink.BONES;
        JsonObject b = GsonHelper.getAsJsonObject(o, "blink", null);
        if (b != null) {
            // Lowercased before the check, so "Clip" is accepted and stored as "clip".
            String mode = GsonHelper.getAsString(b, "mode", "bones").toLowerCase(java.util.Locale.ROOT);
            if (!mode.equals("bones") && !mode.equals("clip") && !mode.equals("none")) throw new IllegalArgumentException("blink.mode must be bones, clip or none, got " + mode);
            // The clip name keeps its case; chance defaults to 200 and awake_only to true.
            blink = new Blink(mode, GsonHelper.getAsString(b, "clip", "blink"), GsonHelper.getAsInt(b, "chance", 200), GsonHelper.getAsBoolean(b, "awake_only", true));
        }
        Map<String, float[]> pupils = new java.util.HashMap<>();
        JsonObject pu = GsonHelper.getAsJsonObject(o, "pupils", new JsonObject());
        for (var e : pu.entrySet()) {
            JsonArray a = e.getValue().getAsJsonArray();
            // Exactly four numbers in the order left, right, up, down; any other count throws.
            if (a.size() != 4)
                throw new IllegalArgumentException("pupils." + e.getKey() + " needs [left, right, up, down], got " + a);
            pupils.put(e.getKey().toLowerCase(java.util.Locale.ROOT),
                    new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(), a.get(3).getAsFloat() });
        }
        PupilGlow glow = null;
        JsonObject g = GsonHelper.getAsJsonObject(o, "pupils_glow", null);
        if (g != null) {
            // Every '#' is stripped, not just a leading one. "#FF8000" becomes "FF8000", which
            // parses to 0xFF8000 = 16744448. A six-character string with non-hex digits makes
            // Integer.parseInt throw NumberFormatException.
            String hex = GsonHelper.getAsString(g, "color", "#FFFFFF").replace("#", "");
            if (hex.length() != 6) throw new IllegalArgumentException("pupils_glow.color must be #RRGGBB, got " + hex);
            Set<String> bones = new java.util.HashSet<>();
            JsonArray names = GsonHelper.getAsJsonArray(g, "bones", null);
            // A glow with no "bones" array keeps an empty set.
            if (names != null) names.forEach(n -> bones.add(n.getAsString().toLowerCase(java.util.Locale.ROOT)));
            glow = new PupilGlow(Integer.parseInt(hex, 16),
                    GsonHelper.getAsInt(g, "ticks", 100), bones,
                    GsonHelper.getAsBoolean(g, "halo", true));
        }
        // Stays null when "pupil_scale" is absent, matching Face's nullable component.
        float[] pupilScale = null;
        JsonArray sc = GsonHelper.getAsJsonArray(o, "pupil_scale", null);
        if (sc != null) {
            if (sc.size() != 2) throw new IllegalArgumentException("pupil_scale needs [x, y], got " + sc);
            pupilScale = new float[] { sc.get(0).getAsFloat(), sc.get(1).getAsFloat() };
        }
        Map<String, float[]> pupilsSide = new java.util.HashMap<>();
        // No size check here: the first three numbers are read, extra numbers are ignored, and
        // fewer than three makes JsonArray.get throw.
        for (var e : GsonHelper.getAsJsonObject(o, "pupils_side", new JsonObject()).entrySet()) {
            JsonArray a = e.getValue().getAsJsonArray();
            pupilsSide.put(e.getKey().toLowerCase(java.util.Locale.ROOT),
                    new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat() });
        }
        // Goes through vectors, so each entry needs exactly four numbers, and errors are prefixed
        // "pupils_squash".
        Map<String, float[]> squash = vectors(
                GsonHelper.getAsJsonObject(o, "pupils_squash", null), 4, "pupils_squash");
        // pupils_focus_range defaults to 0.0 when absent.
        return new Face(blink, Map.copyOf(pupils), GsonHelper.getAsFloat(o, "pupils_focus_range", 0.0F),
                glow, pupilScale, Map.copyOf(pupilsSide), squash);
    }

    private static Look look(@Nullable JsonObject o) {
        if (o == null) {
            return Look.DEFAULT;
        }
        // Missing "smooth" or "torso" objects become empty ones, so speed, tilt and strength
        // default to 0.0.
        JsonObject smooth = GsonHelper.getAsJsonObject(o, "smooth", new JsonObject());
        JsonObject torso = GsonHelper.getAsJsonObject(o, "torso", new JsonObject());
        String bone = GsonHelper.getAsString(torso, "bone", null);
        // The torso bone is lowercased but the "head" name is stored as written, defaulting to
        // "head".
        return new Look(GsonHelper.getAsDouble(smooth, "speed", 0.0), GsonHelper.getAsDouble(smooth, "tilt", 0.0), bone == null ? null : bone.toLowerCase(java.util.Locale.ROOT), GsonHelper.getAsDouble(torso, "strength", 0.0), GsonHelper.getAsString(o, "head", "head"));
    }

    private static Swing swing(@Nullable JsonObject o) {
        if (o == null) {
            return Swing.NONE;
        }
        // Source of the fallbacks for the four global swing numbers read at the end.
        Swing d = Swing.NONE;
        // Keeps the table's order.
        Map<String, SwingBone> bones = new LinkedHashMap<>();
        // JsonObject iterates entries in file order, which the LinkedHashMap then keeps.
        JsonObject table = GsonHelper.getAsJsonObject(o, "bones", new JsonObject());
        for (var entry : table.entrySet()) {
            // If two keys collide after lowercasing, the later value replaces the earlier one, but
            // the entry keeps its first position in the map.
            String name = entry.getKey().toLowerCase(java.util.Locale.ROOT);
            JsonObject b = entry.getValue().getAsJsonObject();
            String root = GsonHelper.getAsString(b, "root", null);
            bones.put(name,
                    new SwingBone(
                            name,
                            "body".equals(GsonHelper.getAsString(b, "attach", "head")),
                            GsonHelper.getAsDouble(b, "dir", 0.0),
                            limits(b.get("limits")),
                            root == null ? null : root.toLowerCase(java.util.Locale.ROOT),
                            GsonHelper.getAsInt(b, "depth", 0),
                            GsonHelper.getAsDouble(b, "gravity", Double.NaN),
                            GsonHelper.getAsBoolean(b, "collide", true)
                    ));
        }
        // Each collider needs "bone", "a", "b" and "radius"; the GsonHelper calls without defaults
        // throw when a key is missing.
        List<SwingCollider> colliders = new ArrayList<>();
        JsonArray list = GsonHelper.getAsJsonArray(o, "colliders", new JsonArray());
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            colliders.add(new SwingCollider(
                    GsonHelper.getAsString(c, "bone").toLowerCase(java.util.Locale.ROOT),
                    point(c.getAsJsonArray("a")),
                    point(c.getAsJsonArray("b")),
                    GsonHelper.getAsFloat(c, "radius")));
        }
        // unmodifiableMap wraps the LinkedHashMap and so keeps the table's order, which Map.copyOf
        // would not promise.
        return new Swing(
                GsonHelper.getAsDouble(o, "gravity", d.gravity()), GsonHelper.getAsDouble(o, "friction", d.friction()),
                GsonHelper.getAsDouble(o, "centrifugal", d.centrifugal()), Collections.unmodifiableMap(bones),
                List.copyOf(colliders), GsonHelper.getAsFloat(o, "margin", d.margin()));
    }

    /**
     * Reads only the first three numbers: extra numbers are ignored, and fewer than three makes
     * get throw.
     */
    private static float[] point(JsonArray a) {
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    /** Limits per bone, stored in the file's order. */
    private static Map<String, float[]> limitsTable(@Nullable JsonObject o) {
        // Null or empty gives the shared empty map, so chainLimits returns null for every bone.
        if (o == null || o.isEmpty()) {
            return Map.of();
        }
        Map<String, float[]> out = new java.util.HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            // A JSON null entry is skipped, leaving that bone without limits; otherwise the array
            // must hold six numbers.
            if (!e.getValue().isJsonNull()) out.put(e.getKey().toLowerCase(java.util.Locale.ROOT), limits(e.getValue()));
        }
        return Map.copyOf(out);
    }

    private static float @Nullable [] limits(@Nullable JsonElement e) {
        // Null here means the bone has no limits, as SwingBone's limits component allows.
        if (e == null || e.isJsonNull()) return null;
        JsonArray a = e.getAsJsonArray();
        // The six numbers are low/high pairs for X, Y and Z, kept in that order.
        if (a.size() != 6) throw new IllegalArgumentException(
                "limits need six numbers [xLow, xHigh, yLow, yHigh, zLow, zHigh], got " + a);
        float[] out = new float[6];
        for (int i = 0; i < 6; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }

    private static Set<String> names(@Nullable JsonArray array) {
        // Absent and empty arrays both give the shared empty set.
        if (array == null || array.isEmpty()) {
            return Set.of();
        }
        Set<String> out = new java.util.HashSet<>();
        for (JsonElement e : array) {
            // Each entry must be a JSON string; names that are equal after lowercasing collapse
            // into one.
            out.add(e.getAsString().toLowerCase(java.util.Locale.ROOT));
        }
        // Set.copyOf makes the result immutable, so the record's sets cannot be changed through
        // their accessors.
        return Set.copyOf(out);
    }
}
