package com.lanvetix.wanderers.client.fx.hq;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.client.fx.FxDraw;
import com.lanvetix.wanderers.client.fx.FxProfiler;
import com.lanvetix.wanderers.client.fx.FxRenderTypes;
import com.lanvetix.wanderers.client.fx.LateFx;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * The kit's high-resolution particles, loaded per kit from
 * hq/&lt;kit&gt;/kit/particles/&lt;name&gt;/ (data.json plus body and glow textures).
 *
 * {@link #play} starts a launch in world space; each piece follows its own tick-by-tick
 * path. Every piece is drawn twice: an additive glow pass and a translucent body pass.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class KitParticlesHq {

    /**
     * p, u and v hold three components each (x, y, z in kit-local space). rgba holds four
     * components. glow is null when the tick has no "brilho" entry, and then the glow pass skips
     * that tick.
     */
    private record Tick(float[] p, float[] u, float[] v, float[] rgba, float[] glow) {}
    /**
     * born is in game ticks, already converted from the seconds stored in data.json.
     */
    private record Piece(int cell, float born, List<Tick> ticks) {}
    private record Set(ResourceLocation body, ResourceLocation glow, int cols, int rows,
                       float fps, List<Piece> pieces) {}
    private record Live(Set set, Vec3 at, float yaw, double start) {}

    /**
     * A failed load is cached as Optional.empty, so a missing or broken set is not read again
     * until clearCache().
     */
    private static final Map<String, Optional<Set>> SETS = new HashMap<>();
    private static final List<Live> LIVE = new ArrayList<>();
    private static ClientLevel owner;

    private KitParticlesHq() {}

    public static void clearCache() { SETS.clear(); }

    /**
     * Plays the kit's particles in world space. Each call adds a new launch alongside
     * any that are still running.
     * @param kitId        kit (the `kit` asset id, hq/&lt;kit&gt;/)
     * @param name         the particles name
     * @param at           world position of the launch
     * @param yawDeg       horizontal facing, degrees
     */
    public static void play(String kitId, String name, Vec3 at, float yawDeg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Set set = SETS.computeIfAbsent(kitId + "/" + name, k -> load(kitId, name)).orElse(null);
        if (set == null) return;
        // Launches belong to one level. Playing in a new level drops every launch left over from
        // the old one.
        if (owner != mc.level) { LIVE.clear(); owner = mc.level; }
        // start is a fractional game tick, so a launch begins between ticks when the frame does.
        // The yaw is stored in radians.
        LIVE.add(new Live(set, at, yawDeg * Mth.DEG_TO_RAD,
                mc.level.getGameTime() + (double) mc.getTimer().getGameTimeDeltaPartialTick(false)));
    }

    private static Optional<Set> load(String kitId, String name) {
        String root = "hq/" + kitId + "/kit/particles/" + name + "/";
        ResourceLocation data = ResourceLocation.fromNamespaceAndPath("wanderers", root + "data.json");
        java.util.Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(data);
        if (res.isEmpty()) return Optional.empty();
        try (InputStreamReader in = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
            JsonObject j = JsonParser.parseReader(in).getAsJsonObject();
            // The grid is written "COLSxROWS" and defaults to one cell. Bad numbers fail at
            // parseInt below and end in the catch.
            String[] grid = j.has("celulas") ? j.get("celulas").getAsString().split("x") : new String[]{"1", "1"};
            // At the default of 20 fps, one entry in "ticks" lasts one game tick.
            float fps = j.has("fps") ? j.get("fps").getAsFloat() : 20f;
            List<Piece> pieces = new ArrayList<>();
            for (JsonElement pe : j.getAsJsonArray("penas")) {
                JsonObject o = pe.getAsJsonObject();
                List<Tick> ticks = new ArrayList<>();
                for (JsonElement te : o.getAsJsonArray("ticks")) {
                    JsonObject t = te.getAsJsonObject();
                    ticks.add(new Tick(arr(t, "p"), arr(t, "u"), arr(t, "v"), arr(t, "rgba"),
                            t.has("brilho") ? arr(t, "brilho") : null));
                }
                // Converts seconds to game ticks at 20 ticks per second. For example, nasce_s 0.25
                // gives born 5.
                pieces.add(new Piece(o.get("celula").getAsInt(), o.get("nasce_s").getAsFloat() * 20f, ticks));
            }
            return Optional.of(new Set(
                    ResourceLocation.fromNamespaceAndPath("wanderers", root + "body.png"),
                    ResourceLocation.fromNamespaceAndPath("wanderers", root + "glow.png"),
                    Integer.parseInt(grid[0].trim()), Integer.parseInt(grid[1].trim()),
                    fps, pieces));
        } catch (Exception e) {
            // Any read, parse or shape error, such as a missing "penas" or "ticks" array, skips
            // the whole set rather than part of it.
            Wanderers.LOGGER.warn("HQ Kit: particles {} could not be read ({})", name, e.toString());
            return Optional.empty();
        }
    }

    private static float[] arr(JsonObject o, String key) {
        com.google.gson.JsonArray a = o.getAsJsonArray(key);
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || LIVE.isEmpty()) return;
        // nothing is drawn during the shadow pass
        if (LateFx.skipShadow()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level != owner) { LIVE.clear(); return; }

        long t0 = FxProfiler.start();
        double now = mc.level.getGameTime() + (double) event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        Matrix4f m = pose.last().pose();

        // While LateFx is deferring, the quads go to its late buffer source; otherwise
        // to the main buffer source, flushed here.
        boolean late = LateFx.deferring();
        MultiBufferSource.BufferSource buffers = late ? LateFx.source(false)
                : mc.renderBuffers().bufferSource();
        // Pass 0 draws the additive glow for every launch, then pass 1 draws the translucent body,
        // so all bodies land after all glows.
        for (int pass = 0; pass < 2; pass++) {
            Iterator<Live> it = LIVE.iterator();
            while (it.hasNext()) {
                Live l = it.next();
                // Elapsed game ticks scaled to data ticks. With fps 40, 10 game ticks gives t =
                // 20.
                float t = (float) (now - l.start) * l.set.fps / 20f;
                boolean alive = false;
                VertexConsumer vc = buffers.getBuffer(pass == 0
                        ? FxRenderTypes.additive(l.set.glow)
                        : FxRenderTypes.translucent(l.set.body));
                for (Piece pc : l.set.pieces) {
                    float k = t - pc.born * l.set.fps / 20f; // shifted by each feather's stagger
                    // A piece not yet born keeps the launch alive, so a staggered piece still gets
                    // its turn.
                    if (k < 0) { alive = true; continue; }  // hasn't come out yet, but the launch IS alive
                    int i = (int) k;
                    // A piece past its last tick is done and does not keep the launch alive.
                    if (i >= pc.ticks.size()) continue;
                    alive = true;
                    Tick a = pc.ticks.get(i);
                    // On the last tick, b is a itself, so the piece holds its final pose for the
                    // fraction that is left.
                    Tick b = pc.ticks.get(Math.min(i + 1, pc.ticks.size() - 1));
                    float f = k - i;
                    quad(vc, m, cam, l, pc.cell, a, b, f, pass == 0);
                }
                // Removal waits for pass 1 so a launch that ends this frame is still drawn in both
                // passes.
                if (pass == 1 && !alive) it.remove();
            }
        }
        // When deferring, LateFx owns the flush of its source.
        if (!late) buffers.endBatch();
        FxProfiler.stop("kitParticles", t0);
    }

    private static float lerp(float[] a, float[] b, int i, float f) { return a[i] + (b[i] - a[i]) * f; }

    /** Kit-local space (front = +z at zero yaw) → world, rotated by the facing yaw. */
    private static Vec3 world(Live l, float x, float y, float z) {
        float s = Mth.sin(l.yaw), c = Mth.cos(l.yaw);
        // At yaw 0, front is +z and left is +x. At 90°, front is -x and left is +z.
        Vec3 front = new Vec3(-s, 0, c), left = new Vec3(c, 0, s);
        return new Vec3(left.x * x + front.x * z, y, left.z * x + front.z * z);
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 cam, Live l, int cell, Tick a, Tick b, float f, boolean glow) {
        // glow pass: the brightness channel; body pass: the rgba colour
        float[] ca = glow ? a.glow : a.rgba;
        float[] cb = glow ? b.glow : b.rgba;
        // A tick without brilho draws no glow. When only the next tick lacks it, a's glow is held.
        if (ca == null) return;
        if (cb == null) cb = ca;
        float r = lerp(ca, cb, 0, f), g = lerp(ca, cb, 1, f), bl = lerp(ca, cb, 2, f), al = lerp(ca, cb, 3, f);
        // Quads that are nearly transparent are skipped.
        if (al <= 0.005f) return;
        // the glow is drawn at a larger scale than the body
        final float GLOW_SCALE = 1.6f;
        float scale = glow ? GLOW_SCALE : 1f;
        Vec3 p = world(l, lerp(a.p, b.p, 0, f), lerp(a.p, b.p, 1, f), lerp(a.p, b.p, 2, f)).add(l.at).subtract(cam);
        // u and v are halved because the corners sit at p ± u ± v. The quad's full size is
        // therefore the stored vectors, times 1.6 for the glow.
        Vec3 u = world(l, lerp(a.u, b.u, 0, f), lerp(a.u, b.u, 1, f), lerp(a.u, b.u, 2, f)).scale(0.5 * scale);
        Vec3 v = world(l, lerp(a.v, b.v, 0, f), lerp(a.v, b.v, 1, f), lerp(a.v, b.v, 2, f)).scale(0.5 * scale);
        int cols = l.set.cols, rows = l.set.rows;
        // Cells are counted row-major from the top left. In a 4x2 grid, cell 5 gives u0 = 0.25 and
        // v0 = 0.5.
        float u0 = (float) (cell % cols) / cols, v0 = (float) (cell / cols) / rows;
        float u1 = u0 + 1f / cols, v1 = v0 + 1f / rows;
        Vec3[] q = {p.subtract(u).subtract(v), p.add(u).subtract(v), p.add(u).add(v), p.subtract(u).add(v)};
        // The -v corners take v1, so the cell's top row faces +v.
        float[][] uv = {{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
        // the glow pass goes out premultiplied for the additive blend; the body is
        // translucent: colour + alpha
        float[] rgb = glow ? new float[]{r * al, g * al, bl * al} : new float[]{r, g, bl};
        for (int i = 0; i < 4; i++) {
            if (glow) FxDraw.vertex(vc, m, (float) q[i].x, (float) q[i].y, (float) q[i].z, uv[i][0], uv[i][1], rgb, 1f);
            else FxDraw.vertexAlpha(vc, m, (float) q[i].x, (float) q[i].y, (float) q[i].z, uv[i][0], uv[i][1], rgb, al);
        }
    }
}
