package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvetix.wanderers.client.fx.FxProfiler;
import com.lanvetix.wanderers.client.fx.LateFx;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoRenderer;
import com.lanvetix.wanderers.lib.geckolib.renderer.layer.GeoRenderLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders a companion's high-quality headwear meshes on its anchor bone.
 *
 * <p>Each mesh vertex is classified as rigid, cloth (ribbon) or wing. Ribbon
 * vertices follow chains of row nodes and wing vertices hinge with one node per
 * side; the nodes are simulated per entity in world units and applied back to
 * the bind-pose mesh as model-space displacements.
 */
@OnlyIn(Dist.CLIENT)
public final class HeadwearHqLayer extends GeoRenderLayer<CompanionEntity> {

    /** Fixed simulation substep, in seconds. */
    private static final float STEP = 1.0f / 120.0f;
    /** Constraint iterations per substep. */
    private static final int ITERATIONS = 3;
    /** Outside GUIs, headwear farther than this many blocks from the camera is not drawn. */
    private static final float DRAW_DISTANCE = 48.0f;

    /**
     * The simulation graph of one headwear.
     *
     * <p>Node 0 is the root; then come {@code nodes} ribbon rows per side, each
     * row hanging from the previous one (the first from the root), and finally
     * one wing node per side hanging from the root. Each part's mesh vertices
     * are bound to these nodes in {@link #bindings}.
     */
    private static final class Rig {
        final int count;
        final float[] rest;     // model space: root, ribbon rows, wings
        final int[] parent;     // chain topology
        final float[] omega2;   // per-link stiffness (omega^2)
        final float[] drag;     // per-link drag
        final float[] length;   // rest length to parent
        final boolean[] wing;   // wing node

        Rig(int count) {
            this.count = count;
            this.rest = new float[count * 3];
            this.parent = new int[count];
            this.omega2 = new float[count];
            this.drag = new float[count];
            this.length = new float[count];
            this.wing = new boolean[count];
        }

        /** part mesh -> per-vertex bindings, baked once on the bind pose. */
        final Map<BakedMesh, Binding> bindings = new IdentityHashMap<>();
    }

    /**
     * Per-vertex binding: the two nodes a vertex follows (the same node twice for
     * a wing), the blend between them (for a wing, its root-to-tip factor), and
     * how strongly it follows the simulation.
     */
    private record Binding(int[] n0, int[] n1, float[] blend, float[] weight) {}

    /** Simulation state for one entity, in WORLD units. */
    private static final class Cloth {
        HeadwearHq owner;
        float[] pos;        // node world positions
        float[] vel;        // node world velocities
        float[] lastWorld;  // node rest positions in world space at the last frame
        float[] old, target, disp; // solver scratch plus model-space output deltas
        boolean started;
        double lastNow = Double.NaN;
    }

    /**
     * Both maps hold their keys weakly, so entries go once the headwear or entity is unreachable.
     * A Cloth's owner keeps its headwear's rig alive while the entity's entry lives.
     */
    private static final Map<HeadwearHq, Rig> RIGS = new WeakHashMap<>();
    private static final Map<CompanionEntity, Cloth> CLOTHS = new WeakHashMap<>();

    /** Per mesh: bind-pose positions, deformed positions and normals. */
    private final Map<BakedMesh, float[][]> buffers = new IdentityHashMap<>();

    /** Scratch vector for point transforms. */
    private final Vector3f tmp = new Vector3f();

    public HeadwearHqLayer(GeoRenderer<CompanionEntity> renderer) {
        super(renderer);
    }

    @Override
    public void renderForBone(PoseStack poseStack, CompanionEntity instance, GeoBone bone,
                              RenderType renderType, MultiBufferSource bufferSource,
                              VertexConsumer buffer, float partialTick, int packedLight,
                              int packedOverlay) {
        long fxT0 = FxProfiler.start();

        // Only the path of the profile id selects the headwear, and the namespace is ignored.
        String profile = ResourceLocation.parse(instance.getProfileId()).getPath();
        HeadwearHq hw = HeadwearHq.forCompanion(profile);
        if (hw == null || !bone.getName().equals(hw.anchorBone)) return;

        // Outside GUIs, skip headwear whose pose lies too far from the camera.
        if (!LateFx.inGui()) {
            // The pose translation is relative to the camera, since the simulation adds the camera
            // position to get world points, so its length is the distance from the camera.
            // Comparing squared values avoids a square root: 48 * 48 = 2304.
            Vector3f world = poseStack.last().pose().getTranslation(new Vector3f());
            if (world.lengthSquared() > DRAW_DISTANCE * DRAW_DISTANCE) return;
        }

        poseStack.pushPose();

        // Move to the pivot bone, then apply the tuned offset, tilt and scale.
        GeoBone pivot = find(bone, hw.pivotBone);
        if (pivot != null) {
            // Bone pivots are in pixels, and 16 pixels make one block.
            poseStack.translate(pivot.getPivotX() / 16.0f, pivot.getPivotY() / 16.0f,
                    pivot.getPivotZ() / 16.0f);
        }
        poseStack.translate(hw.offset[0], hw.offset[1], hw.offset[2]);
        if (hw.tiltDeg != 0) poseStack.mulPose(Axis.XP.rotationDegrees(hw.tiltDeg));
        poseStack.scale(hw.scale, hw.scale, hw.scale);

        PoseStack.Pose pose = poseStack.last();

        // One rig per headwear; the per-entity state is reset when the headwear changes.
        Rig rig = RIGS.computeIfAbsent(hw, h -> buildRig(h));
        Cloth cloth = CLOTHS.computeIfAbsent(instance, e -> new Cloth());
        // The state arrays are sized to the rig's node count, so they are rebuilt when this entity
        // wears different headwear. The restart then re-seeds positions from rest on the next
        // simulate.
        if (cloth.owner != hw || cloth.pos == null) {
            cloth.owner = hw;
            cloth.pos = new float[rig.count * 3];
            cloth.vel = new float[rig.count * 3];
            cloth.lastWorld = new float[rig.count * 3];
            cloth.old = new float[rig.count * 3];
            cloth.target = new float[rig.count * 3];
            cloth.disp = new float[rig.count * 3];
            cloth.started = false;
        }

        // The shadow pass does not advance the simulation; it reuses the last displacements.
        boolean shadow = IrisCompat.isRenderingShadowPass();
        // The shadow pass skips the step and draws with the model-space displacements from the
        // last simulate, so the shadow has the same shape.
        if (!shadow) {
            simulate(hw, rig, cloth, instance, pose.pose(), partialTick);
        }

        for (HeadwearHq.Part part : hw.parts) {
            BakedMesh m = part.mesh();
            // b[0] holds the bind pose, filled once. b[1] and b[2] are rewritten every draw with
            // deformed positions and normals. Meshes are keyed by identity.
            float[][] buf = buffers.computeIfAbsent(m,
                    k -> { float[][] b = new float[3][k.vertexCount * 3]; k.pose(0, b[0]); return b; });
            // A mesh with no binding is passed as null, and deform then keeps every vertex at its
            // bind position.
            deform(hw, rig, rig.bindings.get(m), cloth.disp, buf[0], buf[1], m.vertexCount);
            m.normals(buf[1], buf[2]);
            VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(part.texture()));
            draw(m, buf[1], buf[2], pose, vc, packedLight, packedOverlay);
        }

        poseStack.popPose();
        FxProfiler.stop("hqHeadwear", fxT0);
    }

    // ---- rig: chains and vertex mapping, derived from the bind-pose mesh ----

    private static Rig buildRig(HeadwearHq hw) {
        // Rest geometry: the model-space bind pose.
        List<float[]> rests = new ArrayList<>();
        for (HeadwearHq.Part part : hw.parts) {
            float[] r = new float[part.mesh().vertexCount * 3];
            part.mesh().pose(0, r);
            rests.add(r);
        }

        // Label every vertex as rigid, cloth or wing by its connected component.
        List<byte[]> roles = classify(hw, rests);

        int n = hw.nodes;
        // Root, n ribbon rows per side, one wing node per side.
        Rig rig = new Rig(1 + 2 * n + 2);
        int wingBase = 1 + 2 * n;
        rig.parent[0] = -1;

        // Deepest cloth vertex per side (depth = -y), among those below ribbonStart.
        float[] depthOf = new float[rig.count];
        float[] maxDepth = new float[2];
        for (int pi = 0; pi < rests.size(); pi++) {
            float[] r = rests.get(pi);
            byte[] role = roles.get(pi);
            for (int i = 0; i < r.length; i += 3) {
                // Depth is -y, so deeper means lower. Side 0 is x >= 0 and side 1 is x < 0, and
                // this split is used the same way for rows and bindings.
                if (role[i / 3] != CLOTH || -r[i + 1] <= hw.ribbonStart) continue;
                int s = r[i] >= 0 ? 0 : 1;
                maxDepth[s] = Math.max(maxDepth[s], -r[i + 1]);
            }
        }

        // Rows partition each side of the ribbon by depth. A row's rest position
        // is the mean of the cloth vertices near its depth; a row with no
        // vertices in range sits below its parent at its depth.
        for (int s = 0; s < 2; s++) {
            // The 0.001 floor keeps the span positive when a side has no cloth below ribbonStart
            // (maxDepth stays 0). Example: n = 4, ribbonStart = 0.1 and deepest = 0.5 give a span
            // of 0.4. Rows then sit at depths 0.2, 0.3, 0.4 and 0.5, each gathering vertices
            // within a band of 0.05.
            float span = Math.max(0.001f, maxDepth[s] - hw.ribbonStart);
            float band = span / n * 0.5f;
            int prevNode = 0;
            for (int j = 1; j <= n; j++) {
                int node = 1 + s * n + (j - 1);
                float depth = hw.ribbonStart + span * j / n;
                depthOf[node] = depth;

                double sx = 0, sy = 0, sz = 0;
                int c = 0;
                for (int pi = 0; pi < rests.size(); pi++) {
                    float[] r = rests.get(pi);
                    byte[] role = roles.get(pi);
                    for (int i = 0; i < r.length; i += 3) {
                        if (role[i / 3] != CLOTH) continue;
                        if ((r[i] >= 0 ? 0 : 1) != s) continue;
                        if (Math.abs(-r[i + 1] - depth) > band) continue;
                        sx += r[i]; sy += r[i + 1]; sz += r[i + 2]; c++;
                    }
                }
                if (c > 0) {
                    rig.rest[node * 3] = (float) (sx / c);
                    rig.rest[node * 3 + 1] = (float) (sy / c);
                    rig.rest[node * 3 + 2] = (float) (sz / c);
                } else {
                    // For the first row, prevNode is the root, so the fallback row sits straight
                    // below the origin.
                    rig.rest[node * 3] = rig.rest[prevNode * 3];
                    rig.rest[node * 3 + 1] = -depth;
                    rig.rest[node * 3 + 2] = rig.rest[prevNode * 3 + 2];
                }
                rig.parent[node] = prevNode;
                float k = j / (float) n;
                float omega = Mth.lerp(k, hw.omegaRoot, hw.omegaTip);
                rig.omega2[node] = omega * omega;
                rig.drag[node] = hw.drag;
                prevNode = node;
            }

            // One wing node per side, at the mean of the wing's outer vertices,
            // or at the configured wing end if there are none.
            int wing = wingBase + s;
            double sx = 0, sy = 0, sz = 0;
            int c = 0;
            float sign = s == 0 ? 1 : -1;
            byte wingRole = s == 0 ? WING_POS : WING_NEG;
            for (int pi = 0; pi < rests.size(); pi++) {
                float[] r = rests.get(pi);
                byte[] role = roles.get(pi);
                for (int i = 0; i < r.length; i += 3) {
                    if (role[i / 3] != wingRole) continue;
                    // Only vertices beyond 60% of the wing span from wingStartX count as the
                    // wing's outer part.
                    if (sign * r[i] > hw.wingStartX + (hw.wingSpan * 0.6f)) {
                        sx += r[i]; sy += r[i + 1]; sz += r[i + 2]; c++;
                    }
                }
            }
            rig.rest[wing * 3] = c > 0 ? (float) (sx / c) : sign * (hw.wingStartX + hw.wingSpan);
            rig.rest[wing * 3 + 1] = c > 0 ? (float) (sy / c) : 0.05f;
            rig.rest[wing * 3 + 2] = c > 0 ? (float) (sz / c) : 0f;
            rig.parent[wing] = 0;
            rig.wing[wing] = true;
            rig.omega2[wing] = hw.wingOmega * hw.wingOmega;
            rig.drag[wing] = hw.wingDrag;
        }

        for (int node = 1; node < rig.count; node++) {
            int p = rig.parent[node];
            float dx = rig.rest[node * 3] - rig.rest[p * 3];
            float dy = rig.rest[node * 3 + 1] - rig.rest[p * 3 + 1];
            float dz = rig.rest[node * 3 + 2] - rig.rest[p * 3 + 2];
            rig.length[node] = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        }

        // Per-vertex bindings, all on the bind-pose rest positions.
        for (int pi = 0; pi < hw.parts.size(); pi++) {
            BakedMesh m = hw.parts.get(pi).mesh();
            float[] r = rests.get(pi);
            int vc = m.vertexCount;
            int[] n0 = new int[vc];
            int[] n1 = new int[vc];
            float[] blend = new float[vc];
            float[] weight = new float[vc];
            byte[] role = roles.get(pi);

            for (int v = 0; v < vc; v++) {
                float x = r[3 * v], y = r[3 * v + 1];
                float depth = -y;
                int s = x >= 0 ? 0 : 1;
                if (role[v] == 0) {
                    // Rigid: never moves.
                    weight[v] = 0f;
                    continue;
                }
                if (role[v] == 1) {
                    // Cloth: bracket between the two row nodes around its depth,
                    // fading in below the core.
                    int a = 0;
                    float da = 0;
                    // A vertex shallower than the first row keeps a = root with da = 0 and blends
                    // from the root to the first row.
                    int b = 1 + s * n; // first row on this side
                    for (int j = 1; j <= n; j++) {
                        int node = 1 + s * n + (j - 1);
                        if (depthOf[node] >= depth) { b = node; break; }
                        a = node;
                        da = depthOf[node];
                        b = node;
                    }
                    // The loop ran out without a deeper row, so a == b is the last row. The vertex
                    // then uses the last link and its blend clamps to 1.
                    if (a == b) { // deeper than the last row: use the last link
                        a = rig.parent[b];
                        da = depthOf[a];
                    }
                    float db = depthOf[b];
                    n0[v] = a;
                    n1[v] = b;
                    // If the two depths coincide there is nothing to interpolate, so the vertex
                    // follows b fully.
                    blend[v] = db > da ? Mth.clamp((depth - da) / (db - da), 0, 1) : 1f;
                    // Smoothstep weight: 0 at depth coreY/2, rising to 1 at ribbonFade deeper. For
                    // example, k = 0.5 gives 0.5, and k = 0.25 gives about 0.16.
                    float k = Mth.clamp((depth - hw.coreY * 0.5f) / hw.ribbonFade, 0, 1);
                    weight[v] = k * k * (3 - 2 * k); // smoothstep
                } else {
                    // Wing: hinged by its side's wing node, fading in past wingFixedX.
                    int wing = wingBase + (role[v] == WING_POS ? 0 : 1);
                    n0[v] = wing;
                    n1[v] = wing;
                    // Same smoothstep, measured outward in |x| from wingFixedX over coreFade.
                    float k = Mth.clamp((Math.abs(x) - hw.wingFixedX) / hw.coreFade, 0, 1);
                    weight[v] = k * k * (3 - 2 * k);
                    // Radial distance picks between root and tip flex.
                    blend[v] = Mth.clamp(Mth.sqrt(x * x + y * y) / hw.wingReach, 0, 1);
                }
            }
            rig.bindings.put(m, new Binding(n0, n1, blend, weight));
        }
        return rig;
    }

    private static final byte RIGID = 0, CLOTH = 1, WING_POS = 2, WING_NEG = 3;

    /**
     * Labels every vertex by its connected component, built from the faces and
     * from vertices sharing a position. A component that stays within half of
     * {@code coreX} is rigid; one whose mean X lies beyond 0.4 of {@code coreX}
     * is a wing on that side; everything else is cloth.
     */
    private static List<byte[]> classify(HeadwearHq hw, List<float[]> rests) {
        // One global vertex list, then union-find on faces.
        int total = 0;
        int[] offset = new int[rests.size()];
        for (int i = 0; i < rests.size(); i++) { offset[i] = total; total += rests.get(i).length / 3; }
        int[] up = new int[total];
        for (int i = 0; i < total; i++) up[i] = i;
        for (int pi = 0; pi < rests.size(); pi++) {
            int[] tr = hw.parts.get(pi).mesh().tris;
            for (int i = 0; i < tr.length; i += 3) {
                union(up, offset[pi] + tr[i], offset[pi] + tr[i + 1]);
                union(up, offset[pi] + tr[i], offset[pi] + tr[i + 2]);
            }
        }
        // Merge coincident vertices by quantised position.
        Map<Long, Integer> at = new HashMap<>();
        for (int pi = 0; pi < rests.size(); pi++) {
            float[] r = rests.get(pi);
            for (int v = 0; v < r.length / 3; v++) {
                // Packs the three coordinates, quantised to steps of 1/20000, into one long as
                // 21-bit fields at bits 42, 21 and 0. For example, x = 0.5 becomes 10000. The keys
                // stay distinct only while each coordinate lies within about ±52 units (2^20 /
                // 20000). Outside that range, masked negatives and large values fold onto each
                // other.
                long key = ((Math.round(r[v * 3] * 20000.0) & 0x1FFFFFL) << 42)
                         | ((Math.round(r[v * 3 + 1] * 20000.0) & 0x1FFFFFL) << 21)
                         | (Math.round(r[v * 3 + 2] * 20000.0) & 0x1FFFFFL);
                // The first vertex seen at a position becomes the representative, and every later
                // vertex at that position is unioned with it. This joins parts that touch without
                // sharing faces.
                Integer other = at.putIfAbsent(key, offset[pi] + v);
                if (other != null) union(up, other, offset[pi] + v);
            }
        }
        // Per component: largest |x|, lowest y, sum of x, vertex count.
        Map<Integer, float[]> stats = new HashMap<>();
        for (int pi = 0; pi < rests.size(); pi++) {
            float[] r = rests.get(pi);
            for (int v = 0; v < r.length / 3; v++) {
                float[] st = stats.computeIfAbsent(find(up, offset[pi] + v),
                        k -> new float[]{0, Float.MAX_VALUE, 0, 0});
                st[0] = Math.max(st[0], Math.abs(r[v * 3]));
                st[1] = Math.min(st[1], r[v * 3 + 1]);
                st[2] += r[v * 3];
                st[3]++;
            }
        }
        List<byte[]> roles = new ArrayList<>();
        for (int pi = 0; pi < rests.size(); pi++) {
            float[] r = rests.get(pi);
            byte[] role = new byte[r.length / 3];
            for (int v = 0; v < role.length; v++) {
                float[] st = stats.get(find(up, offset[pi] + v));
                // Every vertex adds one to its component's count, so the count here is at least 1.
                float meanX = st[2] / st[3];
                // Order matters: a component narrow enough to be rigid stays rigid even if its
                // mean X is off-centre. Only wider components are then split into wing or cloth by
                // mean X.
                if (st[0] <= hw.coreX * 0.5f) role[v] = RIGID;
                else if (Math.abs(meanX) > hw.coreX * 0.4f) role[v] = meanX >= 0 ? WING_POS : WING_NEG;
                else role[v] = CLOTH;
            }
            roles.add(role);
        }
        return roles;
    }

    private static int find(int[] up, int a) {
        // Path halving: each visited entry is pointed at its grandparent, which keeps later
        // lookups short.
        while (up[a] != a) { up[a] = up[up[a]]; a = up[a]; }
        return a;
    }

    /**
     * Joins by pointing the root of a at the root of b. There is no rank, so the path halving in
     * find is what keeps the trees shallow.
     */
    private static void union(int[] up, int a, int b) { up[find(up, a)] = find(up, b); }

    // ---- per-frame simulation ----

    /**
     * Advances the node simulation to this frame in world units, then stores
     * each node's displacement from its rest position in model units.
     */
    private void simulate(HeadwearHq hw, Rig rig, Cloth cloth, CompanionEntity entity,
                          Matrix4f model, float partialTick) {
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        int count = rig.count;
        float[] world = new float[count * 3];
        for (int i = 0; i < count; i++) {
            model.transformPosition(rig.rest[i * 3], rig.rest[i * 3 + 1], rig.rest[i * 3 + 2], tmp);
            // Adding the camera position turns camera-relative points into world coordinates. The
            // simulation runs in world space, so camera motion alone adds no motion to the nodes.
            world[i * 3] = (float) (tmp.x + cam.x);
            world[i * 3 + 1] = (float) (tmp.y + cam.y);
            world[i * 3 + 2] = (float) (tmp.z + cam.z);
        }

        Vec3 at = entity.getPosition(partialTick);
        // Skip when the root is not near the entity.
        if (Math.abs(world[0] - at.x) > 4.0 || Math.abs(world[1] - at.y) > 6.0
                || Math.abs(world[2] - at.z) > 4.0) return;

        // Game ticks run at 20 per second, so this is seconds with the partial tick included. For
        // example, tick 100 at partial 0.5 gives 5.025 s.
        double now = (entity.level().getGameTime() + partialTick) / 20.0;
        // The first frame only seeds the state at rest and does not step.
        if (!cloth.started) {
            System.arraycopy(world, 0, cloth.pos, 0, world.length);
            System.arraycopy(world, 0, cloth.lastWorld, 0, world.length);
            Arrays.fill(cloth.vel, 0f);
            Arrays.fill(cloth.disp, 0f);
            cloth.started = true;
            cloth.lastNow = now;
            return;
        }

        float dt = (float) (now - cloth.lastNow);
        // A time that did not advance, such as a repeated render or a stopped game clock, leaves
        // state and displacements as they were.
        if (dt <= 0f) return;
        cloth.lastNow = now;

        float[] p = cloth.pos;
        float[] vel = cloth.vel;
        float jump = Math.abs(p[0] - world[0]) + Math.abs(p[1] - world[1]) + Math.abs(p[2] - world[2]);
        // After a long pause or a teleport, snap back to rest.
        if (dt > 0.25f || jump > 3f) {
            System.arraycopy(world, 0, p, 0, world.length);
            System.arraycopy(world, 0, cloth.lastWorld, 0, world.length);
            Arrays.fill(vel, 0f);
            Arrays.fill(cloth.disp, 0f);
            return;
        }

        // Link lengths of the current pose, in world units.
        float[] linkLen = new float[count];
        for (int i = 1; i < count; i++) {
            int o = i * 3, po = rig.parent[i] * 3;
            float dx = world[o] - world[po];
            float dy = world[o + 1] - world[po + 1];
            float dz = world[o + 2] - world[po + 2];
            linkLen[i] = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        }
        float cosMax = Mth.cos((float) Math.toRadians(hw.maxAngle));
        float sinMax = Mth.sin((float) Math.toRadians(hw.maxAngle));
        // Simulate at most 0.1 s per frame so a long frame does not run many substeps.
        int steps = Math.max(1, (int) Math.ceil(Math.min(dt, 0.1f) / STEP));
        float h = Math.min(dt, 0.1f) / steps;
        float[] last = cloth.lastWorld;
        float[] stepStart = cloth.target; // reused as scratch for the eased target
        float[] old = cloth.old;
        float vmax = hw.maxSpeed;
        // This holds the root's world position at the end of the previous frame and is used to
        // derive the root's velocity per substep.
        float kx0 = last[0], ky0 = last[1], kz0 = last[2];

        for (int step = 1; step <= steps; step++) {
            // Interpolate the rest positions across the frame.
            float t = (float) step / (float) steps;
            // t runs from 1/steps to 1, so the last substep's target equals this frame's pose
            // exactly.
            for (int i = 0; i < count * 3; i++) stepStart[i] = last[i] + (world[i] - last[i]) * t;

            // Velocity of the root over this substep; the root is pinned to its target.
            float kvx = (stepStart[0] - kx0) / h;
            float kvy = (stepStart[1] - ky0) / h;
            float kvz = (stepStart[2] - kz0) / h;
            kx0 = stepStart[0];
            ky0 = stepStart[1];
            kz0 = stepStart[2];
            p[0] = stepStart[0];
            p[1] = stepStart[1];
            p[2] = stepStart[2];
            // The snapshot is taken after pinning the root. Velocities are later derived from p -
            // old, so constraint corrections also count as motion.
            System.arraycopy(p, 0, old, 0, count * 3);

            // Spring toward the target with drag and wind, relative to the root's motion.
            for (int i = 1; i < count; i++) {
                int o = i * 3;
                // The drag factor is clamped at 0 so a large drag * h cannot reverse the relative
                // velocity. For example, drag 30 with h = 1/120 gives 0.75.
                float disp = Math.max(0f, 1f - rig.drag[i] * h);
                float w2 = rig.omega2[i] * h;
                float wind = rig.wing[i] ? 0f : hw.wind * h; // wings get no wind
                // The velocity relative to the root decays by the drag factor and is pulled toward
                // the target by omega2 * h. The wind term pushes against the root's own motion in
                // proportion to wind * h.
                float vx = kvx + (vel[o] - kvx) * disp + (stepStart[o] - p[o]) * w2 - kvx * wind;
                float vy = kvy + (vel[o + 1] - kvy) * disp + (stepStart[o + 1] - p[o + 1]) * w2 - kvy * wind;
                float vz = kvz + (vel[o + 2] - kvz) * disp + (stepStart[o + 2] - p[o + 2]) * w2 - kvz * wind;
                // Limit the speed relative to the root.
                float rvx = vx - kvx, rvy = vy - kvy, rvz = vz - kvz;
                float v2 = rvx * rvx + rvy * rvy + rvz * rvz;
                // Only the speed relative to the root is capped at maxSpeed, so a fast-moving
                // companion still carries its nodes along.
                if (v2 > vmax * vmax) {
                    float k = vmax / Mth.sqrt(v2);
                    vx = kvx + rvx * k; vy = kvy + rvy * k; vz = kvz + rvz * k;
                }
                p[o] += vx * h;
                p[o + 1] += vy * h;
                p[o + 2] += vz * h;
            }

            for (int it = 0; it < ITERATIONS; it++) {
                // Keep each link between 1/maxStretch and maxStretch of its length.
                for (int i = 1; i < count; i++) {
                    int o = i * 3, po = rig.parent[i] * 3;
                    float dx = p[o] - p[po], dy = p[o + 1] - p[po + 1], dz = p[o + 2] - p[po + 2];
                    float d = Mth.sqrt(dx * dx + dy * dy + dz * dz);
                    float rest = linkLen[i];
                    float lo = rest / hw.maxStretch, hi = rest * hw.maxStretch;
                    // Only the child moves, and the parent has already been settled because
                    // parents come first. Links of near-zero length have no direction and are left
                    // alone.
                    if (d < 1e-6f || (d >= lo && d <= hi)) continue;
                    float target = d < lo ? lo : hi;
                    // Moving the child by this fraction of the offset puts it exactly at the
                    // target distance.
                    float s = (d - target) / d;
                    p[o] -= dx * s;
                    p[o + 1] -= dy * s;
                    p[o + 2] -= dz * s;
                }

                // Keep each ribbon link within maxAngle of its target direction.
                for (int i = 1; i < count; i++) {
                    if (rig.wing[i]) continue;
                    int o = i * 3, po = rig.parent[i] * 3;
                    float rx = stepStart[o] - stepStart[po];
                    float ry = stepStart[o + 1] - stepStart[po + 1];
                    float rz = stepStart[o + 2] - stepStart[po + 2];
                    float rl = Mth.sqrt(rx * rx + ry * ry + rz * rz);
                    float dx = p[o] - p[po], dy = p[o + 1] - p[po + 1], dz = p[o + 2] - p[po + 2];
                    float dl = Mth.sqrt(dx * dx + dy * dy + dz * dz);
                    if (rl < 1e-6f || dl < 1e-6f) continue;
                    rx /= rl; ry /= rl; rz /= rl;
                    float ux = dx / dl, uy = dy / dl, uz = dz / dl;
                    float cos = rx * ux + ry * uy + rz * uz;
                    if (cos >= cosMax) continue;
                    float px = ux - rx * cos, py = uy - ry * cos, pz = uz - rz * cos;
                    float pl = Mth.sqrt(px * px + py * py + pz * pz);
                    // An exactly opposite link gives no plane to turn in, so it is skipped.
                    if (pl < 1e-6f) continue;
                    px /= pl; py /= pl; pz /= pl;
                    p[o] = p[po] + (rx * cosMax + px * sinMax) * dl;
                    p[o + 1] = p[po + 1] + (ry * cosMax + py * sinMax) * dl;
                    p[o + 2] = p[po + 2] + (rz * cosMax + pz * sinMax) * dl;
                }
            }

            // Velocities from this substep's change in position.
            for (int i = 1; i < count; i++) {
                int o = i * 3;
                vel[o] = (p[o] - old[o]) / h;
                vel[o + 1] = (p[o + 1] - old[o + 1]) / h;
                vel[o + 2] = (p[o + 2] - old[o + 2]) / h;
            }
        }
        // This frame's rest pose becomes the start of the next frame's interpolation.
        System.arraycopy(world, 0, last, 0, count * 3);

        // Back to model units through the inverse pose, relative to each rest position.
        Matrix4f inv = new Matrix4f(model).invert();
        // The root is never written here, so its displacement stays zero.
        for (int i = 1; i < count; i++) {
            int o = i * 3;
            inv.transformPosition((float) (p[o] - cam.x), (float) (p[o + 1] - cam.y),
                    (float) (p[o + 2] - cam.z), tmp);
            cloth.disp[o] = tmp.x - rig.rest[o];
            cloth.disp[o + 1] = tmp.y - rig.rest[o + 1];
            cloth.disp[o + 2] = tmp.z - rig.rest[o + 2];
        }
    }

    // ---- deform + draw ----

    /** Per-node rotation from the rest link direction to the displaced one, reused every draw. */
    private final List<Quaternionf> turns = new ArrayList<>();

    /**
     * The angle by which a wing node's displacement turns it about the model
     * origin in the XY plane, wrapped into (-PI, PI] and clamped to
     * {@code wingMaxDeg}.
     */
    private static float hingeAngle(Rig rig, HeadwearHq hw, float[] disp, int node) {
        int o = node * 3;
        float rx = rig.rest[o], ry = rig.rest[o + 1];
        float cx = rx + disp[o], cy = ry + disp[o + 1];
        // Wrapping keeps the shorter turn. For example, rest at 170° and current at -170° give
        // -340°, which wraps to +20°.
        float a = (float) (Math.atan2(cy, cx) - Math.atan2(ry, rx));
        if (a > Math.PI) a -= (float) (Math.PI * 2);
        if (a < -Math.PI) a += (float) (Math.PI * 2);
        float max = (float) Math.toRadians(hw.wingMaxDeg);
        return Mth.clamp(a, -max, max);
    }

    /**
     * Deforms a mesh from its bind pose. Cloth vertices follow the blended
     * position of their two nodes, rotated by the deeper node's turn; wing
     * vertices rotate in the XY plane by their wing's hinge angle. The vertex
     * weight blends the result with the bind position.
     */
    private void deform(HeadwearHq hw, Rig rig, Binding b, float[] disp, float[] base, float[] out, int count) {
        while (turns.size() < rig.count) turns.add(new Quaternionf());
        Vector3f from = new Vector3f(), to = new Vector3f();
        for (int n = 1; n < rig.count; n++) {
            int o = n * 3, po = rig.parent[n] * 3;
            from.set(rig.rest[o] - rig.rest[po], rig.rest[o + 1] - rig.rest[po + 1], rig.rest[o + 2] - rig.rest[po + 2]);
            to.set(rig.rest[o] + disp[o] - rig.rest[po] - disp[po],
                   rig.rest[o + 1] + disp[o + 1] - rig.rest[po + 1] - disp[po + 1],
                   rig.rest[o + 2] + disp[o + 2] - rig.rest[po + 2] - disp[po + 2]);
            // Degenerate links have no direction and get no turn.
            Quaternionf q = turns.get(n);
            // The 1e-10 threshold on squared length treats links shorter than about 1e-5 as having
            // no direction.
            if (from.lengthSquared() < 1e-10f || to.lengthSquared() < 1e-10f) {
                q.identity();
            } else {
                q.rotationTo(from, to);
            }
        }

        Vector3f off = new Vector3f();
        for (int v = 0; v < count; v++) {
            int i = v * 3;
            // With no binding, the weight is 0 and the bindings are never read.
            float w = b == null ? 0f : b.weight()[v];
            // Unweighted vertices keep their bind position.
            if (w <= 0f) {
                out[i] = base[i];
                out[i + 1] = base[i + 1];
                out[i + 2] = base[i + 2];
                continue;
            }
            int na = b.n0()[v], nb = b.n1()[v];
            int a = na * 3, c = nb * 3;
            if (na == nb) {
                // Wing: rotate by the hinge angle, scaled from root flex to tip flex.
                float t = b.blend()[v];
                float bend = hingeAngle(rig, hw, disp, nb);
                // The flex eases from root to tip with t². At t = 0.5, it is the root value plus a
                // quarter of the difference.
                float ang = bend * w * (hw.wingRootFlex + (hw.wingTipFlex - hw.wingRootFlex) * t * t);
                float hx = base[i], hy = base[i + 1];
                float cs = Mth.cos(ang), sn = Mth.sin(ang);
                // The wing rotates about the model Z axis through the origin, and z is kept.
                out[i] = hx * cs - hy * sn;
                out[i + 1] = hx * sn + hy * cs;
                out[i + 2] = base[i + 2];
            } else {
                // Cloth: follow the blended node position, with the offset from
                // it rotated by the deeper node's turn, weighted toward the bind pose.
                float f = b.blend()[v];
                float rx = rig.rest[a] + (rig.rest[c] - rig.rest[a]) * f;
                float ry = rig.rest[a + 1] + (rig.rest[c + 1] - rig.rest[a + 1]) * f;
                float rz = rig.rest[a + 2] + (rig.rest[c + 2] - rig.rest[a + 2]) * f;
                float cx = rx + disp[a] + (disp[c] - disp[a]) * f;
                float cy = ry + disp[a + 1] + (disp[c + 1] - disp[a + 1]) * f;
                float cz = rz + disp[a + 2] + (disp[c + 2] - disp[a + 2]) * f;
                off.set(base[i] - rx, base[i + 1] - ry, base[i + 2] - rz);
                turns.get(nb).transform(off);
                // A weight of 1 gives the simulated position, and lower weights ease back toward
                // the bind pose.
                out[i] = base[i] + (cx + off.x - base[i]) * w;
                out[i + 1] = base[i + 1] + (cy + off.y - base[i + 1]) * w;
                out[i + 2] = base[i + 2] + (cz + off.z - base[i + 2]) * w;
            }
        }
    }

    /** Emits each triangle as a quad whose last vertex repeats the third. */
    private static void draw(BakedMesh m, float[] p, float[] n, PoseStack.Pose pose,
                             VertexConsumer vc, int light, int overlay) {
        int[] tr = m.tris;
        float[] uv = m.uv;
        for (int i = 0; i < tr.length; i += 3) {
            for (int k = 0; k < 4; k++) {
                // k runs 0, 1, 2, 2. The entity render types take quads, so each triangle is sent
                // as a quad with its third vertex repeated.
                int v = tr[i + Math.min(k, 2)];
                int q = v * 3;
                vc.addVertex(pose, p[q], p[q + 1], p[q + 2])
                        .setColor(0xFFFFFFFF)
                        .setUv(uv[v * 2], uv[v * 2 + 1])
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(pose, n[q], n[q + 1], n[q + 2]);
            }
        }
    }

    /**
     * This is a depth-first search of descendants only, returning the first match in pre-order.
     * The bone itself is never matched.
     */
    private static GeoBone find(GeoBone bone, String name) {
        for (GeoBone child : bone.getChildBones()) {
            if (child.getName().equals(name)) return child;
            GeoBone deeper = find(child, name);
            if (deeper != null) return deeper;
        }
        return null;
    }
}
