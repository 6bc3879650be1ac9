package com.lanvetix.wanderers.client.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.Wanderers;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.joml.Matrix4f;

/**
 * Columbina's interference veil: a baked mesh loaded from
 * {@code vfx/interf_veil.json} (vertex, UV and triangle arrays, per-element
 * keyframe tracks with one track per layer, and per-element start offsets).
 * Each keyframe row holds the time at [0], a 3x3 transform at [1..9], a
 * vertical offset at [10] and the alpha at [11].
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class VeilMesh {
    // one texture per layer: threads, haze, stars
    private static final ResourceLocation[] TEX = {
            ResourceLocation.fromNamespaceAndPath("wanderers", "textures/entity/columbina_fx/veil_threads.png"),
            ResourceLocation.fromNamespaceAndPath("wanderers", "textures/entity/columbina_fx/veil_haze.png"),
            ResourceLocation.fromNamespaceAndPath("wanderers", "textures/entity/columbina_fx/veil_stars.png")
    };
    // per-layer tint
    private static final float[][] TINT = { {0.78f, 0.84f, 1.0f}, {0.42f, 0.55f, 1.0f}, {0.62f, 0.78f, 1.0f} };
    // per-layer alpha gain
    private static final float[] GAIN = { 1.0f, 0.45f, 0.9f };
    // per-layer uv[0..1] -> texture tiling (u, v)
    private static final float[][] TILES = { {10f, 1.5f}, {3f, 1.0f}, {8f, 2.0f} };
    // per-layer V scroll speed
    private static final float[] V_SPEED = { 0.6f, 0f, 0f };
    public static final float SCALE = 1.0f;
    private static final float RIPPLE = 0.09f;   // strength of the radial wave ripple
    /**
     * Set per draw call before any vertex is emitted.
     */
    private float rippleT; // current time, read by vertex()

    /**
     * Loads at most once per resource reload. A missing or broken file leaves null until the next
     * reload.
     */
    public static VeilMesh get() {
        if (tried) return cached;
        // This is set before loading so a failed parse is not retried every frame.
        tried = true;
        try {
            var res = Minecraft.getInstance().getResourceManager()
                    .getResource(ResourceLocation.fromNamespaceAndPath("wanderers", "vfx/interf_veil.json"));
            // A missing resource returns null without logging.
            if (res.isPresent()) try (InputStreamReader in = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
                cached = new VeilMesh(JsonParser.parseReader(in).getAsJsonObject());
            }
        } catch (Exception e) {
            Wanderers.LOGGER.error("Interference veil failed to load", e);
        }
        return cached;
    }

    private static VeilMesh cached;
    private static boolean tried;

    private final float[] v, uv;
    private final int[] tri;
    private final Map<String, float[][][]> tracks = new HashMap<>();  // per element: [layer][keyframe][column]
    private final Map<String, Float> starts = new HashMap<>();

    private VeilMesh(JsonObject o) {
        // v holds xyz triples and uv holds uv pairs, both indexed by the vertex numbers in tri,
        // three per triangle.
        v = floats(o.getAsJsonArray("v"));
        uv = floats(o.getAsJsonArray("uv"));
        JsonArray t = o.getAsJsonArray("tri");
        tri = new int[t.size()];
        for (int i = 0; i < tri.length; i++) tri[i] = t.get(i).getAsInt();
        for (var e : o.getAsJsonObject("tracks").entrySet()) {
            JsonArray layers = e.getValue().getAsJsonArray();
            // L[layer][row][column], with the columns laid out as described in the class comment.
            float[][][] L = new float[layers.size()][][];
            for (int l = 0; l < L.length; l++) {
                JsonArray rows = layers.get(l).getAsJsonArray();
                L[l] = new float[rows.size()][];
                for (int r = 0; r < rows.size(); r++) L[l][r] = floats(rows.get(r).getAsJsonArray());
            }
            tracks.put(e.getKey(), L);
        }
        for (var e : o.getAsJsonObject("start").entrySet()) starts.put(e.getKey(), e.getValue().getAsFloat());
    }

    private static float[] floats(JsonArray a) {
        float[] f = new float[a.size()];
        for (int i = 0; i < f.length; i++) f[i] = a.get(i).getAsFloat();
        return f;
    }

    @SubscribeEvent
    static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // drop the cached mesh on resource reload so it is read again
        event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener) manager -> {
            cached = null;
            tried = false;
        });
    }

    /** Start offset: the baked one for "dendro" (0 if none), the strike time otherwise. */
    public float start(String element, float strikeSeconds) {
        Float s = starts.get(element);
        return element.equals("dendro") ? (s == null ? 0f : s) : strikeSeconds;
    }

    /** Draws the element's layers at {@code sec}; returns whether any layer is
     *  still within its track (true as well for negative {@code sec}). */
    public boolean draw(MultiBufferSource buffers, boolean late, Matrix4f view, Vec3 cam, Vec3 foot, String element, float sec, float yawDeg) {
        float[][][] layers = tracks.get(element);
        // Negative sec reports true so callers keep the effect alive before it begins. An unknown
        // element reports false.
        if (layers == null || sec < 0) return sec < 0;
        boolean any = false;
        rippleT = sec;
        float cy = (float) Math.cos(Math.toRadians(yawDeg)), sy = (float) Math.sin(Math.toRadians(yawDeg));
        float ox = (float) (foot.x - cam.x), oy = (float) (foot.y - cam.y), oz = (float) (foot.z - cam.z);
        // Layers beyond the texture table are ignored.
        for (int l = 0; l < layers.length && l < TEX.length; l++) {
            float[] m = sample(layers[l], sec);
            if (m == null) continue;
            // This is set before the alpha test, so a layer still within its track counts as alive
            // even when faded out.
            any = true;
            float a = m[11] * GAIN[l] * presence(sec);
            // Layers with alpha ≤ 0.004 are skipped.
            if (a <= 0.004f) continue;
            RenderType type = FxRenderTypes.additive(TEX[l]);
            VertexConsumer vc = buffers.getBuffer(type);
            float scroll = V_SPEED[l] * sec;
            float[] rgb = TINT[l];
            // A trailing partial triangle is skipped.
            for (int i = 0; i + 2 < tri.length; i += 3) {
                // k runs 0, 1, 2, 2, so the fourth vertex repeats the third.
                for (int k = 0; k < 4; k++) {                  // v3 == v2 -> triangle as degenerate quad
                    vertex(vc, view, tri[i + Math.min(k, 2)], m, ox, oy, oz, cy, sy, rgb, a, l, scroll);
                }
            }
            // flush this layer right away unless drawing late
            if (!late) ((MultiBufferSource.BufferSource) buffers).endBatch(type);
        }
        return any;
    }

    private void vertex(VertexConsumer vc, Matrix4f view, int idx, float[] m, float ox, float oy, float oz, float cy, float sy, float[] rgb, float a, int layer, float scroll) {
        float x = v[idx * 3], y = v[idx * 3 + 1], z = v[idx * 3 + 2];
        // radial wave ripple, stronger toward the free end (low v)
        float vv = uv[idx * 2 + 1], uu = uv[idx * 2];
        // 1 at v = 0 and 0 at v = 1. For example, at v = 0.5 it is 0.5^1.4 ≈ 0.38.
        float free = (float) Math.pow(Math.max(0f, 1f - vv), 1.4);
        // Two waves with 5 and 9 lobes around u, weighted 0.6 and 0.4, so |wave| ≤ 1.
        float wave = (float) (Math.sin((uu * Math.PI * 2) * 5.0 + rippleT * 5.5 + vv * 6.0) * 0.6
                + Math.sin((uu * Math.PI * 2) * 9.0 - rippleT * 3.7 + vv * 11.0) * 0.4);
        float rad = (float) Math.sqrt(x * x + y * y);
        if (rad > 1e-4f) {
            // Dividing by rad makes the radial shift absolute: at most RIPPLE (0.09) units. The
            // guard avoids dividing by zero on the axis.
            float push = 1f + RIPPLE * free * wave / rad;
            x *= push; y *= push;
        }
        // keyframe transform, with x mirrored
        float wx = -(-x * m[1] + y * m[4] + z * m[7]);
        float wy = -x * m[2] + y * m[5] + z * m[8];
        float wz = -x * m[3] + y * m[6] + z * m[9];

        // The offset m[10] is added before scaling, so it scales with the mesh.
        wx *= SCALE; wz *= SCALE; wy = (wy + m[10]) * SCALE;
        float rx = wx * cy + wz * sy, rz = -wx * sy + wz * cy;     // rotate by yaw

        float u0 = uv[idx * 2], v0 = uv[idx * 2 + 1];
        // fade out near the top and bottom edges of the mesh
        float h = Math.min(1f, Math.min(v0 / 0.12f, (1f - v0) / 0.22f));
        float aa = a * Math.max(0f, h);
        // V is flipped and then scrolled. For example, the threads layer at sec = 2 scrolls by
        // 1.2.
        FxDraw.vertex(vc, view, ox + rx, oy + wy, oz + rz, u0 * TILES[layer][0], (1f - v0) * TILES[layer][1] - scroll, rgb, aa);
    }

    /** Overall opacity over time: fade in, hold, fall to a faint trace. */
    private static float presence(float sec) {
        // Example: at sec = 0.29, u = 0.5, giving 0.30 + (0.07 - 0.30) * 0.5 = 0.185.
        float peak = 0.30f;
        float trace = 0.07f;
        if (sec < 0.06f) return peak * (sec / 0.06f);          // fade in
        if (sec < 0.18f) return peak;                          // hold
        if (sec < 0.40f) {                                     // fall to the trace
            float u = (sec - 0.18f) / 0.22f;
            return peak + (trace - peak) * u;
        }
        return trace;                                          // trace to the end
    }

    /** Linear interpolation of the keyframe rows at `sec`; null past the last row. */
    private static float[] sample(float[][] rows, float sec) {
        // Rows must be sorted by time. Returning null past the last row ends that layer.
        if (rows.length == 0 || sec > rows[rows.length - 1][0]) return null;
        // The first row itself is returned, not a copy.
        if (sec <= rows[0][0]) return rows[0];
        for (int i = 1; i < rows.length; i++) {
            if (sec <= rows[i][0]) {
                float[] p = rows[i - 1], q = rows[i];
                // The max keeps rows with equal times from dividing by zero.
                float u = (sec - p[0]) / Math.max(1e-4f, q[0] - p[0]);
                float[] o = new float[p.length];
                // Every column is interpolated linearly, including the time and matrix entries.
                for (int k = 0; k < o.length; k++) o[k] = p[k] + (q[k] - p[k]) * u;
                return o;
            }
        }
        return rows[rows.length - 1];
    }
}
