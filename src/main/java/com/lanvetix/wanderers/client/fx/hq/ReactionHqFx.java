package com.lanvetix.wanderers.client.fx.hq;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvetix.wanderers.client.fx.ColumbinaFx;
import com.lanvetix.wanderers.client.fx.FxDraw;
import com.lanvetix.wanderers.client.fx.FxRenderTypes;
import com.lanvetix.wanderers.companion.combat.Element;
import com.lanvetix.wanderers.companion.combat.ReactionFx;
import com.lanvetix.wanderers.network.ReactionFxPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Plays the HQ effects loaded by {@link ReactionHq}: each played effect is an instance at a
 * position and yaw (following its entity, or moved by a {@link Mover}), whose emitters spawn
 * particles over their timeline; particles live, move and fade by the emitter's settings and are
 * drawn as camera-facing sprites. Reaction payloads from the server arrive at {@link #receive}.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class ReactionHqFx {
    private ReactionHqFx() {}

    /** Emitters switched off for tuning, keyed "effect:emitter". */
    public static final Set<String> SKIP = new HashSet<>();
    /** The most an emitter's HDR brightness may scale its colour. */
    public static float HDR_CAP = 8f;

    /** Moves a playing effect: where its feet are and which way it faces at an age in ticks. */
    public interface Mover {
        /** Null when there is no position (the effect stays where it was). */
        @Nullable Vec3 feet(float age);
        float yaw(float age);
    }

    private static final class Particle {
        final ReactionHq.Emitter emitter;
        double x, y, z, vx, vy, vz;
        float age, life, size, roll, spin;

        Particle(ReactionHq.Emitter emitter) {
            this.emitter = emitter;
        }
    }

    private static final class Instance {
        final ReactionHq.Effect fx;
        final int entityId;
        @Nullable final Mover mover;
        Vec3 at;
        float yaw;
        /** Game tick the effect was added. */
        long base;
        /** Ticks after {@link #base} of age 0 (a negative delay starts the effect part-way through). */
        final float start;
        /** For held effects: the tick the hold lapses; otherwise unused. */
        long holdUntil = Long.MIN_VALUE;
        @Nullable ReactionFx.Kind kind;
        final float[] emitted;
        final List<Particle> particles = new ArrayList<>();

        Instance(ReactionHq.Effect fx, int entityId, Vec3 at, float yaw, float start, @Nullable Mover mover) {
            this.fx = fx;
            this.entityId = entityId;
            this.at = at;
            this.yaw = yaw;
            this.start = start;
            this.mover = mover;
            this.emitted = new float[fx.emitters.size()];
        }

        boolean held(long now) {
            return holdUntil != Long.MIN_VALUE && holdUntil > now;
        }
    }

    private static final List<Instance> LIVE = new ArrayList<>();
    private static final Map<String, Instance> HELD = new HashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();
    @Nullable private static ClientLevel owner;

    /** Plays an effect once at a position; a positive delay waits, a negative one starts part-way. */
    public static void play(@Nullable ReactionHq.Effect fx, int entityId, Vec3 at, float yaw, float delay) {
        add(fx, entityId, at, yaw, delay, null);
    }

    /** Plays an effect carried along by a mover. */
    public static void play(@Nullable ReactionHq.Effect fx, Vec3 at, float yaw, float delay, Mover mover) {
        add(fx, -1, at, yaw, delay, mover);
    }

    /**
     * Keeps a state effect alive under {@code key} for {@code ticks} more ticks: the first call
     * starts it, later calls move it and extend the hold.
     */
    public static void hold(String key, @Nullable ReactionHq.Effect fx, int entityId, Vec3 at, float yaw, int ticks) {
        Instance in = HELD.get(key);
        ClientLevel level = Minecraft.getInstance().level;
        if (fx == null || level == null) return;
        if (in == null || in.fx != fx || !LIVE.contains(in)) {
            in = add(fx, entityId, at, yaw, 0f, null);
            if (in == null) return;
            HELD.put(key, in);
        }
        in.at = at;
        in.yaw = yaw;
        in.holdUntil = level.getGameTime() + ticks;
    }

    /** The centres of the states of this kind that reaction payloads started and still hold. */
    public static List<Vec3> stateCentres(ReactionFx.Kind kind) {
        List<Vec3> out = new ArrayList<>();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return out;
        for (Instance in : LIVE) if (in.kind == kind && in.held(level.getGameTime())) out.add(in.at);
        return out;
    }

    /** Drops every playing effect. */
    public static void clear() {
        LIVE.clear();
        HELD.clear();
    }

    /**
     * The top of the surface in the column at (x, z), searched from a little above y down to a
     * little below it: the first fluid or solid block's top, or NaN when the column is open.
     */
    public static double surfaceTop(double x, double y, double z) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return Double.NaN;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x), bz = Mth.floor(z), by = Mth.floor(y);
        for (int yy = by + 3; yy >= by - 6; yy--) {
            BlockState state = level.getBlockState(pos.set(bx, yy, bz));
            if (!state.getFluidState().isEmpty() || state.isSolid()) return yy + 1.0;
        }
        return Double.NaN;
    }

    /** A reaction from the server: icons, the ocean floor, or the kind's HQ effect. */
    public static void receive(ReactionFxPayload p) {
        ReactionFx.Kind[] kinds = ReactionFx.Kind.values();
        if (p.kind() < 0 || p.kind() >= kinds.length) return;
        ReactionFx.Kind kind = kinds[p.kind()];
        switch (kind) {
            case AURA_ICON, REACTION_ICONS, GAG_ICON -> {
                ElementIcons.receive(p);
                return;
            }
            case COL_DOMAIN_FLOOR -> {
                MoonOceanFloor.receive(p);
                return;
            }
            default -> { }
        }
        Element[] elements = Element.values();
        Element element = p.element() >= 0 && p.element() < elements.length ? elements[p.element()] : Element.PHYSICAL;
        boolean lunar = (p.flags() & ReactionFx.FLAG_LUNAR) != 0;
        ReactionHq.Effect fx = ReactionHq.kitEffectFor(kind, element, lunar);
        if (fx == null && ReactionHq.get() != null) fx = ReactionHq.get().effectFor(kind, element, lunar);
        Vec3 at = new Vec3(p.x(), p.y(), p.z());
        if (fx == null) {
            // Without an HQ effect, the base Columbina kinds are drawn plainly.
            if ((ColumbinaFx.BASE_MASK & kind.bit()) != 0) ColumbinaFx.play(kind, at);
            return;
        }
        if (!fx.state) {
            play(fx, p.entityId(), at, 0f, 0f);
            return;
        }
        // A state lasts param ticks and is ended by a payload with param <= 0.
        String key = kind + "@" + (p.entityId() >= 0 ? "e" + p.entityId() : at.toString());
        if (p.param() <= 0f) {
            Instance in = HELD.remove(key);
            if (in != null) in.holdUntil = 0L;
            return;
        }
        hold(key, fx, p.entityId(), at, 0f, (int) p.param());
        Instance in = HELD.get(key);
        if (in != null) in.kind = kind;
    }

    @Nullable
    private static Instance add(@Nullable ReactionHq.Effect fx, int entityId, Vec3 at, float yaw, float delay,
                                @Nullable Mover mover) {
        ClientLevel level = Minecraft.getInstance().level;
        if (fx == null || level == null) return null;
        if (owner != level) {
            clear();
            owner = level;
        }
        Instance in = new Instance(fx, entityId, at, yaw, delay, mover);
        in.base = level.getGameTime();
        LIVE.add(in);
        return in;
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        if (mc.isPaused()) return;
        long now = mc.level.getGameTime();
        for (Iterator<Instance> it = LIVE.iterator(); it.hasNext(); ) {
            Instance in = it.next();
            float age = (now - in.base) - in.start;
            if (age < 0) continue;
            place(in, age, mc);
            boolean held = in.held(now);
            for (int i = 0; i < in.fx.emitters.size(); i++) {
                ReactionHq.Emitter e = in.fx.emitters.get(i);
                if (SKIP.contains(in.fx.name + ":" + i)) continue;
                emit(in, e, i, age, held);
            }
            for (Iterator<Particle> pi = in.particles.iterator(); pi.hasNext(); ) {
                Particle p = pi.next();
                if (++p.age >= p.life && !(held && p.emitter.hold)) {
                    pi.remove();
                    continue;
                }
                p.vy -= p.emitter.gravity * 0.04;
                p.vx *= p.emitter.drag;
                p.vy *= p.emitter.drag;
                p.vz *= p.emitter.drag;
                p.x += p.vx;
                p.y += p.vy;
                p.z += p.vz;
                p.roll += p.spin;
            }
            if (!held && age > in.fx.span && in.particles.isEmpty()) it.remove();
        }
        HELD.values().removeIf(in -> !LIVE.contains(in));
    }

    /** Follows the entity or the mover, when the effect follows at all. */
    private static void place(Instance in, float age, Minecraft mc) {
        if (in.mover != null) {
            Vec3 feet = in.mover.feet(age);
            if (feet != null) {
                in.at = feet;
                in.yaw = in.mover.yaw(age);
            }
        } else if (in.fx.follow && in.entityId >= 0) {
            Entity e = mc.level.getEntity(in.entityId);
            if (e != null && !e.isRemoved()) in.at = e.position();
        }
    }

    /** Spawns this tick's particles: a burst at the delay, or a stream at a rate over the duration. */
    private static void emit(Instance in, ReactionHq.Emitter e, int index, float age, boolean held) {
        float local = age - e.delay;
        if (local < 0) return;
        int n;
        if (e.rate > 0) {
            if (local >= Math.max(1f, e.dur) && !held) return;
            in.emitted[index] += e.rate;
            n = (int) in.emitted[index];
            in.emitted[index] -= n;
        } else {
            if (in.emitted[index] > 0) return;
            in.emitted[index] = 1;
            n = Math.max(1, e.count);
        }
        float scale = in.fx.scale;
        double yawRad = Math.toRadians(in.yaw);
        for (int k = 0; k < n; k++) {
            Particle p = new Particle(e);
            p.life = Math.max(1f, Mth.lerp(RANDOM.nextFloat(), e.lifeA, e.lifeB));
            p.size = Mth.lerp(RANDOM.nextFloat(), e.sizeA, e.sizeB) * scale;
            double ang = RANDOM.nextDouble() * Math.PI * 2 + yawRad;
            double rad = Mth.lerp(RANDOM.nextFloat(), e.radA, e.radB) * scale;
            double dx = Math.cos(ang), dz = Math.sin(ang);
            p.x = in.at.x + dx * rad;
            p.y = in.at.y + Mth.lerp(RANDOM.nextFloat(), e.yA, e.yB) * scale;
            p.z = in.at.z + dz * rad;
            double speed = Mth.lerp(RANDOM.nextFloat(), e.speedA, e.speedB) * scale / 20.0;
            p.vx = dx * speed;
            p.vz = dz * speed;
            p.vy = Mth.lerp(RANDOM.nextFloat(), e.upA, e.upB) * scale / 20.0;
            p.roll = e.randomRoll ? RANDOM.nextFloat() * Mth.TWO_PI : 0f;
            p.spin = Mth.lerp(RANDOM.nextFloat(), e.spinA, e.spinB) / 20f;
            in.particles.add(p);
        }
    }

    /** Draws every live particle once a frame, with the particles of the level. */
    @SubscribeEvent
    static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        FlipbookHq.tick();
        if (LIVE.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack ps = new PoseStack();
        float[] rgb = new float[3];
        for (Instance in : LIVE) {
            for (Particle p : in.particles) {
                ReactionHq.Emitter e = p.emitter;
                if (e.tex == null) continue;
                float f = Mth.clamp(p.age / p.life, 0f, 1f);
                float alpha = e.alpha * Mth.clamp(f / Math.max(1e-3f, e.fadeIn), 0f, 1f)
                        * Mth.clamp((1f - f) / Math.max(1e-3f, e.fadeOut), 0f, 1f);
                float hdr = Math.min(e.hdr, HDR_CAP);
                for (int c = 0; c < 3; c++) {
                    float to = e.color2 != null ? e.color2[c] : e.color[c];
                    rgb[c] = Mth.lerp(f, e.color[c], to) * hdr;
                }
                float size = p.size * Mth.lerp(f, e.grow0, e.grow1);
                var vc = buffers.getBuffer(e.additive ? FxRenderTypes.additive(e.tex) : FxRenderTypes.translucent(e.tex));
                FxDraw.sprite(vc, ps, p.x - cam.x, p.y - cam.y, p.z - cam.z, size, p.roll, rgb, alpha);
            }
        }
        buffers.endBatch();
    }
}
