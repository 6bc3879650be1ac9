package com.lanvetix.wanderers.client.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.Wanderers;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

// Client-side loader and drawer for keyframed VFX models (resources vfx/<name>.json). A model is a
// quad list grouped by bone; bones carry a rest offset/rotation, optional keyframed position/rotation/
// scale channels and an alpha envelope, and may be tagged camera-facing ("fc"), upright billboard
// ("bb"), additive ("add"), or as aim/hit sub-models that are drawn separately via drawTagged.
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class VfxModel {
    /**
     * A key holds one time and one x, y, z value. With step set, the value holds until the next
     * key instead of interpolating.
     */
    private record Key(float t, float x, float y, float z, boolean step) {}

    private static final class Bone {
        String name;
        int parent;
        float ox, oy, oz, rx, ry, rz; // rest local offset + rest rotation (degrees)
        boolean fc, bb, add;          // face the camera / upright, turned toward the camera / additive
        boolean aim, hit;             // event sub-model tags
        float[] alpha;                // flattened (t, value) stops (absent = always opaque)
        Key[] pos, rot, scl;          // animation channels (absent = rest value)
        int[] children = new int[0];
        int quadFrom, quadTo;         // this bone's quads within the global array
    }

    private static final Map<String, VfxModel> CACHE = new HashMap<>();

    public final float length;
    private final Bone[] bones;
    private final float[] q;               // 20 floats/quad: 4 verts x (x,y,z,u,v), model space, grouped by bone
    private final int[] roots;             // root-bone indices

    private VfxModel(float length, Bone[] bones, float[] q, int[] roots) {
        this.length = length;
        this.bones = bones;
        this.q = q;
        this.roots = roots;
    }

    // Cached load of a model resource; a missing or broken model caches as null.
    public static VfxModel get(String name) {
        // This checks containsKey rather than the value, so a failed load stays cached as null and
        // is not retried until the next resource reload.
        if (CACHE.containsKey(name)) return CACHE.get(name);
        VfxModel m = null;
        try {
            var res = Minecraft.getInstance().getResourceManager()
                    .getResource(ResourceLocation.fromNamespaceAndPath("wanderers", "vfx/" + name + ".json"));
            if (res.isPresent()) {
                try (var in = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
                    m = parse(JsonParser.parseReader(in).getAsJsonObject());
                }
            } else {
                Wanderers.LOGGER.warn("VFX model {} not found", name);
            }
        } catch (Exception e) {
            Wanderers.LOGGER.error("VFX model {} failed to load", name, e);
        }
        CACHE.put(name, m);
        return m;
    }

    // Drop parsed models whenever client resources reload.
    @SubscribeEvent
    static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> CACHE.clear());
    }

    // Channel key array ({t,x,y,z,step}) or null.
    private static Key[] keys(JsonObject k, String ch) {
        if (k == null || !k.has(ch)) return null;
        JsonArray a = k.getAsJsonArray(ch);
        Key[] out = new Key[a.size()];
        for (int i = 0; i < out.length; i++) {
            JsonArray r = a.get(i).getAsJsonArray();
            // step is an integer flag; any nonzero value means step.
            out[i] = new Key(r.get(0).getAsFloat(), r.get(1).getAsFloat(), r.get(2).getAsFloat(), r.get(3).getAsFloat(), r.get(4).getAsInt() != 0);
        }
        return out;
    }

    private static VfxModel parse(JsonObject o) {
        JsonArray jb = o.getAsJsonArray("bones");
        Bone[] bones = new Bone[jb.size()];
        List<List<Integer>> kids = new ArrayList<>();
        List<Integer> roots = new ArrayList<>();
        for (int i = 0; i < bones.length; i++) {
            JsonObject b = jb.get(i).getAsJsonObject();
            Bone bn = new Bone();
            bn.name = b.get("n").getAsString();
            bn.parent = b.get("p").getAsInt();
            JsonArray or = b.getAsJsonArray("o"), r = b.getAsJsonArray("r");
            bn.ox = or.get(0).getAsFloat(); bn.oy = or.get(1).getAsFloat(); bn.oz = or.get(2).getAsFloat();
            bn.rx = r.get(0).getAsFloat(); bn.ry = r.get(1).getAsFloat(); bn.rz = r.get(2).getAsFloat();
            JsonObject t = b.getAsJsonObject("t");
            // Tags count by presence only, and their values are ignored. "t" itself is required,
            // while "k" is optional.
            bn.fc = t.has("fc");
            bn.bb = t.has("bb");
            bn.add = t.has("add");
            bn.aim = t.has("aim");
            bn.hit = t.has("hit");
            if (t.has("a")) {
                JsonArray a = t.getAsJsonArray("a");
                bn.alpha = new float[a.size() * 2];
                for (int j = 0; j < a.size(); j++) {
                    bn.alpha[j * 2] = a.get(j).getAsJsonArray().get(0).getAsFloat();
                    bn.alpha[j * 2 + 1] = a.get(j).getAsJsonArray().get(1).getAsFloat();
                }
            }
            JsonObject k = b.has("k") ? b.getAsJsonObject("k") : null;
            bn.pos = keys(k, "pos"); bn.rot = keys(k, "rot"); bn.scl = keys(k, "scl");
            bones[i] = bn;
            kids.add(new ArrayList<>());
            // A parent must come earlier in the bones array. kids only has entries up to index i,
            // so a later parent index throws and the whole model caches as null.
            if (bn.parent >= 0) kids.get(bn.parent).add(i);
            else roots.add(i);
        }
        for (int i = 0; i < bones.length; i++)
            bones[i].children = kids.get(i).stream().mapToInt(Integer::intValue).toArray();
        JsonArray jq = o.getAsJsonArray("quads");
        List<float[]>[] perBone = new List[bones.length];
        for (int i = 0; i < bones.length; i++) perBone[i] = new ArrayList<>();
        for (JsonElement e : jq) {
            JsonArray a = e.getAsJsonArray();
            float[] f = new float[20];
            for (int i = 0; i < 20; i++) f[i] = a.get(i + 1).getAsFloat();
            // Element 0 of each quad row is its bone index. Rows may arrive in any bone order and
            // are regrouped below.
            perBone[a.get(0).getAsInt()].add(f);
        }
        float[] q = new float[jq.size() * 20];
        int n = 0;
        // Quads are copied bone by bone, so each bone owns a contiguous range [quadFrom, quadTo)
        // counted in quads. Example: if bone 0 has 2 quads and bone 1 has 3, bone 1 gets the range
        // 2..5, which is floats 40..99.
        for (int i = 0; i < bones.length; i++) {
            bones[i].quadFrom = n;
            for (float[] f : perBone[i]) System.arraycopy(f, 0, q, 20 * n++, 20);
            bones[i].quadTo = n;
        }
        return new VfxModel(o.get("length").getAsFloat(), bones, q, roots.stream().mapToInt(Integer::intValue).toArray());
    }

    // Linear/step interpolation over key times on one channel component (0=x,1=y,2=z); before the
    // first / after the last key the nearest key's value holds.
    private static float sample(Key[] k, float t, int c, float def) {
        if (k == null || k.length == 0) return def;
        if (t <= k[0].t) return comp(k[0], c);
        Key last = k[k.length - 1];
        if (t >= last.t) return comp(last, c);
        for (int i = 0; i < k.length - 1; i++) {
            Key a = k[i], b = k[i + 1];
            // A step key holds its own value until the next key. Example: keys (t=0, x=0) and
            // (t=10, x=4) give x=1 at t=2.5 when not stepped.
            if (t >= a.t && t < b.t)
                return a.step || b.t <= a.t ? comp(a, c) : comp(a, c) + (comp(b, c) - comp(a, c)) * ((t - a.t) / (b.t - a.t));
        }
        return comp(last, c);
    }

    private static float comp(Key k, int c) { return c == 0 ? k.x : c == 1 ? k.y : k.z; }

    // Opacity envelope at time t from flattened (t, value) stops; multiplies down the bone tree.
    private static float alpha(float[] a, float t) {
        if (a == null) return 1f;
        if (t <= a[0]) return a[1];
        for (int i = 0; i + 2 < a.length; i += 2)
            if (t < a[i + 2]) {
                float span = a[i + 2] - a[i];
                // Example: stops (0, 0) and (5, 1) give an opacity of 0.4 at t=2.
                return span <= 0 ? a[i + 3] : a[i + 1] + (a[i + 3] - a[i + 1]) * (t - a[i]) / span;
            }
        return a[a.length - 1];
    }

    // Per-frame inputs shared by one model draw call.
    public static final class Ctx {
        final Matrix4f view;
        final Vec3 cam;
        final Vector3f right, up, back; // camera basis for camera-facing bones
        final VertexConsumer blend;     // translucent blended parts
        final VertexConsumer add;       // additive parts
        final float fade;               // global opacity multiplier
        public Ctx(Matrix4f view, Camera camera, VertexConsumer blend, VertexConsumer add, float fade) {
            this.view = view;
            this.cam = camera.getPosition();
            Vector3f left = camera.getLeftVector();
            this.right = new Vector3f(-left.x, -left.y, -left.z);
            this.up = new Vector3f(camera.getUpVector());
            // right x up gives the axis pointing back toward the viewer, so a quad in a
            // camera-facing bone's xy plane faces the camera.
            this.back = new Vector3f(right).cross(up);
            this.blend = blend;
            this.add = add;
            this.fade = fade;
        }
    }

    // Draw at a fixed world point/yaw, scale in blocks; aim/hit sub-models are skipped.
    public void draw(Ctx c, Vec3 at, float yawDeg, float t, float scale) {
        Matrix4f root = rootAt(c, at, yawDeg, scale);
        for (int r : roots) {
            Bone b = bones[r];
            // Only root tags are checked. An aim- or hit-tagged bone that is not a root draws
            // along with its parent.
            if (!b.aim && !b.hit) drawBone(c, r, root, 1f, t); // tagged roots are drawn via drawTagged
        }
    }

    // Draw only the model's event sub-models: roots tagged aim or hit, under the given frame
    // (rootAt/frameAt).
    public void drawTagged(Ctx c, boolean aim, Matrix4f frame, float t) {
        for (int r : roots) {
            Bone b = bones[r];
            if (aim ? b.aim : b.hit) drawBone(c, r, frame, 1f, t);
        }
    }

    // Root-frame for a model pivoting at a fixed point, up-axis = model +y.
    public static Matrix4f rootAt(Ctx c, Vec3 at, float yawDeg, float scale) {
        return new Matrix4f()
                .translate((float) (at.x - c.cam.x), (float) (at.y - c.cam.y), (float) (at.z - c.cam.z))
                .rotateY((float) Math.toRadians(yawDeg))
                .scale(scale / 16f);
    }

    // Root-frame for a model stretched along the from-to line: the y axis spans the distance at
    // modelLength units, x/z keep a cross-section of scale/16 with z turned toward the camera.
    public static Matrix4f frameAt(Ctx c, Vec3 from, Vec3 to, float modelLength, float scale) {
        Vector3f d = new Vector3f((float) (to.x - from.x), (float) (to.y - from.y), (float) (to.z - from.z));
        float len = d.length();
        if (len < 1e-4f) d.set(0, -1, 0); else d.div(len);
        // The origin is at from, so geometry that should reach to must extend along model -y.
        Vector3f y = new Vector3f(d).negate(); // model +y points opposite to from→to
        Vector3f toCam = new Vector3f((float) (c.cam.x - from.x), (float) (c.cam.y - from.y), (float) (c.cam.z - from.z));
        // This removes the part of toCam along y, leaving z perpendicular to the line and turned
        // toward the camera.
        Vector3f z = new Vector3f(toCam).sub(new Vector3f(y).mul(toCam.dot(y)));
        // This is the fallback when the camera lies on the from-to line.
        if (z.lengthSquared() < 1e-6f) z.set(1, 0, 0);
        z.normalize();
        Vector3f x = new Vector3f(y).cross(z);
        // Example: from and to 8 blocks apart with modelLength 32 give sy = 0.25, so 32 model
        // units span 8 blocks. The 0.01 floor keeps a zero-length line from collapsing the y axis.
        float sy = Math.max(len, 0.01f) / modelLength;
        float sxz = scale / 16f;
        Matrix4f m = new Matrix4f();
        m.m00(x.x * sxz).m01(x.y * sxz).m02(x.z * sxz);
        m.m10(y.x * sy).m11(y.y * sy).m12(y.z * sy);
        m.m20(z.x * sxz).m21(z.y * sxz).m22(z.z * sxz);
        m.m30((float) (from.x - c.cam.x)).m31((float) (from.y - c.cam.y)).m32((float) (from.z - c.cam.z));
        return m;
    }

    /**
     * This scratch vector is reused for every vertex, so one model instance must not emit from two
     * threads at once.
     */
    private final Vector3f v = new Vector3f();

    private void drawBone(Ctx c, int index, Matrix4f parent, float parentAlpha, float t) {
        Bone b = bones[index];
        float a = parentAlpha * alpha(b.alpha, t);
        // Alpha multiplies down the tree, so returning here also skips every descendant.
        if (a <= 0.004f) return; // faded out with its whole subtree
        float sx = sample(b.scl, t, 0, 1f), sy = sample(b.scl, t, 1, 1f), sz = sample(b.scl, t, 2, 1f);
        // This returns only when all three axes are near zero; a single flat axis still draws.
        if (Math.abs(sx) < 1e-4f && Math.abs(sy) < 1e-4f && Math.abs(sz) < 1e-4f) return; // scaled out of existence
        float px = b.ox + sample(b.pos, t, 0, 0f), py = b.oy + sample(b.pos, t, 1, 0f), pz = b.oz + sample(b.pos, t, 2, 0f);
        Matrix4f w = new Matrix4f(parent).translate(px, py, pz);
        if (b.fc || b.bb) {
            // Billboards keep the accumulated position and scale but replace the inherited rotation:
            // "fc" uses the camera's screen axes, "bb" stays upright and turns about world-up toward
            // the camera. Only the animated rotation is applied on top; the rest rotation is ignored.
            Vector3f pivot = w.getTranslation(new Vector3f());
            Vector3f s = w.getScale(new Vector3f());
            Vector3f rx, ry, rz;
            if (b.fc) {
                rx = c.right; ry = c.up; rz = c.back;
            } else {
                // Positions are camera-relative, because rootAt and frameAt subtract the camera
                // position. The camera sits at the origin and -pivot points at it.
                Vector3f toCam = new Vector3f(-pivot.x, 0, -pivot.z); // horizontal direction to the camera (camera-relative space)
                // When the camera is straight above or below the pivot, the direction falls back
                // to +z.
                if (toCam.lengthSquared() < 1e-6f) toCam.set(0, 0, 1);
                rz = toCam.normalize();
                ry = new Vector3f(0, 1, 0);
                rx = new Vector3f(ry).cross(rz);
            }
            // In JOML, m00..m02 is column 0. The three columns are therefore the billboard axes
            // scaled by the accumulated per-axis scale, and the translation column keeps the
            // pivot.
            w = new Matrix4f();
            w.m00(rx.x * s.x).m01(rx.y * s.x).m02(rx.z * s.x);
            w.m10(ry.x * s.y).m11(ry.y * s.y).m12(ry.z * s.y);
            w.m20(rz.x * s.z).m21(rz.y * s.z).m22(rz.z * s.z);
            w.m30(pivot.x).m31(pivot.y).m32(pivot.z);
            float ax = sample(b.rot, t, 0, 0f), ay = sample(b.rot, t, 1, 0f), az = sample(b.rot, t, 2, 0f);
            w.rotateZ((float) Math.toRadians(az)).rotateY((float) Math.toRadians(ay)).rotateX((float) Math.toRadians(ax));
        } else {
            float ax = b.rx + sample(b.rot, t, 0, 0f), ay = b.ry + sample(b.rot, t, 1, 0f), az = b.rz + sample(b.rot, t, 2, 0f);
            // Angles are applied to the matrix in Z, Y, X order, so vertices turn about X first,
            // then Y, then Z. Zero angles are skipped only to save work; the result is the same.
            if (az != 0) w.rotateZ((float) Math.toRadians(az));
            if (ay != 0) w.rotateY((float) Math.toRadians(ay));
            if (ax != 0) w.rotateX((float) Math.toRadians(ax));
        }
        // Scale comes last, along the bone's rotated axes, and passes on to the children through
        // w.
        w.scale(sx, sy, sz);
        if (b.quadTo > b.quadFrom) {
            VertexConsumer vc = b.add ? c.add : c.blend;
            // A null consumer drops that blend group. The cap at 1 applies only to emitted
            // vertices; children still receive the uncapped a.
            if (vc != null) emit(c, vc, w, b, Math.min(1f, a * c.fade), b.add);
        }
        for (int k : b.children) drawBone(c, k, w, a, t);
    }

    private static final float[] WHITE = {1, 1, 1};

    private void emit(Ctx c, VertexConsumer vc, Matrix4f w, Bone b, float a, boolean additive) {
        for (int i = b.quadFrom; i < b.quadTo; i++) {
            int o = i * 20;
            for (int k = 0; k < 4; k++) {
                int p = o + k * 5;
                v.set(q[p], q[p + 1], q[p + 2]);
                w.transformPosition(v);
                if (additive)
                    FxDraw.vertex(vc, c.view, v.x, v.y, v.z, q[p + 3], q[p + 4], WHITE, a);
                else
                    FxDraw.vertexAlpha(vc, c.view, v.x, v.y, v.z, q[p + 3], q[p + 4], WHITE, a);
            }
        }
    }
}
