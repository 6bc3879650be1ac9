package com.lanvetix.wanderers.client.render;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvetix.wanderers.Wanderers;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A companion's HQ wing mesh with its look and timing settings, loaded from
 * hq/&lt;id&gt;/wings.bin and wings.json. Results are cached per companion and cleared
 * on resource reload.
 */
@OnlyIn(net.neoforged.api.distmarker.Dist.CLIENT)
@net.neoforged.fml.common.EventBusSubscriber(modid = "wanderers", value = net.neoforged.api.distmarker.Dist.CLIENT,
        bus = net.neoforged.fml.common.EventBusSubscriber.Bus.MOD)
public final class WingsHq {

    public final BakedMesh mesh;
    public final int vertexCount, frameCount;
    public final float[] uv;
    public final int[] tris;

    /** Bone names from the metadata and the mesh's positional offset. */
    public final String anchorBone, pivotBone;
    public final float[] offset;
    public final float bud;

    /** Beat span within the clip (end capped at the clip's end) and the clip's end time. */
    public final float beatStart, beatEnd, clipEnd;
    /** Flight settings. */
    public final float flightScale, flightCloseSpeed;
    /** Playback rates per flight state. */
    public final float rateTakeoff, rateFly, rateGlide;

    /** Look settings: colours and strengths for tint, fresnel rim, edge and glow. */
    public final float[] tint, fresnel, edge, glow;
    public final float opacity, fresnelPower, fresnelScale, flightGlow, edgeStrength, glowStrength;
    // Optional extra clips; each is dropped if its vertex count differs from the base mesh.
    public BakedMesh ultMesh, ult3pMesh, flyMesh;
    /**
     * This default stays unless wings.json has a flight cycle.
     */
    public float flyBlend = 0.35f;
    public final float ultScale, ultOpenAt, ultFade, ultBeatRate;
    /** Ultimate dissolve settings; the per-vertex arrays stay null until the ult mesh loads. */
    public float[] dissolveCurve;   // [time, value] pairs
    public float[] dissolveEdge;    // dissolve edge colour
    public float dissolveWidth;     // width of the dissolve edge band
    public float dissolveNoise;     // blend of directional order and per-vertex hash noise
    public float[] dissolveOrder;   // per-vertex dissolve order
    /** Per-vertex directional term: 1 at the centre and bottom, 0 at the outer top. */
    public float[] dissolveDir;

    public final net.minecraft.resources.ResourceLocation texSolid, texEdge, texGlow;

    /**
     * A failed or missing load is cached as an empty Optional. The companion is therefore not
     * looked up again until a resource reload clears the cache.
     */
    private static final Map<String, Optional<WingsHq>> CACHE = new HashMap<>();

    /**
     * Returns null when either file is missing or reading fails.
     */
    public static WingsHq forCompanion(String companionId) {
        return CACHE.computeIfAbsent(companionId, WingsHq::load).orElse(null);
    }

    private static Optional<WingsHq> load(String id) {
        var rm = net.minecraft.client.Minecraft.getInstance().getResourceManager();
        ResourceLocation wbin = ResourceLocation.fromNamespaceAndPath("wanderers", "hq/" + id + "/wings.bin");
        ResourceLocation wmeta = ResourceLocation.fromNamespaceAndPath("wanderers", "hq/" + id + "/wings.json");
        var bin = rm.getResource(wbin);
        var meta = rm.getResource(wmeta);
        // Both wings.bin and wings.json are required, and either one missing yields no wings.
        if (bin.isEmpty() || meta.isEmpty()) return Optional.empty();
        try (java.io.InputStream in = bin.get().open();
             java.io.InputStream min = meta.get().open()) {
            byte[] bytes = in.readAllBytes();
            // The top-level JSON must be an object. Anything else throws, and the exception
            // handler below records no wings.
            JsonObject j = JsonParser.parseReader(new InputStreamReader(min, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            WingsHq w = new WingsHq(id, bytes, j);
            // Optional flight cycle mesh.
            var fl = j.has("flight") ? j.getAsJsonObject("flight") : null;
            if (fl != null && fl.has("cycle")) {
                w.flyMesh = bakedOrNull(rm, id, fl.get("cycle").getAsString());
                // A clip whose vertex count differs from the base mesh cannot be blended with it,
                // so it is dropped.
                if (w.flyMesh != null && w.flyMesh.vertexCount != w.vertexCount) w.flyMesh = null;
                // cycle_blend is read only when a cycle is given.
                w.flyBlend = num(fl, "cycle_blend", 0.35f);
            }
            // Optional ultimate clips and dissolve settings.
            var u = j.has("ultimate") ? j.getAsJsonObject("ultimate") : null;
            if (u != null && u.has("clip")) {
                w.ultMesh = bakedOrNull(rm, id, u.get("clip").getAsString());
                w.ult3pMesh = u.has("clip_3p") ? bakedOrNull(rm, id, u.get("clip_3p").getAsString()) : null;
                if (w.ultMesh != null && w.ultMesh.vertexCount != w.vertexCount) w.ultMesh = null;
                if (w.ult3pMesh != null && w.ult3pMesh.vertexCount != w.vertexCount) w.ult3pMesh = null;
                // Gson returns null for a missing key. A present value that is not an array throws
                // and fails the whole load.
                var dc = u.getAsJsonArray("dissolve");          // [[time, value], ...]
                if (dc != null) {
                    // Keys are expected in ascending time order, because dissolveAt scans them in
                    // sequence.
                    w.dissolveCurve = new float[dc.size() * 2];
                    for (int i = 0; i < dc.size(); i++) {
                        w.dissolveCurve[i * 2]     = dc.get(i).getAsJsonArray().get(0).getAsFloat();
                        w.dissolveCurve[i * 2 + 1] = dc.get(i).getAsJsonArray().get(1).getAsFloat();
                    }
                }
                w.dissolveEdge = vec(u, "dissolve_edge", new float[]{0.55f, 0.85f, 1.0f});
                w.dissolveWidth  = num(u, "dissolve_width", 0.08f);
                w.dissolveNoise  = num(u, "dissolve_noise", 0.5f);
                // If the ult clip was missing or dropped, dissolveOrder and dissolveDir stay null.
                if (w.ultMesh != null) w.computeDissolveOrder();
            }
            Wanderers.LOGGER.info(
                    "[Wanderers] HQ wings for {}: {} vertices, {} triangles, {} frames",
                    id, w.vertexCount, w.tris.length / 3, w.frameCount);
            return Optional.of(w);
        } catch (Exception e) {
            Wanderers.LOGGER.error(
                    "[Wanderers] HQ wings for {} could not be read: {}", id, e.toString());
            // The failure stays cached until the next reload.
            return Optional.empty();
        }
    }

    private static BakedMesh bakedOrNull(net.minecraft.server.packs.resources.ResourceManager rm,
                                         String id, String clipName) {
        var r = rm.getResource(ResourceLocation.fromNamespaceAndPath("wanderers", "hq/" + id + "/" + clipName + ".bin"));
        if (r.isEmpty()) return null;
        // Any read or parse failure of a clip gives null without logging, and the base wings still
        // load.
        try (java.io.InputStream in = r.get().open()) { return new BakedMesh(in.readAllBytes()); }
        catch (Exception e) { return null; }
    }

    /** Samples the dissolve curve at clip time t, interpolating linearly between keys. */
    public float dissolveAt(float t) {
        float[] c = dissolveCurve;
        // Keys are [t0, v0, t1, v1, ...]. With no curve the result is 0.
        if (c == null || c.length < 2) return 0f;
        // Times before the first key clamp to its value, and times after the last key clamp to the
        // last value.
        if (t <= c[0]) return c[1];
        for (int i = 2; i < c.length; i += 2) {
            if (t <= c[i]) {
                // With keys (0, 0) and (2, 1), t = 0.5 gives k = 0.25 and a result of 0.25.
                float k = (t - c[i - 2]) / Math.max(1e-4f, c[i] - c[i - 2]);
                return c[i - 1] + (c[i + 1] - c[i - 1]) * k;
            }
        }
        return c[c.length - 1];
    }

    /** Per-vertex dissolve order from the ult mesh posed at 1.4 s: a directional term from
     *  distance out (|x|) and height (y), blended with a per-vertex hash by dissolveNoise. */
    private void computeDissolveOrder() {
        float[] p = new float[vertexCount * 3];
        // The order is taken from the ult pose at 1.4 s. Changing this time reorders the whole
        // dissolve.
        ultMesh.pose(1.4f, p);
        // mx starts at 1e-4, so the division by it never hits zero.
        float mx = 1e-4f, ylo = Float.MAX_VALUE, yhi = -Float.MAX_VALUE;
        for (int v = 0; v < vertexCount; v++) {
            mx = Math.max(mx, Math.abs(p[v * 3]));
            ylo = Math.min(ylo, p[v * 3 + 1]);
            yhi = Math.max(yhi, p[v * 3 + 1]);
        }
        dissolveOrder = new float[vertexCount];
        dissolveDir = new float[vertexCount];
        for (int v = 0; v < vertexCount; v++) {
            float side = Math.abs(p[v * 3]) / mx;                          // 0 center … 1 tip
            float up = (p[v * 3 + 1] - ylo) / Math.max(1e-4f, yhi - ylo);   // 0 low … 1 high
            // side and up are both 0..1, so dir is 0..1. For example, side 0.5 and up 0.2 give
            // 0.65.
            float dir = 1f - 0.5f * (side + up);              // tip/high = 0
            // This is an integer mix of the vertex index. Int overflow wraps, so each vertex gets
            // the same noise on every load.
            int han = v * 0x9E3779B1; han ^= han >>> 15; han *= 0x85EBCA77; han ^= han >>> 13;
            // The low 16 bits map to 0..1.
            float noise = (han & 0xFFFF) / 65535f;
            // dissolveNoise 0 gives pure direction and 1 gives pure noise. At 0.5, dir 0.65 with
            // noise 0.2 gives 0.425.
            dissolveOrder[v] = dir * (1f - dissolveNoise) + noise * dissolveNoise;
            dissolveDir[v] = dir;
        }
    }

    /** Poses the base mesh at the given time. */
    public void pose(float seconds, float[] out) { mesh.pose(seconds, out); }


    /**
     * The mesh must be built first, because clipEnd caps beatEnd.
     */
    private WingsHq(String id, byte[] bytes, JsonObject j) {
        mesh = new BakedMesh(bytes);
        vertexCount = mesh.vertexCount; frameCount = mesh.frameCount;
        uv = mesh.uv; tris = mesh.tris;
        anchorBone = str(j, "anchor_bone", "wings");
        pivotBone = str(j, "pivot_bone", "wing_left");
        // vec does not check length. Readers index offset and the colour arrays directly.
        offset = vec(j, "offset", new float[]{0, 0, 0});
        clipEnd = mesh.clipEnd();
        bud = num(j, "bud", 0.62f);
        float[] beat = vec(j, "beat", new float[]{1.0f, 2.4f});
        // beat needs at least two entries. With beat [1.0, 2.4] and clipEnd 2.0, beatEnd becomes
        // 2.0.
        beatStart = beat[0]; beatEnd = Math.min(beat[1], clipEnd);

        // A missing section becomes an empty object, so every key in it falls back to its default.
        JsonObject f = j.has("flight") ? j.getAsJsonObject("flight") : new JsonObject();
        flightScale = num(f, "scale", 0.62f);
        flightCloseSpeed = num(f, "close_speed", 1.4f);
        rateTakeoff = num(f, "rate_takeoff", 1.5f);
        rateFly = num(f, "rate_fly", 1.0f);
        rateGlide = num(f, "rate_glide", 0.45f);
        flightGlow = num(f, "glow_strength", 0.25f);

        JsonObject l = j.has("look") ? j.getAsJsonObject("look") : new JsonObject();
        tint = vec(l, "tint", new float[]{0.82f, 0.88f, 1.0f});
        opacity = num(l, "opacity", 0.90f);
        fresnel = vec(l, "fresnel", new float[]{0.6029f, 0.6878f, 1.0f});
        fresnelPower = num(l, "fresnel_power", 3.0f);
        fresnelScale = num(l, "fresnel_scale", 7.0f);
        edge = vec(l, "edge", new float[]{0.85f, 0.92f, 1.0f});
        edgeStrength = num(l, "edge_strength", 0.70f);

        JsonObject u = j.has("ultimate") ? j.getAsJsonObject("ultimate") : new JsonObject();
        ultScale = num(u, "scale", 0.95f);
        ultOpenAt = num(u, "open_at", 38.0f);
        // glow and glowStrength are read from the ultimate section, while flightGlow comes from
        // flight.
        glow = vec(u, "glow", new float[]{0.85f, 0.92f, 1.0f});
        glowStrength = num(u, "glow_strength", 0.55f);
        ultFade = num(u, "fade", 0.55f);
        ultBeatRate = num(u, "beat_rate", 0.7f);

        // Textures share the per-companion wings path prefix.
        String t = "textures/entity/hq/" + id + "/wings";
        texSolid = ResourceLocation.fromNamespaceAndPath("wanderers", t + "_solid.png");
        texEdge = ResourceLocation.fromNamespaceAndPath("wanderers", t + "_edge.png");
        texGlow = ResourceLocation.fromNamespaceAndPath("wanderers", t + "_glow.png");
    }

    static String str(JsonObject o, String k, String d) { return o.has(k) ? o.get(k).getAsString() : d; }
    static float num(JsonObject o, String k, float d) { return o.has(k) ? o.get(k).getAsFloat() : d; }
    /**
     * A missing key returns the default array itself. Otherwise the length follows the JSON, and a
     * non-numeric element throws.
     */
    static float[] vec(JsonObject o, String k, float[] d) {
        if (!o.has(k)) return d;
        var arr = o.getAsJsonArray(k);
        float[] v = new float[arr.size()];
        for (int i = 0; i < v.length; i++) v[i] = arr.get(i).getAsFloat();
        return v;
    }

    @net.neoforged.bus.api.SubscribeEvent
    static void onRegisterReloadListeners(
            net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent event) {
        // After a reload the next forCompanion call reads the files again.
        event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener) m -> CACHE.clear());
    }
}
