/*
 * Draws the field, summon, heal and dissolve effects around a kurage every frame. render only
 * wraps renderUntimed in FxProfiler timing. renderUntimed keeps a State per entity in a weak map
 * and turns changes in the heal pulse counter and the dissolving flag into start times. It then
 * builds a fade-in and fade-out factor and draws each effect into an additive buffer for its
 * texture. All geometry helpers end in vertex, and ground height comes from a downward ray cast
 * reused for the rest of the tick.
 */
package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.companion.BakeKurageEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Kurage field effects, drawn with additive {@link FxRenderTypes}:
 * {@code aura} (filled heal field), {@code glow} (pulse, glints),
 * {@code ring} (radius / dissolve decal), {@code wall} + {@code streak} (heal
 * bloom: dome wall, sparks), {@code beam} (summon column), {@code fish}
 * (summon fish).
 */
public final class KurageFieldFx {

    /**
     * Builds a texture location under the wanderers namespace, so tex("ring") gives
     * wanderers:textures/entity/kurage_fx/ring.png.
     */
    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("wanderers", "textures/entity/kurage_fx/" + name + ".png");
    }

    private static final ResourceLocation AURA = tex("aura");
    private static final ResourceLocation BEAM = tex("beam");
    private static final ResourceLocation FISH = tex("fish");
    private static final ResourceLocation GLOW = tex("glow");
    private static final ResourceLocation RING = tex("ring");
    private static final ResourceLocation STREAK = tex("streak");
    private static final ResourceLocation WALL = tex("wall");

    /**
     * RGB triples in the range 0 to 1; vertex scales them by alpha before writing.
     */
    private static final float[] CYAN = { 0.42f, 0.82f, 1.0f };
    private static final float[] AQUA = { 0.62f, 0.95f, 1.0f };
    private static final float[] PINK = { 1.0f, 0.58f, 0.86f };
    private static final float[] WHITE = { 1.0f, 1.0f, 1.0f };

    /**
     * Heights relative to the entity origin: BELL_Y places the dissolve glow and sets the beam
     * top, and DEFAULT_GROUND is used when the ground ray hits nothing.
     */
    private static final float BELL_Y = 1.1f;
    private static final float DEFAULT_GROUND = -1.3f;
    // Flat quads are lifted 3 cm so they are not buried in the ground surface.
    private static final float GROUND_LIFT = 0.03f;

    /**
     * Durations in ticks, since age is tickCount plus partialTick.
     */
    private static final float SUMMON_FADE_IN = 10f;
    private static final float BEAM_LIFE = 30f;
    private static final float RIPPLE_LIFE = 18f;
    private static final float RIPPLE_BIG_LIFE = 14f;
    private static final float FISH_LIFE = 18f;
    private static final float WAVE_LIFE = 30f;
    private static final float BOX_LIFE = 26f;
    private static final float TRAIL_LIFE = 18f;
    private static final float AROUND_LIFE = 30f;
    private static final float DISSOLVE_LIFE = 18f;

    /**
     * Packed full block and sky light, so the effects ignore world lighting.
     */
    private static final int LIGHT = 0x00F000F0;

    /**
     * Per-kurage transients, stored as elapsed-since-event timestamps. Weak keys
     * so entities that despawn vanish from the map on their own.
     */
    private static final Map<BakeKurageEntity, State> STATES = new WeakHashMap<>();

    /**
     * Mutable per-entity timing and cache, touched only by renderUntimed and groundDy.
     */
    private static final class State {
        /**
         * Last heal pulse counter seen; any change starts a new pulse.
         */
        int lastPulse;
        /**
         * Starting far in the past makes sinceHeal at least 1000, so no flash or wave plays before
         * a real pulse.
         */
        float pulseStart = -1000f;
        /** -1 = not dissolving */
        float dissolveStart = -1f;
        /**
         * True only when the state is first made in the entity's first 5 ticks with counter 0; it
         * gates both the summon effects and the fade-in.
         */
        boolean summonSeen;
        // Ground is re-probed at most once per tick, not per frame, and every frame reuses it.
        int groundTick = -1;
        /**
         * Vertical offset from the entity's Y to the ground, so negative when ground is below.
         */
        float groundDy = DEFAULT_GROUND;
    }

    private KurageFieldFx() {
    }

    /**
     * The finally block stops the timer even if drawing throws.
     */
    public static void render(BakeKurageEntity e, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        long t0 = FxProfiler.start();
        try {
            renderUntimed(e, partialTick, poseStack, buffers);
        } finally {
            FxProfiler.stop("kurage_field", t0);
        }
    }

    private static void renderUntimed(BakeKurageEntity e, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        float age = e.tickCount + partialTick;
        // Seeding lastPulse with the current counter keeps a kurage first seen mid-life from
        // playing a heal pulse at once.
        State s = STATES.computeIfAbsent(e, k -> {
            State n = new State();
            n.lastPulse = k.getHealPulseCounter();
            n.summonSeen = k.tickCount < 5 && n.lastPulse == 0;
            return n;
        });

        int pulse = e.getHealPulseCounter();
        // Any change of value counts as a pulse, not just an increase, and it restarts the pulse
        // timers at the current age.
        if (pulse != s.lastPulse) {
            s.lastPulse = pulse;
            s.pulseStart = age;
        }
        // The start is recorded once and never cleared, so the fade-out continues even if
        // isDissolving later returns false.
        if (e.isDissolving() && s.dissolveStart < 0f) {
            s.dissolveStart = age;
        }

        float gy = groundDy(e, s);
        float radius = (float) e.getHealRadius();
        // Smoothstep over the first 10 ticks for summoned kurages: at age 2.5 the input is 0.25
        // and in is 0.15625. Otherwise in is 1.
        float in = s.summonSeen ? smooth(Mth.clamp(age / SUMMON_FADE_IN, 0f, 1f)) : 1f;
        // Linear from 1 to 0 over 18 ticks after dissolving starts: 9 ticks in gives 0.5.
        float out = s.dissolveStart < 0f ? 1f : 1f - Mth.clamp((age - s.dissolveStart) / DISSOLVE_LIFE, 0f, 1f);
        float life = in * out;
        // A fully faded kurage draws nothing at all.
        if (life <= 0.001f) {
            return;
        }

        PoseStack.Pose pose = poseStack.last();
        Matrix4f m = pose.pose();

        float sinceHeal = age - s.pulseStart;
        // Falls linearly from 1 to 0 over 14 ticks after a pulse, so 7 ticks after gives 0.5.
        float healFlash = sinceHeal < RIPPLE_BIG_LIFE ? 1f - sinceHeal / RIPPLE_BIG_LIFE : 0f;

        // --- Constant field: slow, continuous-looking azure wash ---
        float auraR = radius * (0.85f + 0.15f * in);
        // The aura grows from 0.85 to 1.0 of the heal radius as the summon fades in, and turns
        // slowly by 0.004 rad per tick. Its alpha rises from 0.42 toward 0.87 during a heal flash.
        flatQuad(m, buffers.getBuffer(FxRenderTypes.additive(AURA)), 0f, gy + GROUND_LIFT, 0f, auraR, age * 0.004f, CYAN,
                (0.42f + 0.45f * healFlash) * life);

        // Whiter, weaker core.
        float breathe = 0.85f + 0.15f * Mth.sin(age * 0.157f);
        // breathe swings between 0.7 and 1.0 with a period of about 40 ticks. The doubled lift
        // puts the core above the aura.
        flatQuad(m, buffers.getBuffer(FxRenderTypes.additive(GLOW)), 0f, gy + GROUND_LIFT * 2f, 0f, radius * 0.45f, 0f, AQUA,
                0.30f * breathe * life);

        // --- Summon: column, fish, crown ripples ---
        if (s.summonSeen && age < SUMMON_FADE_IN + 30f) {
            // The summon window closes at age 40. The beam rises over 3 ticks and fades to zero at
            // tick 30.
            float b = envelope(age, 3f, BEAM_LIFE);
            if (b > 0f) {
                // Height is BELL_Y + 2.2 - gy, so the column runs from the ground to a fixed point
                // above the origin whatever the ground offset is.
                yBillboard(m, buffers.getBuffer(FxRenderTypes.additive(BEAM)), e, partialTick,
                        0f, gy, 0f, BELL_Y + 2.2f - gy, 0.9f, AQUA, 0.9f * b * out);
            }
            // The white ring starts at once and spreads to 0.55 of the radius over 18 ticks. The
            // cyan ring starts 2 ticks later and reaches the full radius.
            ring(m, buffers, gy, age, 0f, 18f, radius * 0.55f, WHITE, 0.8f * out);
            ring(m, buffers, gy, age, 2f, RIPPLE_BIG_LIFE, radius, CYAN, 0.9f * out);
            // A few fish circle the kurage and fade one after another.
            VertexConsumer fish = buffers.getBuffer(FxRenderTypes.additive(FISH));
            // Fish i starts 3i ticks after spawn and lives 18 ticks. The fish begin 120 degrees
            // apart, sweep 1.4 pi radians, and orbit at 0.95, 1.2 and 1.45. For example, fish 1 at
            // age 12 has p = 0.5 and full fade.
            for (int i = 0; i < 3; i++) {
                float p = (age - i * 3f) / FISH_LIFE;
                if (p <= 0f || p >= 1f) {
                    continue;
                }
                float a = i * (Mth.TWO_PI / 3f) + p * Mth.PI * 1.4f;
                float orbit = 0.95f + 0.25f * i;
                float y = 0.5f + 0.3f * (i + 1) + Mth.sin(p * Mth.PI) * 0.55f;
                float fade = Mth.sin(p * Mth.PI);
                fishQuad(m, fish, Mth.cos(a) * orbit, y, Mth.sin(a) * orbit, a, 0.55f, i == 1 ? PINK : CYAN, 0.95f * fade * out);
            }
        }

        // --- Heal pulse: bloom out to the dome ---
        if (sinceHeal >= 0f && sinceHeal < WAVE_LIFE) {
            // The wall reaches the full radius once w * 1.6 reaches 1, which is 18.75 ticks after
            // the pulse, and it fades linearly over 30 ticks.
            float w = sinceHeal / WAVE_LIFE;
            float wallR = radius * smooth(Math.min(1f, w * 1.6f));
            // 48 segments, with the wall texture repeated 12 times around.
            cylinder(m, buffers.getBuffer(FxRenderTypes.additive(WALL)), gy, wallR, 0.9f, 48, 12f, CYAN, 0.75f * (1f - w) * out);
            // The box flash is a single bright, brief fill inside the dome.
            float bw = Mth.clamp(sinceHeal / BOX_LIFE, 0f, 1f);
            if (bw < 1f) {
                // Over 26 ticks the box widens from 0.7 to 1.2 and its alpha falls with the square
                // of the remaining time. Its height runs from the ground to 2.1 above the origin.
                cylinder(m, buffers.getBuffer(FxRenderTypes.additive(WALL)), gy, 0.7f + 0.5f * bw, 2.1f - gy, 24, 4f, AQUA, 0.6f * (1f - bw) * (1f - bw) * out);
            }
            // Sparks rise straight upward.
            VertexConsumer streak = buffers.getBuffer(FxRenderTypes.additive(STREAK));
            // Seven sparks start 1.2 ticks apart and each rises 2.6 blocks over 18 ticks. Their
            // angles and distances (0.3 to 1.4) are hashed from lastPulse, so each pulse has its
            // own layout that stays the same from frame to frame.
            for (int i = 0; i < 7; i++) {
                float p = (sinceHeal - i * 1.2f) / TRAIL_LIFE;
                if (p <= 0f || p >= 1f) {
                    continue;
                }
                float a = hash(s.lastPulse * 31 + i) * Mth.TWO_PI;
                float d = 0.30f + hash(s.lastPulse * 17 + i) * 1.1f;
                float y0 = gy + p * 2.6f;
                yBillboard(m, streak, e, partialTick, Mth.cos(a) * d, y0, Mth.sin(a) * d, 1.1f, 0.12f, i % 3 == 0 ? PINK : WHITE, 0.9f * Mth.sin(p * Mth.PI) * out);
            }
            // Glint orbit.
            VertexConsumer glint = buffers.getBuffer(FxRenderTypes.additive(GLOW));
            // All ten glints share one progress value over 30 ticks. Each drifts 0.8 rad around
            // and rises 0.9 from a hashed start, at distance 1.0 to 2.4 and height 0.3 to 1.8
            // above the ground.
            for (int i = 0; i < 10; i++) {
                float p = sinceHeal / AROUND_LIFE;
                float a = hash(s.lastPulse * 13 + i) * Mth.TWO_PI + p * 0.8f;
                float d = 1.0f + hash(s.lastPulse * 7 + i) * 1.4f;
                float y = gy + 0.3f + hash(s.lastPulse * 5 + i) * 1.5f + p * 0.9f;
                sprite(glint, poseStack, Mth.cos(a) * d, y, Mth.sin(a) * d, 0.22f, i % 2 == 0 ? AQUA : PINK, 0.8f * Mth.sin(p * Mth.PI) * out);
            }
        }

        // --- Dissolve: bell glow shrinks, ring spreads ---
        if (s.dissolveStart >= 0f) {
            // The bell glow shrinks from 2.2 to 0 as d goes to 1. The ring's clock is time since
            // dissolving started, so it starts with the dissolve.
            float d = Mth.clamp((age - s.dissolveStart) / DISSOLVE_LIFE, 0f, 1f);
            sprite(buffers.getBuffer(FxRenderTypes.additive(GLOW)), poseStack, 0f, BELL_Y, 0f, 2.2f * (1f - d), WHITE, 0.9f * (1f - d));
            ring(m, buffers, gy, age - s.dissolveStart, 0f, RIPPLE_LIFE, radius * 0.4f, AQUA, 0.8f);
        }
    }

    // ----- geometry -----

    private static void ring(Matrix4f m, MultiBufferSource buffers, float gy, float t, float delay, float life, float maxR, float[] rgb, float intensity) {
        // delay shifts the start, and the ring draws only while progress is strictly between 0 and
        // 1.
        float p = (t - delay) / life;
        if (p <= 0f || p >= 1f) {
            return;
        }
        // Ease-out growth: at p = 0.5 the radius is 0.75 of maxR. Alpha falls linearly. Triple
        // lift puts rings above both the aura and the core.
        float r = maxR * (1f - (1f - p) * (1f - p));
        flatQuad(m, buffers.getBuffer(FxRenderTypes.additive(RING)), 0f, gy + GROUND_LIFT * 3f, 0f, r, 0f, rgb, intensity * (1f - p));
    }

    /**
     * Horizontal square with half-size h, rotated by roll around (cx, cz). With roll 0 the corners
     * run (-h,-h), (h,-h), (h,h), (-h,h).
     */
    private static void flatQuad(Matrix4f m, VertexConsumer vc, float cx, float y, float cz, float h, float roll, float[] rgb, float a) {
        if (a <= 0.001f || h <= 0.001f) {
            return;
        }
        float c = Mth.cos(roll) * h;
        float s = Mth.sin(roll) * h;
        vertex(vc, m, cx + (-c + s), y, cz + (-s - c), 0f, 0f, rgb, a);
        vertex(vc, m, cx + (c + s), y, cz + (s - c), 1f, 0f, rgb, a);
        vertex(vc, m, cx + (c - s), y, cz + (s + c), 1f, 1f, rgb, a);
        vertex(vc, m, cx + (-c - s), y, cz + (-s + c), 0f, 1f, rgb, a);
    }

    /** Yaw billboard: a vertical tab always facing the camera. */
    private static void yBillboard(Matrix4f m, VertexConsumer vc, BakeKurageEntity e, float pt, float px, float y0, float pz, float height, float width, float[] rgb, float a) {
        if (a <= 0.001f) {
            return;
        }
        // The direction to the camera uses the interpolated entity position plus the offset, so
        // the tab turns only about the vertical axis.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double dx = cam.x - (Mth.lerp(pt, e.xo, e.getX()) + px);
        double dz = cam.z - (Mth.lerp(pt, e.zo, e.getZ()) + pz);
        double len = Math.sqrt(dx * dx + dz * dz);
        // A camera directly above or below gives no horizontal direction, so nothing is drawn
        // rather than dividing by zero.
        if (len < 0.0001) {
            return;
        }
        // The side vector (-dz, dx) is horizontal and perpendicular to the view direction, scaled
        // to half the width.
        float sx = (float) (-dz / len) * width * 0.5f;
        float sz = (float) (dx / len) * width * 0.5f;
        float y1 = y0 + height;
        vertex(vc, m, px - sx, y0, pz - sz, 0f, 1f, rgb, a);
        vertex(vc, m, px + sx, y0, pz + sz, 1f, 1f, rgb, a);
        vertex(vc, m, px + sx, y1, pz + sz, 1f, 0f, rgb, a);
        vertex(vc, m, px - sx, y1, pz - sz, 0f, 0f, rgb, a);
    }

    private static void sprite(VertexConsumer vc, PoseStack poseStack, float x, float y, float z, float size, float[] rgb, float a) {
        if (a <= 0.001f || size <= 0.001f) {
            return;
        }
        // Push and pop keep the translation and camera rotation from leaking into later draws on
        // the same stack.
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        // Rotating by the camera orientation makes the square face the camera fully, unlike
        // yBillboard.
        poseStack.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        Matrix4f m = poseStack.last().pose();
        float h = size * 0.5f;
        vertex(vc, m, -h, -h, 0f, 0f, 1f, rgb, a);
        vertex(vc, m, h, -h, 0f, 1f, 1f, rgb, a);
        vertex(vc, m, h, h, 0f, 1f, 0f, rgb, a);
        vertex(vc, m, -h, h, 0f, 0f, 0f, rgb, a);
        poseStack.popPose();
    }

    /** Vertical fish quad lying along the orbit tangent. */
    private static void fishQuad(Matrix4f m, VertexConsumer vc, float x, float y, float z, float a, float length, float[] rgb, float alpha) {
        if (alpha <= 0.001f) {
            return;
        }
        // (-sin a, cos a) is the tangent to the orbit at angle a. The quad is as long as length
        // along it and half as tall, so 0.55 long gives 0.275 tall.
        float tx = -Mth.sin(a) * length * 0.5f;
        float tz = Mth.cos(a) * length * 0.5f;
        float h = length * 0.25f;
        vertex(vc, m, x - tx, y - h, z - tz, 0f, 1f, rgb, alpha);
        vertex(vc, m, x + tx, y - h, z + tz, 1f, 1f, rgb, alpha);
        vertex(vc, m, x + tx, y + h, z + tz, 1f, 0f, rgb, alpha);
        vertex(vc, m, x - tx, y + h, z - tz, 0f, 0f, rgb, alpha);
    }

    /** Cylinder lateral surface: the "wall" dome. */
    private static void cylinder(Matrix4f m, VertexConsumer vc, float gy, float r, float height, int segments, float uRepeat, float[] rgb, float a) {
        if (a <= 0.001f || r <= 0.01f) {
            return;
        }
        // Each segment is one quad from the lifted ground up by height. u spans 0 to uRepeat
        // around the circle, and v runs from 1 at the bottom to 0 at the top.
        float y0 = gy + GROUND_LIFT;
        float y1 = y0 + height;
        for (int i = 0; i < segments; i++) {
            float a0 = Mth.TWO_PI * i / segments;
            float a1 = Mth.TWO_PI * (i + 1) / segments;
            float x0 = Mth.cos(a0) * r;
            float z0 = Mth.sin(a0) * r;
            float x1 = Mth.cos(a1) * r;
            float z1 = Mth.sin(a1) * r;
            float u0 = uRepeat * i / segments;
            float u1 = uRepeat * (i + 1) / segments;
            vertex(vc, m, x0, y0, z0, u0, 1f, rgb, a);
            vertex(vc, m, x1, y0, z1, u1, 1f, rgb, a);
            vertex(vc, m, x1, y1, z1, u1, 0f, rgb, a);
            vertex(vc, m, x0, y1, z0, u0, 0f, rgb, a);
        }
    }

    /**
     * The normal is always up, and every vertex uses full-bright light and no overlay.
     */
    private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, float z, float u, float v, float[] rgb, float a) {
        // Premultiplied by alpha (see FxRenderTypes).
        vc.addVertex(m, x, y, z).setColor(rgb[0] * a, rgb[1] * a, rgb[2] * a, 1f).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LIGHT).setNormal(0f, 1f, 0f);
    }

    /** Ground offset below the entity, or {@link #DEFAULT_GROUND} when no block is hit. */
    private static float groundDy(BakeKurageEntity e, State s) {
        // Repeated frames within one tick reuse the cached offset.
        if (s.groundTick == e.tickCount) {
            return s.groundDy;
        }
        s.groundTick = e.tickCount;
        // The ray runs from 0.5 above to 6 below the entity against block colliders and any fluid,
        // so a fluid surface also counts as ground. A hit at 62.7 under an entity at 64.0 gives
        // -1.3.
        Vec3 from = e.position().add(0, 0.5, 0);
        Vec3 to = e.position().add(0, -6.0, 0);
        BlockHitResult hit = e.level().clip(
                new ClipContext(from, to, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.ANY, e));
        s.groundDy = hit.getType() == HitResult.Type.MISS ? DEFAULT_GROUND : (float) (hit.getLocation().y - e.getY());
        return s.groundDy;
    }

    /**
     * Linear rise then linear fall, and 0 outside the open range 0 to life. With rise 3 and life
     * 30, t = 1.5 gives 0.5 and t = 16.5 also gives 0.5.
     */
    private static float envelope(float t, float rise, float life) {
        if (t <= 0f || t >= life) {
            return 0f;
        }
        return t < rise ? t / rise : 1f - (t - rise) / (life - rise);
    }

    /**
     * Smoothstep: 0 and 1 map to themselves, and 0.25 maps to 0.15625.
     */
    private static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }

    /** Deterministic hash: stable frame to frame. */
    private static float hash(int n) {
        // Integer mixing that wraps on overflow as Java int arithmetic does. Masking the sign bit
        // and dividing maps the result into 0 to 1.
        n = (n << 13) ^ n;
        n = n * (n * n * 15731 + 789221) + 1376312589;
        return (n & 0x7fffffff) / (float) 0x7fffffff;
    }
}
