/*
 * Draws the client-side effects for a boss and its summoned tornado, orb, updraft and bullet
 * entities as textured quads cut mostly from one atlas. Entity renderers call drawBoss,
 * drawTornado, drawOrb, drawUpdraft or drawBullet with a pose whose origin is the entity. Each
 * draw call gets a translucent buffer through buffer/target and emits vertices through the
 * billboard, flat, ribbon and wing builders. The boss's warning-circle state is kept across frames
 * in three weak maps keyed by entity, so a vanishing circle is noticed only by a later drawBoss
 * call. Bursts and shockwaves are queued by burstAt and shockwave, then drawn in world space and
 * expired by game time in onRenderLevel.
 */
package com.lanvetix.wanderers.boss.hypostasis;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.client.fx.FxDraw;
import com.lanvetix.wanderers.client.fx.FxRenderTypes;
import com.lanvetix.wanderers.client.fx.LateFx;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side FX for the Hypostasis boss and its tornado / updraft / orb / bullet entities,
 * all cut from one texture atlas.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class HypostasisFx {
    private HypostasisFx() {}

    private static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath(
            "wanderers", "textures/entity/hypostasis_fx/atlas.png");
    /**
     * Atlas edge length in pixels; cell divides pixel coordinates by it to get 0..1 uv, so x=64
     * becomes u=0.25.
     */
    private static final float S = 256f;
    private static final float[] WHITE = {1f, 1f, 1f};

    /** Atlas frames, (u0,v0,u1,v1) normalised over the 256² sheet. */
    private static float[] swirl(int f) { // 8 frames of 32×32
        // Clamped rather than wrapped, so a frame index computed from a growing age holds on frame
        // 7 past the end and on 0 below it. Frame 3, for example, gives u 96/256..128/256.
        f = Mth.clamp(f, 0, 7);
        return cell(f * 32, 0, 32, 32);
    }

    private static float[] spark(int f) { // 8 frames of 16×16, wrapping
        // floorMod also wraps negative indices (-1 becomes 7). Frames 0-3 fill the first 16-pixel
        // row and 4-7 the second, so frame 5 sits at x=16, y=48.
        f = Math.floorMod(f, 8);
        return cell((f % 4) * 16, 32 + (f / 4) * 16, 16, 16);
    }

    /**
     * A 64×32 strip, giving u 0.25..0.5 and v 0.125..0.25; used as the bullet trail and the
     * falling bolt.
     */
    private static final float[] BULLET = cell(64, 32, 64, 32);
    private static final float[] CORE = cell(128, 32, 32, 32);
    private static final float[] ORB = cell(160, 32, 32, 32);
    /** Anemo element mark, drawn over the orb. */
    private static final ResourceLocation ANEMO_ICON = ResourceLocation.fromNamespaceAndPath(
            "wanderers", "textures/gui/element/anemo.png");
    // 64×64 cells: ring and warning circle.
    private static final float[] RING = cell(0, 64, 64, 64);
    private static final float[] WARN = cell(64, 64, 64, 64);
    // Feathered wing used by the wing sweep (see wing()).
    private static final float[] WING = cell(192, 64, 64, 64);
    // Band and gust strip regions of the atlas, in uv units.
    private static final float BAND_U0 = 0f, BAND_V0 = 0.5f, BAND_W = 0.5f, BAND_H = 0.25f;
    private static final float GUST_U0 = 0.5f, GUST_V0 = 0.5f, GUST_W = 0.5f, GUST_H = 0.125f;
    /** The 2×2 burst frames. */
    private static float[] burst(int f) {
        // Frames 0-1 are the top row of the 2×2 block and 2-3 the bottom row, so frame 3 is at
        // x=160, y=96. Out-of-range indices stick at 0 or 3.
        f = Mth.clamp(f, 0, 3);
        return cell(128 + (f % 2) * 32, 64 + (f / 2) * 32, 32, 32);
    }

    private static float[] cell(int x, int y, int w, int h) {
        // Returns {u0, v0, u1, v1}, the top-left and bottom-right corners of the pixel rectangle
        // scaled into uv.
        return new float[]{x / S, y / S, (x + w) / S, (y + h) / S};
    }

    // ---------------- billboard / flat quad builders ----------------

    private static Vector3f[] camAxes() {
        // Rotating unit X and Y by the camera orientation gives the world-space right and up
        // vectors of the view, so offsets along them stay in the screen plane.
        var q = Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation();
        return new Vector3f[]{ // right, up
                q.transform(new Vector3f(1f, 0f, 0f)),
                q.transform(new Vector3f(0f, 1f, 0f))};
    }

    /** Camera-facing quad centred at a point. */
    private static void billboard(VertexConsumer vc, Matrix4f m, Vector3f[] ax,
                                  Vec3 at, float size, float[] uv, float a) {
        // Near-invisible quads emit no vertices at all.
        if (a <= 0.01f) return;
        var h = size * 0.5f;
        var r = ax[0];
        var u = ax[1];
        // The corners are walked in order around the quad; the bottom corners take v1 and the top
        // ones v0, so the texture appears upright on screen.
        float[][] c = {{-1, -1, uv[0], uv[3]}, {1, -1, uv[2], uv[3]},
                {1, 1, uv[2], uv[1]}, {-1, 1, uv[0], uv[1]}};
        for (var k : c) {
            // Each corner is the centre plus (right·kx + up·ky)·half-size; a size of 2 puts the
            // corners one unit out along right and up.
            FxDraw.vertexAlpha(vc, m,
                    (float) at.x + (r.x * k[0] + u.x * k[1]) * h,
                    (float) at.y + (r.y * k[0] + u.y * k[1]) * h,
                    (float) at.z + (r.z * k[0] + u.z * k[1]) * h,
                    k[2], k[3], WHITE, a);
        }
    }

    /** The same, lying in the XZ plane and spun around +Y. */
    private static void flat(VertexConsumer vc, Matrix4f m, Vec3 at, float size,
                             float yaw, float[] uv, float a) {
        if (a <= 0.01f) return;
        var h = size * 0.5f;
        // The corner offsets (±h, ±h) are rotated by yaw, with cos and sin already multiplied by
        // the half-size. At yaw 0, cs=h and sn=0, so the corners are (-h,-h), (h,-h), (h,h),
        // (-h,h).
        var cs = Mth.cos(yaw) * h;
        var sn = Mth.sin(yaw) * h;
        float[][] k = {{-cs + sn, -sn - cs, uv[0], uv[1]}, {cs + sn, sn - cs, uv[2], uv[1]},
                {cs - sn, sn + cs, uv[2], uv[3]}, {-cs - sn, -sn + cs, uv[0], uv[3]}};
        for (var q : k) {
            // Every corner keeps at.y, so the quad lies flat in the horizontal plane.
            FxDraw.vertexAlpha(vc, m, (float) at.x + q[0], (float) at.y, (float) at.z + q[1],
                    q[2], q[3], WHITE, a);
        }
    }

    /**
     * Camera-facing ribbon between two points: width across the view, the uv spanning
     * the length.
     */
    private static void ribbon(VertexConsumer vc, Matrix4f m, Vec3 camRel,
                               Vec3 a, Vec3 b, float width, float[] uv, float alpha) {
        var dir = b.subtract(a);
        // A segment this short has no usable direction for the cross product below, so nothing is
        // drawn.
        if (dir.lengthSqr() < 1e-6) return;
        // The side vector is perpendicular both to the segment and to the line from a to the
        // camera, so the ribbon turns its face toward the viewer. camRel must be given in the same
        // space as a and b.
        var side = dir.cross(camRel.subtract(a)).normalize().scale(width * 0.5);
        var q = new Vec3[]{a.subtract(side), b.subtract(side), b.add(side), a.add(side)};
        // u runs from u0 at a to u1 at b, so the texture stretches along the ribbon's length.
        float[][] t = {{uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}, {uv[0], uv[1]}};
        for (int i = 0; i < 4; i++) {
            FxDraw.vertexAlpha(vc, m, (float) q[i].x, (float) q[i].y, (float) q[i].z,
                    t[i][0], t[i][1], WHITE, alpha);
        }
    }

    /**
     * One wing: a quad from the root out along {@code out} by span, drawn twice (front and
     * back face) so it reads from both sides.
     */
    private static void wing(VertexConsumer vc, Matrix4f m, Vec3 root, Vec3 out,
                             Vec3 up, float span, float a) {
        var o = out.scale(span);
        // The quad reaches 0.45·span below the root and 0.55·span above it along up. A span of
        // 6.5, for example, covers 2.925 below to 3.575 above.
        var lo = up.scale(-0.45 * span);
        var hi = up.scale(0.55 * span);
        var q = new Vec3[]{root.add(lo), root.add(o).add(lo), root.add(o).add(hi), root.add(hi)};
        float[][] uv = {{WING[0], WING[3]}, {WING[2], WING[3]}, {WING[2], WING[1]}, {WING[0], WING[1]}};
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 4; i++) {
                // Walking the same corners backwards reverses the winding, so the second quad
                // faces the opposite way.
                int k = pass == 0 ? i : 3 - i; // second pass reversed = the back face
                FxDraw.vertexAlpha(vc, m, (float) q[k].x, (float) q[k].y, (float) q[k].z,
                        uv[k][0], uv[k][1], WHITE, a);
            }
        }
    }

    private static VertexConsumer buffer(MultiBufferSource buffers) {
        // Every atlas draw goes through this translucent render type, on whichever source target
        // picks.
        return target(buffers).getBuffer(FxRenderTypes.translucent(ATLAS));
    }

    /** Where the FX records land: the late source while LateFx defers, else the given buffers. */
    private static MultiBufferSource target(MultiBufferSource buffers) {
        return LateFx.deferring() ? LateFx.source(false) : buffers;
    }

    // ---------------- the boss ----------------

    /** Whether a warning circle was shown on the last drawn frame. */
    private static final WeakHashMap<HypostasisEntity, Boolean> WARNED =
            new WeakHashMap<>();
    /** The last seen warning centre. */
    private static final WeakHashMap<HypostasisEntity, Vec3> LAST_WARN =
            new WeakHashMap<>();
    /** Time when the current circle began warning. */
    private static final WeakHashMap<HypostasisEntity, Float> WARN_SINCE =
            new WeakHashMap<>();

    /** When the current warning circle started (tickCount as fallback). */
    private static float warnSince(HypostasisEntity e) {
        // With no recorded start, the current tickCount is used, so time minus this value is only
        // the partial tick and a bolt's fall starts from its top.
        return WARN_SINCE.getOrDefault(e, (float) e.tickCount);
    }

    /**
     * Draws the boss's FX for its current clip, in space relative to the boss;
     * {@code core} is the core's position in that space.
     */
    public static void drawBoss(HypostasisEntity e, float partial, PoseStack pose,
                                MultiBufferSource buffers, Vec3 core) {
        if (LateFx.skipShadow()) return;
        var vc = buffer(buffers);
        var m = pose.last().pose();
        var ax = camAxes();
        // time is entity-lifetime ticks plus the partial tick and drives looping motion; age,
        // below, counts from the start of the current clip.
        float time = e.tickCount + partial;
        // Ground-level quads sit this small height above the boss's origin.
        Vec3 ground = new Vec3(0, 0.06, 0);

        // Dormant: only a dim core glow.
        if (e.isDormant()) {
            // The size swings between 0.6 and 0.8. Returning here also leaves the warning maps
            // untouched while the boss is dormant.
            billboard(vc, m, ax, core, 0.7f + 0.1f * Mth.sin(time * 0.08f), CORE, 0.5f);
            return;
        }

        String clip = e.clip();
        float age = e.clipAge(partial);
        Vec3 pos = e.getPosition(partial);

        boolean bare = e.isSecondWind();
        // The second wind counts as open, so bare implies open.
        boolean open = bare || e.isOpen();
        // pulse runs from 0 to 1, cycling faster when open. The core's base size is 1.8, 1.6 or
        // 1.1 by state, and the pulse adds up to 0.25.
        float pulse = 0.5f + 0.5f * Mth.sin(time * (open ? 0.35f : 0.12f));
        billboard(vc, m, ax, core, (bare ? 1.8f : open ? 1.6f : 1.1f) + 0.25f * pulse,
                CORE, open ? 1f : 0.8f);
        if (open && !bare) {
            billboard(vc, m, ax, core, 2.6f + 0.4f * pulse, spark((int) (time * 0.5f)), 0.9f);
            // The burst frame alternates between 1 and 2 every 4 ticks.
            billboard(vc, m, ax, core, 3.2f, burst(1 + ((int) (time / 4f)) % 2), 0.35f + 0.25f * pulse);
        }

        // Mote ring around the core; in the second wind the motes fall inward from 6 blocks.
        int motes = bare ? 10 : 6;
        for (int i = 0; i < motes; i++) {
            float a = time * 0.05f + i * Mth.TWO_PI / motes;
            // In the second wind the radius is a sawtooth falling from 6 to 0, each mote offset by
            // 0.7. At time 25, mote 0 has 3 mod 6 = 3, so r = 3. Otherwise the radius wobbles
            // between 2.3 and 2.9.
            float r = bare ? 6f - ((time * 0.12f + i * 0.7f) % 6f) : 2.6f + 0.3f * Mth.sin(time * 0.07f + i);
            var p = core.add(Mth.cos(a) * r, 0.6f * Mth.sin(time * 0.09f + i * 1.7f), Mth.sin(a) * r);
            billboard(vc, m, ax, p, 0.35f, spark((int) (time * 0.4f) + i), 0.9f);
        }

        // The warning circle on the ground.
        Vec3 prev = LAST_WARN.get(e);
        if (e.warnRadius() > 0f) {
            var w = e.warnCentre();
            // A new circle (moved, or shown again after a gap) restarts the charge timer.
            if (prev == null || prev.distanceToSqr(w) > 0.01
                    || !Boolean.TRUE.equals(WARNED.get(e))) WARN_SINCE.put(e, time);
            // The centre is stored in world coordinates; WindMultiAtk and SingleAtk read it back
            // for their impacts.
            LAST_WARN.put(e, w);
            // Making the centre relative to the boss matches the pose origin. y is fixed at 0.07,
            // just above the 0.06 ground quads.
            Vec3 at = new Vec3(w.x - pos.x, 0.07, w.z - pos.z);
            float r = e.warnRadius();
            float held = 0.55f + 0.35f * pulse;
            // The diameter is twice the warn radius, and alpha swings between 0.55 and 0.9 with
            // the pulse.
            flat(vc, m, at, r * 2f, time * 0.02f, WARN, held);
            // a ring shrinking inward, looping
            flat(vc, m, at, r * 2f * (1f - (time * 0.03f % 1f)), -time * 0.03f, RING, 0.5f);
        }

        // When a circle disappears, it bursts once at its last centre.
        boolean warned = e.warnRadius() > 0f;
        // Fires only on the frame where a circle was present before and is gone now. prev is in
        // world space, which is what burstAt's queue expects.
        if (Boolean.TRUE.equals(WARNED.get(e)) && !warned && prev != null
                && !clip.equals("VortexAS")) // VortexAS draws its own wave instead
            burstAt(prev.add(0, 0.8, 0), 3.2f);
        // Stored after the check so the next frame compares against this one.
        WARNED.put(e, warned);

        switch (clip) {
            case "Alert", "Reborn" -> {
                // Advances one swirl frame every 4 ticks. From age 32 (f = 8) nothing more is
                // drawn.
                int f = (int) (age / 4f);
                if (f < 8) {
                    billboard(vc, m, ax, core, 3f + age * 0.08f, swirl(f), 1f);
                    flat(vc, m, ground, 6f + age * 0.15f, age * 0.05f, swirl(f), 0.8f);
                }
            }
            case "RangeAtkBS" -> {
                // Eight frames are spread over 30 ticks, so age 15 shows frame 4; the modulo wraps
                // back to 0 after age 30.
                billboard(vc, m, ax, core, 1.2f + age * 0.06f, swirl((int) (age / 30f * 8f) % 8), 1f);
            }
            case "RangeAtkLoop" -> {
                // Each shot's burst lasts 8 ticks from its start tick, with t/2 stepping through
                // frames 0-3.
                for (int s : new int[]{2, 14, 26}) { // one burst per shot
                    float t = age - s;
                    if (t < 0 || t >= 8) continue;
                    billboard(vc, m, ax, core, 1.4f + t * 0.25f, burst((int) (t / 2f)), 1f);
                }
                // Cycles through swirl frames 3-6, one every 3 ticks.
                billboard(vc, m, ax, core, 2.6f, swirl(3 + ((int) (age / 3f)) % 4), 0.7f);
            }
            case "TornadoBS", "TornadoLoop" -> {
                float spin = time * 0.15f;
                // The outer disc cycles frames 2-6 and the inner one frames 4-6, spinning the
                // other way 1.5 times as fast.
                flat(vc, m, ground, 7f, spin, swirl(2 + ((int) (age / 4f)) % 5), 0.9f);
                flat(vc, m, ground, 4f, -spin * 1.5f, swirl(4 + ((int) (age / 3f)) % 3), 0.8f);
            }
            case "VortexBS", "VortexLoop" -> {
                // rings contracting toward the boss
                for (int k = 0; k < 3; k++) {
                    // Three rings are a third of a cycle apart. Each shrinks from 16 to 0 while
                    // its alpha rises from 0.3 to 0.9, so it brightens as it closes in.
                    float ph = (time * 0.05f + k / 3f) % 1f;
                    flat(vc, m, ground, 16f * (1f - ph), time * 0.1f + k, RING, 0.3f + 0.6f * ph);
                }
                // sparks spiralling inward and upward
                for (int i = 0; i < 10; i++) {
                    float ph = (time * 0.04f + i * 0.1f) % 1f;
                    float a = i * 0.63f + ph * 5f;
                    float r = 8f * (1f - ph);
                    // Placed relative to the boss origin rather than the core. The radius shrinks
                    // from 8 to 0 as the height climbs from 0.5 to 2.1.
                    billboard(vc, m, ax, new Vec3(Mth.cos(a) * r, 0.5 + ph * 1.6, Mth.sin(a) * r), 0.45f,
                            spark(i + (int) time), 0.9f);
                }
                billboard(vc, m, ax, core, 3.2f, swirl(((int) (time / 3f)) % 8), 0.8f);
            }
            case "VortexAS" -> {
                // The wave plays over ages 41 to 57. The ring radius grows from 1 to 9 while alpha
                // falls to 0. The burst's alpha, 1 - s/18, is still about 0.11 on the last tick.
                float s = age - 41f;
                if (s >= 0f && s < 16f) {
                    float r = 1f + s / 16f * 8f;
                    flat(vc, m, ground, r * 2f, s * 0.05f, RING, 1f - s / 16f);
                    flat(vc, m, ground.add(0, 1.2, 0), r * 1.6f, -s * 0.05f, RING, 0.7f * (1f - s / 16f));
                    billboard(vc, m, ax, core, 3f + s * 0.4f, burst((int) (s / 4f)), 1f - s / 18f);
                }
            }
            case "WindMultiAtk" -> {
                // flapping wings, spread in and out over the clip
                float spread = Mth.clamp(age / 15f, 0f, 1f) * Mth.clamp((92f - age) / 15f, 0f, 1f);
                if (spread > 0f) {
                    var right = new Vec3(ax[0].x, ax[0].y, ax[0].z);
                    var up = new Vec3(ax[1].x, ax[1].y, ax[1].z);
                    // Both wing directions are tilted by the same ±0.45 rad flap within the
                    // right/up plane. Because the up term is added on both sides, the two tips
                    // rise and fall together.
                    float flap = 0.45f * Mth.sin(time * 0.32f);
                    float c = Mth.cos(flap);
                    float sn = Mth.sin(flap);
                    var root = core.add(up.scale(0.4));
                    for (int side = -1; side <= 1; side += 2) {
                        var out = right.scale(side);
                        var o1 = out.scale(c).add(up.scale(sn));
                        var u = up.scale(c).subtract(out.scale(sn));
                        // Each wing root is 0.4 above the core and 0.35 out to its side. Span and
                        // alpha both scale with spread.
                        wing(vc, m, root.add(right.scale(0.35 * side)), o1, u, 6.5f * spread, 0.8f * spread);
                    }
                    billboard(vc, m, ax, core, 2f, CORE, spread);
                }
                // impact at the last warned spot
                float s = age - 35f;
                var w = LAST_WARN.get(e);
                // The impact plays over ages 35 to 51, at the last stored warning centre made
                // relative to the boss. Four bursts are stacked 1.2 apart and drift up 0.15 per
                // tick.
                if (w != null && s >= 0f && s < 16f) {
                    var at = new Vec3(w.x - pos.x, 0.05, w.z - pos.z);
                    flat(vc, m, at, 2f + s * 0.5f, s * 0.2f, RING, 1f - s / 16f);
                    for (int k = 0; k < 4; k++) {
                        billboard(vc, m, ax, at.add(0, 0.6 + k * 1.2 + s * 0.15, 0), 2.4f - k * 0.3f,
                                burst((int) (s / 4f)), 1f - s / 16f);
                    }
                }
                // forward gust, shooting out along the facing
                float b = age - 58f;
                // The gust plays over ages 54 to 68. During the 4-tick wind-up it stays 0.5 long.
                // After that its head advances 4 per tick from 3, up to 30, with the tail kept
                // within 8 blocks behind; at b=5 it spans 15 to 23.
                if (b >= -4f && b < 10f) {
                    float yaw = e.getYRot() * Mth.DEG_TO_RAD;
                    // Turns yaw in degrees into a horizontal forward vector; yaw 0 gives +Z.
                    var fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
                    // The camera is made relative to the boss because the ribbons are built in the
                    // boss-relative pose.
                    var cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(pos);
                    float reach = b < 0f ? 0.5f : Math.min(30f, 3f + b * 4f);
                    float a = b < 0f ? 0.6f : 1f - b / 10f;
                    // The gust strip: GUST_U0..GUST_U0+GUST_W by GUST_V0..GUST_V0+GUST_H.
                    float[] uv = {0.5f, 0.5f, 1f, 0.625f};
                    for (int k = 0; k < 3; k++) {
                        var lift = new Vec3(0, 0.6 + k * 0.9, 0);
                        ribbon(vc, m, cam, lift.add(fwd.scale(Math.max(0f, reach - 8f))),
                                lift.add(fwd.scale(reach)), 3.5f, uv, a);
                    }
                }
            }
            case "ElectricDefenceBS", "CoreOutLoop" -> {
                // break leaves the switch, so there is no bolt in the second wind or without an
                // active circle.
                if (e.isSecondWind() || e.warnRadius() <= 0f) break;
                var w = e.warnCentre();
                // the bolt falls from 22 blocks above the warned spot over 22 ticks
                float stretch = Mth.clamp((time - warnSince(e)) / 22f, 0f, 1f);
                var at = new Vec3(w.x - pos.x, w.y - pos.y + 22 * (1 - stretch), w.z - pos.z);
                var cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(pos);
                // A 4-block streak ending at the head, with a glow on the head itself.
                ribbon(vc, m, cam, at.add(0, 4, 0), at, 1.4f, BULLET, 0.9f);
                billboard(vc, m, ax, at, 1.4f, CORE, 0.9f);
            }
            case "AreaAtkLoop1" -> {
                float spin = time * 0.25f;
                flat(vc, m, ground.add(0, 0.4, 0), 8f, spin, RING, 0.9f);
                flat(vc, m, ground.add(0, 1.2, 0), 6f, -spin * 1.2f, RING, 0.7f);
                for (int i = 0; i < 5; i++) {
                    float a = spin + i * Mth.TWO_PI / 5f;
                    billboard(vc, m, ax, new Vec3(Mth.cos(a) * 3.2, 1.0, Mth.sin(a) * 3.2), 1.6f,
                            swirl(3 + ((int) (time / 2f + i)) % 4), 0.85f);
                }
            }
            case "RushAtkLoop" -> {
                // Horizontal movement since the previous tick. Below 0.01 blocks per tick, no
                // trails are drawn.
                var v = new Vec3(e.getX() - e.xo, 0, e.getZ() - e.zo);
                if (v.lengthSqr() > 0.0001) {
                    var back = v.normalize().scale(-1);
                    var cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(pos);
                    // Repeats about every 8.3 ticks and slides the uv window below.
                    float scroll = time * 0.12f % 1f;
                    // four trails streaming behind the dash, staggered sideways and upward
                    for (int i = 0; i < 4; i++) {
                        // yRot by about a quarter turn turns the backward vector sideways. The
                        // offsets (i-1.5)·0.7 give -1.05, -0.35, 0.35 and 1.05, at heights from
                        // 0.8 up to 2.9.
                        var a = new Vec3(0, 0.8 + i * 0.7, 0).add(back.yRot(1.57f).scale((i - 1.5) * 0.7));
                        // A 0.25-wide u window whose start slides from 0.5 to 0.75 with the
                        // scroll, so the texture appears to stream along the trail.
                        float[] uv = {0.5f + scroll * 0.5f * 0.5f, 0.5f, 0.5f + scroll * 0.5f * 0.5f + 0.25f,
                                0.625f};
                        // Each trail runs from 5 blocks behind the boss to 0.5 behind.
                        ribbon(vc, m, cam, a.add(back.scale(5.0)), a.add(back.scale(0.5)), 0.9f, uv, 0.85f);
                    }
                }
            }
            case "AreaAtkAS1", "AreaAtkLoop2" -> {
                float spin = time * 0.22f;
                for (int i = 0; i < 6; i++) {
                    float a = spin + i * Mth.TWO_PI / 6f;
                    // Six swirls circle at radius 5, each cycling frames 3-6 with its own frame
                    // offset.
                    billboard(vc, m, ax, new Vec3(Mth.cos(a) * 5f, 1.4, Mth.sin(a) * 5f), 2.2f,
                            swirl(3 + ((int) (time / 2f + i)) % 4), 0.9f);
                }
                flat(vc, m, ground, 14f, -spin, RING, 0.7f);
                flat(vc, m, ground, 9f, spin * 1.3f, RING, 0.5f);
            }
            case "SingleAtk" -> {
                // The impact plays over ages 29 to 43, reusing the last stored warning centre.
                float s = age - 29f;
                var w = LAST_WARN.get(e);
                if (w != null && s >= 0f && s < 14f) {
                    var at = new Vec3(w.x - pos.x, 0.08, w.z - pos.z);
                    flat(vc, m, at, 1f + s * 0.6f, s * 0.1f, RING, 1f - s / 14f);
                    billboard(vc, m, ax, at.add(0, 0.8, 0), 2.5f + s * 0.25f, burst((int) (s / 3.5f)),
                            1f - s / 15f);
                }
            }
            case "Blink" -> {
                // Two bursts starting at ages 16 and 28, each lasting 10 ticks.
                for (int start : new int[]{16, 28}) {
                    float s = age - start;
                    if (s >= 0f && s < 10f) {
                        billboard(vc, m, ax, core, 2.5f + s * 0.3f, burst((int) (s / 2.5f)), 1f - s / 11f);
                    }
                }
            }
            case "DyingBS" -> {
                if (age < 20f) {
                    // The ring grows from 2 to 12 across while fading out over the first 20 ticks.
                    flat(vc, m, ground, 2f + age * 0.5f, age * 0.1f, RING, 1f - age / 20f);
                }
            }
            default -> {
            }
        }
    }

    // ---------------- projectiles and summons ----------------

    /** A spinning cone of ribbon bands, a swirl at its foot and sparks rising around it. */
    public static void drawTornado(WindTornado t, float partial, PoseStack pose,
                                   MultiBufferSource buffers) {
        if (LateFx.skipShadow()) return;
        var vc = buffer(buffers);
        var m = pose.last().pose();
        var ax = camAxes();
        float age = t.tickCount + partial;
        // Fades in over the first 12 ticks and out between ticks 145 and 160; age 6 and age 152.5
        // both give 0.5. Nothing is drawn once life reaches 0.
        float life = Mth.clamp(Math.min(age / 12f, (160f - age) / 15f), 0f, 1f);
        if (life <= 0f) return;
        int levels = 9;
        int sides = 14;
        // Nine stacked bands of 14 quads each (126 quads), with the whole cone's height scaled by
        // life.
        float height = 5.2f * life;
        for (int l = 0; l < levels; l++) {
            float y0 = height * l / levels;
            float y1 = height * (l + 1) / levels;
            // The radius widens 0.3 per block of height, so at full life the top band reaches 0.45
            // + 0.3·5.2 ≈ 2.01.
            float r0 = (0.45f + 0.3f * y0) * life;
            float r1 = (0.45f + 0.3f * y1) * life;
            // Higher bands spin slower and start 0.4 rad further round, which twists the cone.
            float rot = age * (0.35f - l * 0.02f) + l * 0.4f;
            float vScroll = (age * 0.04f + l * 0.13f) % 1f;
            for (int s = 0; s < sides; s++) {
                float a0 = rot + s * Mth.TWO_PI / sides;
                float a1 = rot + (s + 1) * Mth.TWO_PI / sides;
                // u wraps the left half of the atlas once around the circumference.
                float u0 = 0f + 0.5f * s / sides;
                float u1 = 0f + 0.5f * (s + 1) / sides;
                // Each band takes 1/9 of the 0.5..0.75 strip, offset by a per-band scroll and
                // wrapped by the modulo. v1 is one band-height below v0.
                float v0 = 0.5f + 0.25f * (1f - ((float) (l + 1) / levels + vScroll) % 1f);
                float v1 = v0 + 0.25f / levels;
                float alpha = 0.85f * life * (l == levels - 1 ? 0.5f : 1f); // top level fainter
                // Bottom corners at y0 and r0 take v1; the top corners at y1 and r1 take v0.
                FxDraw.vertexAlpha(vc, m, Mth.cos(a0) * r0, y0, Mth.sin(a0) * r0, u0, v1, WHITE, alpha);
                FxDraw.vertexAlpha(vc, m, Mth.cos(a1) * r0, y0, Mth.sin(a1) * r0, u1, v1, WHITE, alpha);
                FxDraw.vertexAlpha(vc, m, Mth.cos(a1) * r1, y1, Mth.sin(a1) * r1, u1, v0, WHITE, alpha);
                FxDraw.vertexAlpha(vc, m, Mth.cos(a0) * r1, y1, Mth.sin(a0) * r1, u0, v0, WHITE, alpha);
            }
        }
        flat(vc, m, new Vec3(0, 0.05, 0), 3.2f * life, -age * 0.2f, swirl(3 + ((int) (age / 3f)) % 4),
                0.85f * life);
        for (int i = 0; i < 7; i++) {
            // Seven sparks a seventh of a cycle apart, each climbing the full height in 40 ticks
            // on a radius that widens with height like the cone.
            float ph = (age * 0.025f + i / 7f) % 1f;
            float a = age * 0.3f + i * 0.9f;
            float y = ph * height;
            float r = (0.6f + 0.3f * y) * life;
            billboard(vc, m, ax, new Vec3(Mth.cos(a) * r, y, Mth.sin(a) * r), 0.4f, spark(i + (int) age), life);
        }
    }

    /** Kind 1: a pulsing orb with the Anemo mark; otherwise a glowing core with orbiting sparks. */
    public static void drawOrb(WindOrb o, float partial, PoseStack pose, MultiBufferSource buffers) {
        if (LateFx.skipShadow()) return;
        var vc = buffer(buffers);
        var m = pose.last().pose();
        var ax = camAxes();
        float time = o.tickCount + partial;
        // The centre bobs between 0.35 and 0.65 above the origin.
        var c = new Vec3(0, 0.5 + 0.15 * Mth.sin(time * 0.1f), 0);
        // Only the non-kind-1 path reads this: 1.6 for kind 0, 1.1 for any other kind.
        float big = o.kind() == 0 ? 1.6f : 1.1f;
        if (o.kind() == 1) {
            float pulse = 1f + 0.06f * Mth.sin(time * 0.15f);
            billboard(vc, m, ax, c, 1.5f * pulse, ORB, 0.85f);
            billboard(vc, m, ax, c, 2.4f, swirl(((int) (time / 3f)) % 8), 0.5f);
            // The mark uses its own texture and render type, on the same target as the atlas, with
            // uv covering the whole image.
            var icon = target(buffers).getBuffer(FxRenderTypes.translucent(ANEMO_ICON));
            billboard(icon, m, ax, c, 1f * pulse, new float[]{0f, 0f, 1f, 1f}, 0.95f);
            return;
        }
        billboard(vc, m, ax, c, big + 0.15f * Mth.sin(time * 0.2f), CORE, 1f);
        billboard(vc, m, ax, c, big * 1.9f, swirl(((int) (time / 3f)) % 8), 0.75f);
        for (int i = 0; i < 4; i++) {
            float a = time * 0.12f + i * Mth.HALF_PI;
            billboard(vc, m, ax, c.add(Mth.cos(a) * big, Mth.sin(a * 1.3f) * 0.3, Mth.sin(a) * big), 0.35f,
                    spark(i + (int) time), 0.9f);
        }
    }

    /** A ground ring with four ribbons rising up the updraft's height. */
    public static void drawUpdraft(WindUpdraft u, float partial, PoseStack pose,
                                   MultiBufferSource buffers) {
        if (LateFx.skipShadow()) return;
        var vc = buffer(buffers);
        var m = pose.last().pose();
        float time = u.tickCount + partial;
        // Fades in over 8 ticks and out over the last 10 ticks before u.life(); nothing is drawn
        // once this reaches 0.
        float life = Mth.clamp(Math.min(time / 8f, (u.life() - time) / 10f), 0f, 1f);
        if (life <= 0f) return;
        float h = u.height();
        // The camera is made relative to the updraft to match the entity-relative pose.
        var cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .subtract(u.getPosition(partial));
        flat(vc, m, new Vec3(0, 0.06, 0), 3f, time * 0.1f, RING, 0.8f * life);
        for (int k = 0; k < 4; k++) {
            float a = time * 0.05f + k * Mth.HALF_PI;
            var base = new Vec3(Mth.cos(a) * 0.9, 0, Mth.sin(a) * 0.9);
            // Four ribbons a quarter-cycle apart, each climbing from the foot to the top in about
            // 16.7 ticks.
            float ph = (time * 0.06f + k * 0.25f) % 1f;
            float y0 = ph * h;
            // Each ribbon is 2.5 long but is cut off at the updraft's height.
            float y1 = Math.min(h, y0 + 2.5f);
            float[] uv = {0.5f, 0.5f, 0.75f, 0.625f};
            ribbon(vc, m, cam, base.add(0, y0, 0), base.add(0, y1, 0), 0.5f, uv,
                    0.8f * life * (1f - ph * 0.5f));
        }
    }

    public static void shockwave(HypostasisEntity e) {
        var level = Minecraft.getInstance().level;
        // Queued in world space with size 6.5 and the current game time. With no level, nothing is
        // queued.
        if (level != null) WAVES.add(new Burst(e.position(), 6.5f, level.getGameTime()));
    }

    /**
     * Drained by onRenderLevel once an entry is more than 12 ticks old.
     */
    private static final List<Burst> WAVES = new ArrayList<>();

    public static void drawBullet(WindBullet b, float partial, PoseStack pose,
                                  MultiBufferSource buffers) {
        if (LateFx.skipShadow()) return;
        var vc = buffer(buffers);
        var m = pose.last().pose();
        var v = b.getDeltaMovement();
        // A bullet that isn't moving has no flight direction and draws nothing.
        if (v.lengthSqr() < 1e-6) return;
        var dir = v.normalize();
        var cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(b.getPosition(partial));
        // A trail ribbon along the flight direction plus a spark at the head.
        ribbon(vc, m, cam, dir.scale(-2.2), dir.scale(0.35), 1.1f, BULLET, 1f);
        // The spark frame comes from tickCount, wrapped by spark's floorMod.
        billboard(vc, m, camAxes(), Vec3.ZERO, 0.6f, spark(b.tickCount), 1f);
    }

    // ---------------- one-shot bursts and shockwaves ----------------

    private record Burst(Vec3 at, float size, long start) {}

    private static final List<Burst> BURSTS = new ArrayList<>();

    public static void burstAt(Vec3 at, float size) {
        var level = Minecraft.getInstance().level;
        // With no level, the burst is dropped.
        if (level != null) BURSTS.add(new Burst(at, size, level.getGameTime()));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Runs only at the after-particles stage, once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Returns before touching any buffers when both queues are empty.
        if (BURSTS.isEmpty() && WAVES.isEmpty()) return;
        var mc = Minecraft.getInstance();
        // Clearing the queues here keeps old entries from playing once a level is loaded again.
        if (mc.level == null) {
            BURSTS.clear();
            WAVES.clear();
            return;
        }
        if (LateFx.skipShadow()) return;
        long now = mc.level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        var cam = event.getCamera().getPosition();
        boolean late = LateFx.deferring();
        // The main buffer source is flushed at the end of this method; LateFx's source is not.
        var buffers = late ? LateFx.source(false) : mc.renderBuffers().bufferSource();
        var vc = buffer(buffers);
        var m = event.getPoseStack().last().pose();
        var ax = camAxes();

        // Shockwaves: two expanding rings over 12 ticks.
        var waves = WAVES.iterator();
        while (waves.hasNext()) {
            var b = waves.next();
            // Ticks since the entry was queued, plus the partial tick. Negative values are kept
            // but not drawn; entries past 12 ticks are removed.
            float t = (now - b.start) + partial;
            if (t > 12 || t < 0) {
                if (t > 12) waves.remove();
                continue;
            }
            var rel = b.at.subtract(cam);
            // The radius grows from 1 to 1 + size, so a 6.5 shockwave reaches 7.5 by tick 12. The
            // second ring is a little smaller, a block higher and counter-rotating.
            float r = 1f + (t / 12f) * b.size;
            flat(vc, m, rel.add(0, 0.3, 0), r * 2f, t * 0.1f, RING, 1f - t / 12f);
            flat(vc, m, rel.add(0, 1.3, 0), r * 1.7f, -t * 0.1f, RING, 0.7f * (1f - t / 12f));
        }
        var it = BURSTS.iterator();
        while (it.hasNext()) {
            var b = it.next();
            float t = (now - b.start) + partial;
            if (t > 10 || t < 0) {
                if (t > 10) it.remove();
                continue;
            }
            var rel = b.at.subtract(cam);
            // Grows 0.25 per tick, steps through frames 0-3 every 2.5 ticks, and fades to about
            // 0.09 before removal at tick 10.
            billboard(vc, m, ax, rel, b.size + t * 0.25f, burst((int) (t / 2.5f)), 1f - t / 11f);
        }
        // Only the atlas render type is flushed, and only for the main source; deferred records
        // are left to LateFx.
        if (!late) buffers.endBatch(FxRenderTypes.translucent(ATLAS));
    }
}
