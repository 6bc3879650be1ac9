package com.lanvetix.wanderers.client.physics;

import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoCube;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoQuad;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoVertex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Keeps swinging bones out of the configured collider capsules.
 *
 * <p>Each colliding bone is sampled at a few points; when any of them sits inside a
 * capsule (plus margin), the bone's X and Z swing rotations are pushed out along the
 * gradient of the penetration depth.</p>
 */
@OnlyIn(Dist.CLIENT)
final class SwingCollision {

    /** Step used to estimate the depth gradient, in degrees. */
    private static final float PROBE_DEGREES = 2.0F;
    private static final float MAX_STEP_DEGREES = 12.0F;
    private static final int ITERATIONS = 4;

    private record Capsule(GeoBone bone, Vector3f a, Vector3f b, float radius) {}

    private final SwingPhysics.Driver driver;
    private final Map<String, GeoBone> bones = new HashMap<>();
    private final List<Capsule> capsules = new ArrayList<>();
    private final float margin;

    // Tallies: how many bones were pushed, and the deepest penetration seen.
    int pushed;
    float deepest;

    /**
     * @param all every bone; colliders are looked up in it by lowercased name
     */
    SwingCollision(SwingPhysics.Driver driver, CompanionRig.Swing cfg, Collection<GeoBone> all) {
        this.driver = driver;
        // The config margin is in model units, 16 per block, e.g. 0.1 becomes 0.00625.
        this.margin = cfg.margin() / 16F;
        for (GeoBone bone : all) {
            this.bones.put(bone.getName().toLowerCase(Locale.ROOT), bone);
        }
        for (CompanionRig.SwingCollider c : cfg.colliders()) {
            GeoBone bone = this.bones.get(c.bone());
            if (bone == null) {
                continue;
            }
            Matrix4f world = this.world(bone);
            // Capsule ends are placed once, using the swing rotations the driver holds at
            // construction, and stay fixed in world space afterwards. The radius goes from model
            // units to blocks, e.g. 2 becomes 0.125.
            this.capsules.add(new Capsule(bone, point(world, c.a()), point(world, c.b()), c.radius() / 16F));
        }
    }

    /** A capsule end from model units into the bone's world space, with X mirrored. */
    private static Vector3f point(Matrix4f world, float[] p) {
        // X is negated to match the negated position X in local(). For example, [2, 4, 0] becomes
        // (-0.125, 0.25, 0) before the transform.
        return world.transformPosition(new Vector3f(-p[0] / 16F, p[1] / 16F, p[2] / 16F));
    }

    /** Pushes {@code b}'s bone out of any capsule it has swung into, adjusting its X and Z
     *  rotations and damping velocity that points back into the contact. */
    void resolve(CompanionRig.SwingBone b, SwingPhysics.Bone st) {
        GeoBone bone = this.bones.get(b.name());
        if (bone == null || !b.collide()) return;

        // Sample points are computed once per bone and cached.
        Vector3f[] points = this.driver.collisionPoints.computeIfAbsent(b.name(), k -> samplePoints(bone));
        if (points.length == 0) return;

        // Ignore capsules on this bone or any of its ancestors.
        List<Capsule> against = new ArrayList<>(this.capsules.size());
        for (Capsule c : this.capsules) {
            if (!isAncestorOrSelf(c.bone(), bone)) against.add(c);
        }
        Matrix4f parent = bone.getParent() == null ? new Matrix4f() : this.world(bone.getParent());

        // Y stays as it is; only X and Z are searched.
        float y = (float) st.rot[1];
        float x = (float) st.rot[0];
        float z = (float) st.rot[2];
        float depth = depth(parent, bone, x, y, z, points, against);
        if (depth <= 0) return;
        this.pushed++;
        this.deepest = Math.max(this.deepest, depth);
        float startX = x;
        float startZ = z;

        // Walk down the gradient of depth over X and Z until clear.
        int i = 0;
        // Takes at most four steps, each costing five depth evaluations. Depth is recomputed after
        // each step, and the loop ends early once the bone is clear.
        for (; i < ITERATIONS && depth > 0; i++, depth = depth(parent, bone, x, y, z, points, against)) {
            float gx = (depth(parent, bone, x + PROBE_DEGREES, y, z, points, against)
                    - depth(parent, bone, x - PROBE_DEGREES, y, z, points, against)) / (2 * PROBE_DEGREES);
            float gz = (depth(parent, bone, x, y, z + PROBE_DEGREES, points, against)
                    - depth(parent, bone, x, y, z - PROBE_DEGREES, points, against)) / (2 * PROBE_DEGREES);
            float norm = gx * gx + gz * gz;
            if (norm < 1.0e-10F) break; // No usable gradient.

            // Aim slightly past the surface.
            float scale = (depth + 0.002F) / norm;
            x -= clamp(gx * scale);
            z -= clamp(gz * scale);
        }
        // Written back even when four steps did not clear the contact.
        st.rot[0] = x;
        st.rot[2] = z;

        // Only that axis's velocity is touched. For example, a velocity of -5 after a +3 push
        // becomes +1, while a velocity along the push is kept.
        settle(st, 0, x - startX);
        settle(st, 2, z - startZ);
    }

    /** Reverses and damps velocity on an axis when it points against the push. */
    private static void settle(SwingPhysics.Bone st, int axis, float pushedBy) {
        if (st.vel[axis] * pushedBy < 0) st.vel[axis] *= -0.2;
    }

    private static float clamp(float step) {
        return Math.max(-MAX_STEP_DEGREES, Math.min(MAX_STEP_DEGREES, step));
    }

    /** How deep the bone's worst sample point sits in the worst capsule, margin included;
     *  negative means clear. */
    private float depth(Matrix4f parent, GeoBone bone, float x, float y, float z,
                        Vector3f[] points, List<Capsule> against) {
        Matrix4f m = new Matrix4f(parent);
        local(m, bone, x, y, z);
        // Starts below any real depth. With no capsules to test, the result stays negative and
        // resolve returns without pushing.
        float worst = -Float.MAX_VALUE;
        Vector3f p = new Vector3f();
        for (Vector3f local : points) {
            m.transformPosition(local, p);
            for (Capsule c : against) {
                worst = Math.max(worst, c.radius() + this.margin - distanceToSegment(p, c.a(), c.b()));
            }
        }
        return worst;
    }

    private static float distanceToSegment(Vector3f p, Vector3f a, Vector3f b) {
        float abx = b.x - a.x, aby = b.y - a.y, abz = b.z - a.z;
        float len = abx * abx + aby * aby + abz * abz;
        // A segment with squared length under 1e-9 is treated as the point a, which makes the
        // capsule a sphere. Clamping t rounds the capsule's ends.
        float t = len < 1.0e-9F ? 0F : ((p.x - a.x) * abx + (p.y - a.y) * aby + (p.z - a.z) * abz) / len;
        t = Math.max(0F, Math.min(1F, t));
        float dx = p.x - (a.x + abx * t);
        float dy = p.y - (a.y + aby * t);
        float dz = p.z - (a.z + abz * t);
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static boolean isAncestorOrSelf(GeoBone candidate, GeoBone bone) {
        for (GeoBone b = bone; b != null; b = b.getParent()) {
            if (b == candidate) return true;
        }
        return false;
    }

    /** A bone's world transform, composed from its ancestors with their current swing
     *  rotations. */
    private Matrix4f world(GeoBone bone) {
        // Rebuilt from the root on every call. Bones without swing state use their rest pose.
        Matrix4f m = bone.getParent() == null ? new Matrix4f() : this.world(bone.getParent());
        SwingPhysics.Bone st = this.driver.bones.get(bone.getName().toLowerCase(Locale.ROOT));
        if (st == null) local(m, bone, 0F, 0F, 0F); // At rest.
        else local(m, bone, (float) st.rot[0], (float) st.rot[1], (float) st.rot[2]);
        return m;
    }

    /** One bone's transform: position, then rotation Z, Y, X and scale about the pivot,
     *  with the swing angles (degrees) added to the rest rotation. */
    private static void local(Matrix4f m, GeoBone bone, float x, float y, float z) {
        float px = bone.getPivotX() / 16F, py = bone.getPivotY() / 16F, pz = bone.getPivotZ() / 16F;
        m.translate(-bone.getPosX() / 16F, bone.getPosY() / 16F, bone.getPosZ() / 16F);
        m.translate(px, py, pz);
        m.rotateZ(bone.getRotZ() + (float) Math.toRadians(z));
        m.rotateY(bone.getRotY() + (float) Math.toRadians(y));
        m.rotateX(bone.getRotX() + (float) Math.toRadians(x));
        m.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        m.translate(-px, -py, -pz);
    }

    /**
     * The bone's vertex farthest from its pivot, with each cube's own rotation applied,
     * and the point halfway between the pivot and it. Empty when the bone has no
     * vertices.
     */
    private static Vector3f[] samplePoints(GeoBone bone) {
        Vector3f pivot = new Vector3f(bone.getPivotX() / 16F, bone.getPivotY() / 16F, bone.getPivotZ() / 16F);
        Vector3f tip = null;
        // Starting at -1 lets even a vertex at the pivot become the tip.
        float best = -1F;
        for (GeoCube cube : bone.getCubes()) {
            Matrix4f m = new Matrix4f();
            float cx = (float) cube.pivot().x / 16F, cy = (float) cube.pivot().y / 16F, cz = (float) cube.pivot().z / 16F;
            m.translate(cx, cy, cz);
            // Cube rotations are applied as stored, without the degree-to-radian conversion the
            // swing angles get.
            m.rotateZ((float) cube.rotation().z);
            m.rotateY((float) cube.rotation().y);
            m.rotateX((float) cube.rotation().x);
            m.translate(-cx, -cy, -cz);
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                for (GeoVertex vertex : quad.vertices()) {
                    Vector3f v = m.transformPosition(new Vector3f(vertex.position()));
                    float d = v.distanceSquared(pivot);
                    if (d > best) {
                        best = d;
                        tip = v;
                    }
                }
            }
        }
        if (tip == null) return new Vector3f[0];
        return new Vector3f[] { tip, new Vector3f(pivot).lerp(tip, 0.5F) };
    }
}
