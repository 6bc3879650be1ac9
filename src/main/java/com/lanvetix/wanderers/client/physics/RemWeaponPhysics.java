package com.lanvetix.wanderers.client.physics;

import com.lanvetix.wanderers.client.render.RemWeaponObject;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Verlet simulation of Rem's weapon chain: gravity and drag on the free
 * joints, a distance constraint per chain link relaxed iteratively, and a
 * ground collision per joint. The first joint is pinned to the hand anchor.
 *
 * <p>While an authored animation is weighted in, the particles follow the
 * authored bone pose instead (see {@link #shadowAuthoredPose}), so physics
 * resumes from that pose with part of its motion.
 */
@OnlyIn(Dist.CLIENT)
public final class RemWeaponPhysics {

    private RemWeaponPhysics() {}

    private static final String CHAIN_PREFIX = "chain_";
    /**
     * Integration runs at a fixed 60 Hz whatever the frame rate, so the chain behaves the same at
     * any FPS.
     */
    private static final float FIXED_DT = 1f / 60f;

    private static final double GRAVITY = 20.0;
    private static final double DRAG = 0.98;
    private static final int CONSTRAINT_ITERS = 14;
    private static final double MAX_FRAME_DT = 0.1;

    /** Offset from the hand to the chain anchor along the seat's up axis. */
    private static final float ANCHOR_LIFT = 0.453125f;
    /** Mass of the free tip joint (relative weights only). */
    private static final double BALL_MASS = 30.0;
    /** Mass of the joint just before the free tip. */
    private static final double BALL_TAIL_MASS = 10.0;
    /** Fraction of horizontal velocity removed on a ground contact. */
    private static final double GROUND_FRICTION = 0.45;
    /** Per-frame anchor move above which the chain is re-seeded as after a
     *  teleport. */
    private static final double TELEPORT_JUMP = 6.0;

    private static final float SIGN_X = 1f;
    private static final float SIGN_Z = 1f;

    /** Speed at which the free tip is pulled toward the throw target. */
    private static final double THROW_SPEED = 14.0;
    /** Gravity share while the throw pull is active. */
    private static final double THROW_GRAVITY_SCALE = 0.15;

    /** Velocity fraction carried out of the authored pose at handoff. */
    private static final double HANDOFF_CARRY = 0.6;

    private static final Map<CompanionEntity, State> STATES = new WeakHashMap<>();
    /**
     * This shared position is reused with no locking, so it is only valid because every call comes
     * from the single client render thread.
     */
    private static final BlockPos.MutableBlockPos MUTABLE_POS = new BlockPos.MutableBlockPos();

    /** Sets the point the free tip is pulled toward each step, or clears the
     *  pull when {@code target} is null. */
    public static void setThrowTarget(CompanionEntity wielder, Vec3 target) {
        // Before simulate() has created state for the wielder, the call is ignored.
        State s = STATES.get(wielder);
        if (s == null) return;
        s.throwActive = target != null;
        if (target != null) {
            s.throwX = target.x;
            s.throwY = target.y;
            s.throwZ = target.z;
        }
    }

    /** Per-frame: moves the anchor to the hand and advances the simulation in
     *  fixed steps. */
    public static void simulate(CompanionEntity wielder,
                                GeoModel<RemWeaponObject> model,
                                Vec3 handWorld,
                                Quaternionf seatWorld) {
        Level level = wielder.level();
        State s = STATES.computeIfAbsent(wielder, e -> new State());
        // The chain is built once; if the model has no chain bones the state stays unbuilt and the
        // build is tried again next frame.
        if (s.restLen == null && !buildChain(s, model)) return;

        s.seatWorld.set(seatWorld);
        // The lift follows the seat rotation, so a tilted seat moves the anchor along its own up
        // axis.
        Vector3f lift = seatWorld.transform(new Vector3f(0f, ANCHOR_LIFT, 0f), new Vector3f());
        double ax = handWorld.x + lift.x;
        double ay = handWorld.y + lift.y;
        double az = handWorld.z + lift.z;
        s.anchorX = ax;
        s.anchorY = ay;
        s.anchorZ = az;

        // First frame or a large anchor jump (teleport): re-seed the chain
        // hanging straight down from the anchor.
        double jumpSq = (ax - s.lastAnchorX) * (ax - s.lastAnchorX)
                + (ay - s.lastAnchorY) * (ay - s.lastAnchorY)
                + (az - s.lastAnchorZ) * (az - s.lastAnchorZ);
        // The threshold is compared squared, so the test needs no square root: a jump of more than
        // 6 blocks in a frame re-seeds the chain.
        if (!s.ready || jumpSq > TELEPORT_JUMP * TELEPORT_JUMP) {
            seedRest(s, ax, ay, az);
            s.ready = true;
            s.lastNanos = System.nanoTime();
            s.accumulator = 0f;
            s.lastAnchorX = ax;
            s.lastAnchorY = ay;
            s.lastAnchorZ = az;
            return;
        }
        s.lastAnchorX = ax;
        s.lastAnchorY = ay;
        s.lastAnchorZ = az;

        int n = s.count;

        // While the authored pose drives the chain, keep the clock current
        // and skip the physics body.
        if (s.authoredWeight > 0f) {
            s.lastNanos = System.nanoTime();
            s.accumulator = 0f;
            return;
        }
        // Physics drives again: the next authored frame starts without a
        // previous authored pose.
        s.hasAuthoredPrev = false;

        // Fixed-timestep integration.
        long now = System.nanoTime();
        // The frame time is capped at 0.1 s, so a stall cannot feed in a large step.
        double frameDt = Math.min((now - s.lastNanos) / 1_000_000_000.0, MAX_FRAME_DT);
        s.lastNanos = now;
        s.accumulator += (float) frameDt;
        // Verlet adds acceleration × dt², so gravity enters as one position offset per step. A
        // throw cuts it to 15%.
        double gStep = GRAVITY
                * (s.throwActive ? THROW_GRAVITY_SCALE : 1.0)
                * FIXED_DT * FIXED_DT;

        // At most six fixed steps per frame (covers the 0.1 s frame cap).
        int guard = 0;
        // 0.1 s needs six steps of 1/60 s. The guard stops a spiral when frames run long, and any
        // leftover stays in the accumulator.
        while (s.accumulator >= FIXED_DT && guard++ < 6) {
            s.accumulator -= FIXED_DT;
            // Verlet integration of the free joints with drag and gravity.
            for (int j = 1; j < n; j++) {
                // The velocity is implied by pos − prev. DRAG removes 2% of it on every step.
                double vx = (s.posX[j] - s.prevX[j]) * DRAG;
                double vy = (s.posY[j] - s.prevY[j]) * DRAG;
                double vz = (s.posZ[j] - s.prevZ[j]) * DRAG;
                s.prevX[j] = s.posX[j];
                s.prevY[j] = s.posY[j];
                s.prevZ[j] = s.posZ[j];
                s.posX[j] += vx;
                s.posY[j] += vy - gStep;
                s.posZ[j] += vz;
            }

            // Throw: pull the free tip toward the target, capped per step.
            if (s.throwActive) {
                int tip = n - 1;
                double tdx = s.throwX - s.posX[tip];
                double tdy = s.throwY - s.posY[tip];
                double tdz = s.throwZ - s.posZ[tip];
                double td = Math.sqrt(tdx * tdx + tdy * tdy + tdz * tdz);
                if (td > 1.0e-4) {
                    // The pull is capped at 14 × 1/60 ≈ 0.233 blocks per step and never overshoots
                    // the target.
                    double step = Math.min(THROW_SPEED * FIXED_DT, td);
                    s.posX[tip] += tdx / td * step;
                    s.posY[tip] += tdy / td * step;
                    s.posZ[tip] += tdz / td * step;
                }
            }

            // Anchor pinned; distance constraints relaxed by inverse mass.
            s.posX[0] = ax;
            s.posY[0] = ay;
            s.posZ[0] = az;
            for (int iter = 0; iter < CONSTRAINT_ITERS; iter++) {
                for (int j = 0; j < n - 1; j++) {
                    double dx = s.posX[j + 1] - s.posX[j];
                    double dy = s.posY[j + 1] - s.posY[j];
                    double dz = s.posZ[j + 1] - s.posZ[j];
                    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Joints that overlap have no direction, so they are skipped instead of
                    // dividing by zero.
                    if (dist < 1.0e-6) continue;
                    // diff is the relative stretch. Each end moves its inverse-mass share of it,
                    // so a heavy tip moves little and a light joint takes up most of the
                    // correction.
                    double diff = (dist - s.restLen[j]) / dist;
                    double w0 = s.invMass[j];
                    double w1 = s.invMass[j + 1];
                    double tw = w0 + w1;
                    if (tw < 1.0e-9) continue;
                    double f0 = (w0 / tw) * diff;
                    double f1 = (w1 / tw) * diff;
                    s.posX[j] += dx * f0;
                    s.posY[j] += dy * f0;
                    s.posZ[j] += dz * f0;
                    s.posX[j + 1] -= dx * f1;
                    s.posY[j + 1] -= dy * f1;
                    s.posZ[j + 1] -= dz * f1;
                }
            }
            // Ground collision, anchor excluded. A ground hit bleeds
            // horizontal velocity.
            for (int j = 1; j < n; j++) {
                boolean grounded = collideJoint(level, s, j);
                if (grounded) {
                    // Moving prev toward pos cuts the horizontal part of the implied velocity by
                    // 45%.
                    s.prevX[j] += (s.posX[j] - s.prevX[j]) * GROUND_FRICTION;
                    s.prevZ[j] += (s.posZ[j] - s.prevZ[j]) * GROUND_FRICTION;
                }
            }
        }
    }

    /** Lifts the particle onto the top of the collision shape of the block it
     *  is in; returns whether it was lifted. */
    private static boolean collideJoint(Level level, State s, int j) {
        int bx = Mth.floor(s.posX[j]);
        int by = Mth.floor(s.posY[j]);
        int bz = Mth.floor(s.posZ[j]);

        MUTABLE_POS.set(bx, by, bz);
        BlockState state = level.getBlockState(MUTABLE_POS);
        VoxelShape shape = state.getCollisionShape(level, MUTABLE_POS);
        if (shape.isEmpty()) return false;

        // Only the block the joint is in is tested. A joint that is already above the shape top,
        // or in an empty cell, is left alone.
        double top = by + shape.max(Direction.Axis.Y);
        if (s.posY[j] < top) {
            s.posY[j] = top;
            return true;
        }
        return false;
    }

    /** Seeds every particle at rest, hanging straight down from the anchor. */
    private static void seedRest(State s, double ax, double ay, double az) {
        s.hasAuthoredPrev = false;
        double drop = 0.0;
        for (int j = 0; j < s.count; j++) {
            s.posX[j] = ax;
            s.posY[j] = ay - drop;
            s.posZ[j] = az;
            s.prevX[j] = s.posX[j];
            s.prevY[j] = s.posY[j];
            s.prevZ[j] = s.posZ[j];
            // Joint j+1 hangs restLen[j] below joint j. The last joint adds no further length.
            if (j < s.count - 1) drop += s.restLen[j];
        }
    }

    /**
     * Writes the simulated chain into the bones: per link, the particle
     * direction is brought into the parent's frame and turned into rotZ and
     * rotX, and the parent orientation is carried down the chain. While an
     * authored pose is weighted in, the particles follow that pose instead.
     */
    public static void apply(CompanionEntity wielder, GeoModel<RemWeaponObject> model) {
        State s = STATES.get(wielder);
        if (s == null || !s.ready || s.bones == null) return;
        if (s.authoredWeight > 0f) {
            shadowAuthoredPose(s);
            return;
        }
        // The orientation builds up from the seat down the chain, because each bone rotation is
        // relative to its parent.
        Quaternionf parent = new Quaternionf(s.seatWorld);
        Vector3f dir = new Vector3f();
        for (int j = 0; j < s.bones.size(); j++) {
            GeoBone bone = s.bones.get(j);
            double dx = s.posX[j + 1] - s.posX[j];
            double dy = s.posY[j + 1] - s.posY[j];
            double dz = s.posZ[j + 1] - s.posZ[j];
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len < 1.0e-6) {
                bone.resetStateChanges();
                continue;
            }
            dir.set((float) (dx / len), (float) (dy / len), (float) (dz / len));
            // The world direction is expressed in the parent frame so that it can be written as a
            // local rotation.
            parent.transformInverse(dir);
            // The local +Y axis points along the link. rotZ tips it toward −X, and rotX then lifts
            // it toward Z.
            float rotZ = SIGN_Z * (float) Math.atan2(-dir.x, dir.y);
            float rotX = SIGN_X * (float) Math.atan2(dir.z, Math.sqrt(dir.x * dir.x + dir.y * dir.y));
            bone.setRotX(rotX);
            bone.setRotY(0f);
            bone.setRotZ(rotZ);
            bone.resetStateChanges();
            // The composed order Z then X must match how rotZ and rotX were derived above, or
            // child links would drift.
            parent.mul(new Quaternionf().rotationZ(rotZ).rotateX(rotX));
        }
    }

    /**
     * Records the authored attack/dodge ticks and the authored weight.
     * Returns 2 when a new dodge started, 1 when a new attack started,
     * otherwise 0.
     */
    public static int updateAction(CompanionEntity wielder, int attackTick, int dodgeTick, float weight) {
        State s = STATES.get(wielder);
        if (s == null) return 0;
        s.authoredWeight = weight;
        // Only a changed tick value starts an action; dodge takes precedence.
        int started = 0;
        // Integer.MIN_VALUE stands for no tick. When both change in the same call, a dodge wins,
        // and the attack tick is still recorded so it does not fire later.
        if (dodgeTick != Integer.MIN_VALUE && dodgeTick != s.lastDodgeTick) {
            started = 2;
        } else if (attackTick != Integer.MIN_VALUE && attackTick != s.lastAttackTick) {
            started = 1;
        }
        s.lastAttackTick = attackTick;
        s.lastDodgeTick = dodgeTick;
        return started;
    }

    /**
     * Places the particles along the authored bone pose and sets their prev
     * positions so that physics, once it takes over, carries part of the
     * authored motion.
     */
    private static void shadowAuthoredPose(State s) {
        int n = s.count;

        // Accumulate the bone poses into world directions from the anchor.
        s.posX[0] = s.anchorX;
        s.posY[0] = s.anchorY;
        s.posZ[0] = s.anchorZ;
        Quaternionf parent = new Quaternionf(s.seatWorld);
        Vector3f up = new Vector3f();
        for (int j = 0; j < s.bones.size(); j++) {
            GeoBone bone = s.bones.get(j);
            // The order Z, Y, X composes the authored bone rotation. Each link is then laid along
            // its rotated +Y for its rest length.
            parent.mul(new Quaternionf()
                    .rotationZ(bone.getRotZ())
                    .rotateY(bone.getRotY())
                    .rotateX(bone.getRotX()));
            up.set(0f, 1f, 0f);
            parent.transform(up);
            s.posX[j + 1] = s.posX[j] + up.x * s.restLen[j];
            s.posY[j + 1] = s.posY[j] + up.y * s.restLen[j];
            s.posZ[j + 1] = s.posZ[j] + up.z * s.restLen[j];
        }

        // Prev = current minus a fraction of the displacement since the last
        // authored frame; upward motion is not carried. Without a previous
        // authored frame the chain starts at rest.
        if (s.hasAuthoredPrev) {
            for (int j = 1; j < n; j++) {
                double vx = (s.posX[j] - s.authoredPrevX[j]) * HANDOFF_CARRY;
                // Only downward Y motion carries over, so the handoff never throws the chain
                // upward. A drop of 0.5 becomes a carried 0.3 per step.
                double vy = Math.min(0.0, s.posY[j] - s.authoredPrevY[j]) * HANDOFF_CARRY;
                double vz = (s.posZ[j] - s.authoredPrevZ[j]) * HANDOFF_CARRY;
                s.prevX[j] = s.posX[j] - vx;
                s.prevY[j] = s.posY[j] - vy;
                s.prevZ[j] = s.posZ[j] - vz;
            }
            s.prevX[0] = s.posX[0];
            s.prevY[0] = s.posY[0];
            s.prevZ[0] = s.posZ[0];
        } else {
            System.arraycopy(s.posX, 0, s.prevX, 0, n);
            System.arraycopy(s.posY, 0, s.prevY, 0, n);
            System.arraycopy(s.posZ, 0, s.prevZ, 0, n);
        }
        // This frame's pose is saved for the next authored frame's velocity estimate.
        System.arraycopy(s.posX, 0, s.authoredPrevX, 0, n);
        System.arraycopy(s.posY, 0, s.authoredPrevY, 0, n);
        System.arraycopy(s.posZ, 0, s.authoredPrevZ, 0, n);
        s.hasAuthoredPrev = true;
    }

    private static boolean buildChain(State s, GeoModel<RemWeaponObject> model) {
        List<GeoBone> chain = new ArrayList<>();
        for (GeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
            String name = bone.getName().toLowerCase(Locale.ROOT);
            if (name.startsWith(CHAIN_PREFIX)) chain.add(bone);
        }
        if (chain.isEmpty()) return false;
        // Bones are ordered by how many chain ancestors they have, so the list runs from the
        // anchor outward. This assumes the chain bones form a single line.
        chain.sort((a, b) -> Integer.compare(chainDepth(a), chainDepth(b)));

        int m = chain.size();
        float[] len = new float[m];
        for (int j = 0; j < m; j++) {
            GeoBone cur = chain.get(j);
            GeoBone next = (j + 1 < m) ? chain.get(j + 1) : null;
            float dl;
            if (next != null) {
                float dx = next.getPivotX() - cur.getPivotX();
                float dy = next.getPivotY() - cur.getPivotY();
                float dz = next.getPivotZ() - cur.getPivotZ();
                // Pivots are in model units of 1/16 block, so a gap of 6 units gives 0.375 blocks.
                dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / 16f;
            } else {
                // The last link has no next pivot — inherit the previous link.
                dl = j > 0 ? len[j - 1] : (3f / 32f);
            }
            // Each rest length is at least 0.01 blocks, so a zero length cannot collapse a link.
            len[j] = Math.max(dl, 0.01f);
        }

        s.bones = chain;
        s.restLen = len;
        // m bones give m + 1 joints. Joint 0 is the anchor, and joint j+1 is the end of bone j.
        s.count = m + 1; // tip is a free node
        s.posX = new double[s.count];
        s.posY = new double[s.count];
        s.posZ = new double[s.count];
        s.prevX = new double[s.count];
        s.prevY = new double[s.count];
        s.prevZ = new double[s.count];
        s.authoredPrevX = new double[s.count];
        s.authoredPrevY = new double[s.count];
        s.authoredPrevZ = new double[s.count];
        s.hasAuthoredPrev = false;
        s.invMass = new double[s.count];
        for (int j = 0; j < s.count; j++) s.invMass[j] = 1.0;
        s.invMass[0] = 0.0;
        // Heavier tip joints: the anchor is pinned, the end of the chain
        // carries the weight.
        s.invMass[s.count - 1] = 1.0 / BALL_MASS;
        // With only two joints, the tip is the only weighted joint and the anchor stays pinned.
        if (s.count >= 3) s.invMass[s.count - 2] = 1.0 / BALL_TAIL_MASS;
        return true;
    }

    private static int chainDepth(GeoBone bone) {
        int depth = 0;
        GeoBone p = bone.getParent();
        while (p != null) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(CHAIN_PREFIX)) depth++;
            p = p.getParent();
        }
        return depth;
    }

    private static final class State {
        List<GeoBone> bones; // joint j → local bone j for the relative write
        float[] restLen;
        int count;
        double[] posX, posY, posZ;
        double[] prevX, prevY, prevZ;
        double[] authoredPrevX, authoredPrevY, authoredPrevZ;
        boolean hasAuthoredPrev;
        double[] invMass;
        final Quaternionf seatWorld = new Quaternionf();
        boolean ready;
        long lastNanos;
        float accumulator;
        double lastAnchorX;
        double lastAnchorY;
        double lastAnchorZ;
        double anchorX;
        double anchorY;
        double anchorZ;
        int lastAttackTick = Integer.MIN_VALUE;
        int lastDodgeTick = Integer.MIN_VALUE; // motion edges — see updateAction
        float authoredWeight; // > 0 = authored pose drives, 0 = physics drives
        /** The free tip is being pulled toward the throw target. */
        boolean throwActive;
        /** World-space point the free tip is pulled toward. */
        double throwX, throwY, throwZ;
    }
}
