// Stand-in for GeckoLib's cache.GeckoLibCache, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvetix.wanderers.lib.geckolib.GeckoLibConstants;
import com.lanvetix.wanderers.lib.geckolib.animation.Animation;
import com.lanvetix.wanderers.lib.geckolib.animation.keyframe.BoneAnimation;
import com.lanvetix.wanderers.lib.geckolib.animation.keyframe.Keyframe;
import com.lanvetix.wanderers.lib.geckolib.animation.keyframe.KeyframeStack;
import com.lanvetix.wanderers.lib.geckolib.cache.object.BakedGeoModel;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoCube;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoQuad;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoVertex;
import com.lanvetix.wanderers.lib.geckolib.loading.math.MathParser;
import com.lanvetix.wanderers.lib.geckolib.loading.math.MathValue;
import com.lanvetix.wanderers.lib.geckolib.loading.object.BakedAnimations;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

/**
 * Baked animations and models by resource location. Files are read (parsed and baked here) when
 * resources load: geo/**.json as models, animations/**.json as clips.
 */
public final class GeckoLibCache {
    private static final Map<ResourceLocation, BakedAnimations> ANIMATIONS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, BakedGeoModel> MODELS = new ConcurrentHashMap<>();

    private GeckoLibCache() {
    }

    public static Map<ResourceLocation, BakedAnimations> getBakedAnimations() {
        return ANIMATIONS;
    }

    public static Map<ResourceLocation, BakedGeoModel> getBakedModels() {
        return MODELS;
    }

    public static void clear() {
        ANIMATIONS.clear();
        MODELS.clear();
    }

    /** Reloads every model (geo/) and animation (animations/) JSON from the resource manager. */
    public static void reload(ResourceManager manager) {
        // Files are read and baked synchronously on the calling thread. GeckoLib's reload listener
        // loads them on the background executor and installs the results afterwards.
        clear();
        for (String dir : new String[]{"geo", "animations"}) {
            manager.listResources(dir, rl -> rl.getPath().endsWith(".json")).forEach((id, res) -> {
                try (Reader in = res.openAsReader()) {
                    load(id, in);
                } catch (IOException e) {
                    GeckoLibConstants.LOGGER.error("Could not read {}: {}", id, e.toString());
                }
            });
        }
        GeckoLibConstants.LOGGER.info("Loaded {} models and {} animation files", MODELS.size(), ANIMATIONS.size());
    }

    /** Reads one file: a model when its path starts with "geo/", otherwise animations. */
    public static void load(ResourceLocation id, Reader json) {
        try {
            JsonObject root = JsonParser.parseReader(json).getAsJsonObject();
            if (id.getPath().startsWith("geo/")) MODELS.put(id, bakeModel(root));
            else ANIMATIONS.put(id, bakeAnimations(root));
        } catch (RuntimeException e) {
            GeckoLibConstants.LOGGER.error("Could not load {}: {}", id, e.toString());
        }
    }

    // ---- animations ----

    public static BakedAnimations bakeAnimations(JsonObject root) {
        Map<String, Animation> out = new LinkedHashMap<>();
        JsonObject anims = root.has("animations") ? root.getAsJsonObject("animations") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : anims.entrySet()) {
            JsonObject a = e.getValue().getAsJsonObject();
            List<BoneAnimation> bones = new ArrayList<>();
            double length = a.has("animation_length") ? a.get("animation_length").getAsDouble() * 20d : -1;
            if (a.has("bones")) {
                for (Map.Entry<String, JsonElement> b : a.getAsJsonObject("bones").entrySet()) {
                    JsonObject bo = b.getValue().getAsJsonObject();
                    BoneAnimation ba = new BoneAnimation(b.getKey(),
                            stack(bo.get("rotation"), true), stack(bo.get("position"), false), stack(bo.get("scale"), false));
                    bones.add(ba);
                }
            }
            if (length < 0) {
                length = 0;
                for (BoneAnimation ba : bones)
                    length = Math.max(length, Math.max(ba.rotationKeyFrames().getLastKeyframeTime(),
                            Math.max(ba.positionKeyFrames().getLastKeyframeTime(), ba.scaleKeyFrames().getLastKeyframeTime())));
            }
            out.put(e.getKey(), new Animation(e.getKey(), length, Animation.LoopType.fromJson(a.get("loop")),
                    bones.toArray(BoneAnimation[]::new)));
        }
        return new BakedAnimations(out);
    }

    private static KeyframeStack<Keyframe<MathValue>> stack(JsonElement json, boolean rotation) {
        if (json == null) return new KeyframeStack<>();
        // time (ticks) -> [x, y, z] values at that time
        TreeMap<Double, MathValue[]> points = new TreeMap<>();
        if (json.isJsonObject() && !json.getAsJsonObject().has("vector")) {
            for (Map.Entry<String, JsonElement> p : json.getAsJsonObject().entrySet()) {
                double t = Double.parseDouble(p.getKey()) * 20d;
                JsonElement v = p.getValue();
                if (v.isJsonObject()) {
                    JsonObject o = v.getAsJsonObject();
                    // Only one value is kept per time: post, else pre, else vector. As a result,
                    // pre/post jumps collapse and easing or lerp_mode fields are dropped. GeckoLib
                    // reads keyframe easing and catmullrom lerp modes.
                    v = o.has("post") ? o.get("post") : o.has("pre") ? o.get("pre") : o.get("vector");
                }
                points.put(t, vector(v));
            }
        } else {
            points.put(0d, vector(json.isJsonObject() ? json.getAsJsonObject().get("vector") : json));
        }
        List<List<Keyframe<MathValue>>> axes = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (int axis = 0; axis < 3; axis++) {
            double last = 0;
            MathValue prev = null;
            for (Map.Entry<Double, MathValue[]> p : points.entrySet()) {
                MathValue v = p.getValue()[axis];
                axes.get(axis).add(new Keyframe<>(p.getKey() - last, prev == null ? v : prev, v));
                last = p.getKey();
                prev = v;
            }
        }
        return new KeyframeStack<>(axes.get(0), axes.get(1), axes.get(2));
    }

    private static MathValue[] vector(JsonElement v) {
        if (v == null) return new MathValue[]{new MathValue.Constant(0), new MathValue.Constant(0), new MathValue.Constant(0)};
        if (!v.isJsonArray()) {
            MathValue one = value(v);
            return new MathValue[]{one, one, one};
        }
        JsonArray a = v.getAsJsonArray();
        return new MathValue[]{value(a.get(0)), value(a.get(1)), value(a.get(2))};
    }

    private static MathValue value(JsonElement v) {
        if (v.getAsJsonPrimitive().isNumber()) return new MathValue.Constant(v.getAsDouble());
        try {
            return MathParser.parse(v.getAsString());
        } catch (RuntimeException e) {
            // One unreadable expression costs its own channel, not the whole file.
            GeckoLibConstants.LOGGER.warn("Molang '{}' not understood ({}); using 0", v.getAsString(), e.getMessage());
            return new MathValue.Constant(0);
        }
    }

    // ---- models ----

    public static BakedGeoModel bakeModel(JsonObject root) {
        JsonObject geo = root.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        JsonObject desc = geo.has("description") ? geo.getAsJsonObject("description") : new JsonObject();
        float texW = desc.has("texture_width") ? desc.get("texture_width").getAsFloat() : 64;
        float texH = desc.has("texture_height") ? desc.get("texture_height").getAsFloat() : 64;
        String key = materialKey();
        JsonObject matTable = geo.has(key) ? geo.getAsJsonObject(key) : root.has(key) ? root.getAsJsonObject(key) : null;
        List<?> materials = parseMaterials(matTable);
        Map<String, GeoBone> byName = new LinkedHashMap<>();
        List<GeoBone> top = new ArrayList<>();
        JsonArray bones = geo.has("bones") ? geo.getAsJsonArray("bones") : new JsonArray();
        // parents may come after children: create bones in passes
        List<JsonObject> pending = new ArrayList<>();
        for (JsonElement b : bones) pending.add(b.getAsJsonObject());
        while (!pending.isEmpty()) {
            int before = pending.size();
            for (var it = pending.iterator(); it.hasNext(); ) {
                JsonObject b = it.next();
                String parentName = b.has("parent") ? b.get("parent").getAsString() : null;
                GeoBone parent = parentName == null ? null : byName.get(parentName);
                if (parentName != null && parent == null && !pending.stream().noneMatch(o -> o.get("name").getAsString().equals(parentName)))
                    continue;
                GeoBone bone = bakeBone(b, parent, texW, texH, materials);
                byName.put(bone.getName(), bone);
                if (parent == null) top.add(bone);
                else parent.getChildBones().add(bone);
                it.remove();
            }
            if (pending.size() == before) break;
        }
        return new BakedGeoModel(Collections.unmodifiableList(top), materials);
    }

    private static float[] vec(JsonObject o, String key, float def) {
        if (!o.has(key)) return new float[]{def, def, def};
        JsonArray a = o.getAsJsonArray(key);
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    private static int materialIndex(JsonObject o, List<?> materials, int inherited) {
        if (!o.has("material")) return inherited;
        String name = o.get("material").getAsString();
        if (isDefaultMaterialName(name)) return -1;
        for (int i = 0; i < materials.size(); i++) if (name.equals(materialName(materials.get(i)))) return i;
        return -1;
    }

    // The material table type (GeoMaterial) lives in the mod's own sources, which the stand-in is
    // compiled without; it is reached by reflection.
    private static final String MATERIAL = "com.lanvetix.wanderers.lib.geckolib.cache.object.GeoMaterial";

    private static String materialKey() {
        try {
            return (String) Class.forName(MATERIAL).getField("KEY").get(null);
        } catch (ReflectiveOperationException e) {
            return "wanderers:materials";
        }
    }

    private static List<?> parseMaterials(JsonObject table) {
        try {
            return (List<?>) Class.forName(MATERIAL).getMethod("parseAll", JsonObject.class).invoke(null, table);
        } catch (ReflectiveOperationException e) {
            GeckoLibConstants.LOGGER.warn("Materials unavailable: {}", e.toString());
            return List.of();
        }
    }

    private static boolean isDefaultMaterialName(String name) {
        try {
            return (Boolean) Class.forName(MATERIAL).getMethod("isDefaultName", String.class).invoke(null, name);
        } catch (ReflectiveOperationException e) {
            return name == null || name.isBlank();
        }
    }

    private static String materialName(Object material) {
        try {
            return (String) material.getClass().getMethod("name").invoke(material);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static GeoBone bakeBone(JsonObject b, GeoBone parent, float texW, float texH, List<?> materials) {
        Boolean mirror = b.has("mirror") ? b.get("mirror").getAsBoolean() : null;
        Double inflate = b.has("inflate") ? b.get("inflate").getAsDouble() : null;
        // The last two arguments are always null here, so a bone's neverRender and reset fields in
        // the JSON have no effect. GeckoLib's model factory passes both from the file.
        GeoBone bone = new GeoBone(parent, b.get("name").getAsString(), mirror, inflate, null, null);
        float[] pivot = vec(b, "pivot", 0);
        float[] rot = vec(b, "rotation", 0);
        bone.setPivotX(-pivot[0]);
        bone.setPivotY(pivot[1]);
        bone.setPivotZ(pivot[2]);
        bone.updateRotation((float) Math.toRadians(-rot[0]), (float) Math.toRadians(-rot[1]), (float) Math.toRadians(rot[2]));
        bone.resetStateChanges();
        int boneMaterial = materialIndex(b, materials, -1);
        if (b.has("cubes")) for (JsonElement c : b.getAsJsonArray("cubes"))
            bone.getCubes().add(bakeCube(c.getAsJsonObject(), bone, texW, texH, materials, boneMaterial));
        bone.saveInitialSnapshot();
        return bone;
    }

    private static GeoCube bakeCube(JsonObject c, GeoBone bone, float texW, float texH, List<?> materials, int boneMaterial) {
        float[] origin = vec(c, "origin", 0), size = vec(c, "size", 0), pivot = vec(c, "pivot", 0), rot = vec(c, "rotation", 0);
        double inflate = c.has("inflate") ? c.get("inflate").getAsDouble() : bone.getInflate() == null ? 0 : bone.getInflate();
        boolean mirror = c.has("mirror") ? c.get("mirror").getAsBoolean() : Boolean.TRUE.equals(bone.getMirror());
        int cubeMaterial = materialIndex(c, materials, boneMaterial);
        float inf = (float) inflate / 16f;
        // Corners in model units / 16, x mirrored as the format expects.
        float x0 = -(origin[0] + size[0]) / 16f - inf, y0 = origin[1] / 16f - inf, z0 = origin[2] / 16f - inf;
        float x1 = -origin[0] / 16f + inf, y1 = (origin[1] + size[1]) / 16f + inf, z1 = (origin[2] + size[2]) / 16f + inf;
        Vector3f p000 = new Vector3f(x0, y0, z0), p100 = new Vector3f(x1, y0, z0), p010 = new Vector3f(x0, y1, z0),
                p110 = new Vector3f(x1, y1, z0), p001 = new Vector3f(x0, y0, z1), p101 = new Vector3f(x1, y0, z1),
                p011 = new Vector3f(x0, y1, z1), p111 = new Vector3f(x1, y1, z1);
        JsonElement uv = c.get("uv");
        List<GeoQuad> quads = new ArrayList<>();
        Object[][] faces = {
                {Direction.NORTH, new Vector3f[]{p100, p000, p010, p110}},
                {Direction.SOUTH, new Vector3f[]{p001, p101, p111, p011}},
                {Direction.WEST, new Vector3f[]{p000, p001, p011, p010}},
                {Direction.EAST, new Vector3f[]{p101, p100, p110, p111}},
                {Direction.UP, new Vector3f[]{p011, p111, p110, p010}},
                {Direction.DOWN, new Vector3f[]{p000, p100, p101, p001}}};
        for (Object[] f : faces) {
            Direction dir = (Direction) f[0];
            float[] box = faceUv(uv, dir, size, mirror);
            int material = cubeMaterial;
            if (uv != null && uv.isJsonObject()) {
                JsonObject fo = uv.getAsJsonObject().getAsJsonObject(dir.getName());
                if (fo == null) continue;
                material = materialIndex(fo, materials, cubeMaterial);
            }
            if (box == null) continue;
            Vector3f[] v = (Vector3f[]) f[1];
            float u0 = box[0] / texW, v0 = box[1] / texH, u1 = (box[0] + box[2]) / texW, v1 = (box[1] + box[3]) / texH;
            GeoVertex[] verts = {new GeoVertex(v[0], u0, v1), new GeoVertex(v[1], u1, v1),
                    new GeoVertex(v[2], u1, v0), new GeoVertex(v[3], u0, v0)};
            quads.add(new GeoQuad(verts, new Vector3f(dir.getStepX(), dir.getStepY(), dir.getStepZ()), dir, material));
        }
        return new GeoCube(quads.toArray(GeoQuad[]::new), new Vec3(-pivot[0], pivot[1], pivot[2]),
                new Vec3(Math.toRadians(-rot[0]), Math.toRadians(-rot[1]), Math.toRadians(rot[2])),
                new Vec3(size[0], size[1], size[2]), inflate, mirror);
    }

    /** u, v, width, height in texels for one face; box UV lays faces out around (u, v). */
    private static float[] faceUv(JsonElement uv, Direction dir, float[] size, boolean mirror) {
        // The mirror argument is never read, so mirrored cubes keep unflipped UVs. GeckoLib flips
        // mirrored faces' texture coordinates horizontally.
        if (uv == null) return new float[]{0, 0, 0, 0};
        if (uv.isJsonObject()) {
            JsonObject f = uv.getAsJsonObject().getAsJsonObject(dir.getName());
            if (f == null || !f.has("uv")) return null;
            JsonArray a = f.getAsJsonArray("uv");
            JsonArray s = f.has("uv_size") ? f.getAsJsonArray("uv_size") : null;
            return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), s == null ? 0 : s.get(0).getAsFloat(), s == null ? 0 : s.get(1).getAsFloat()};
        }
        JsonArray a = uv.getAsJsonArray();
        float u = a.get(0).getAsFloat(), v = a.get(1).getAsFloat();
        float w = (float) Math.floor(size[0]), h = (float) Math.floor(size[1]), d = (float) Math.floor(size[2]);
        return switch (dir) {
            case NORTH -> new float[]{u + d, v + d, w, h};
            case SOUTH -> new float[]{u + d + w + d, v + d, w, h};
            case WEST -> new float[]{u + d + w, v + d, d, h};
            case EAST -> new float[]{u, v + d, d, h};
            case UP -> new float[]{u + d, v, w, d};
            case DOWN -> new float[]{u + d + w, v + d, w, -d};
        };
    }
}
