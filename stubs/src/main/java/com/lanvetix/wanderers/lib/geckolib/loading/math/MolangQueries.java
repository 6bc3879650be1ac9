// Stand-in for GeckoLib's loading.math.MolangQueries, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.loading.math;

import com.lanvetix.wanderers.lib.geckolib.loading.math.function.MathFunction;
import java.util.Locale;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

/**
 * Molang variables and functions. Variables are read from the actor being animated (set around each
 * animation tick); functions are registered by name, the ysm.* ones by the library at start.
 */
public final class MolangQueries {
    private static final Map<String, ToDoubleFunction<Actor<?>>> VARIABLES = new ConcurrentHashMap<>();
    private static final Map<String, Function<MathValue[], MathFunction>> FUNCTIONS = new ConcurrentHashMap<>();
    private static final ThreadLocal<Actor<?>> CURRENT = new ThreadLocal<>();
    private static final Map<Object, Map<String, Double>> ASSIGNED = new WeakHashMap<>();

    private MolangQueries() {
    }

    /** What an animation is evaluated for: the animatable and the clip time in ticks. */
    public record Actor<T>(T animatable, double animTime, double lifeTime, float partialTick, boolean isMoving) {
    }

    public static Actor<?> currentActor() {
        return CURRENT.get();
    }

    /** Runs the evaluation with the given actor current (restores the previous one). */
    public static void withActor(Actor<?> actor, Runnable task) {
        Actor<?> prev = CURRENT.get();
        CURRENT.set(actor);
        try {
            task.run();
        } finally {
            CURRENT.set(prev);
        }
    }

    public static void setActorVariable(String name, ToDoubleFunction<Actor<?>> value) {
        VARIABLES.put(normalise(name), value);
    }

    public static void registerFunction(String name, Function<MathValue[], MathFunction> factory) {
        FUNCTIONS.put(name.toLowerCase(Locale.ROOT), factory);
    }

    public static Function<MathValue[], MathFunction> getFunction(String name) {
        return FUNCTIONS.get(name.toLowerCase(Locale.ROOT));
    }

    /** The value of a variable/query for the current actor (registered, else assigned by Molang); 0 otherwise. */
    public static double getValue(String name) {
        Actor<?> actor = CURRENT.get();
        String key = normalise(name);
        ToDoubleFunction<Actor<?>> fn = VARIABLES.get(key);
        if (fn != null) return actor == null ? 0 : fn.applyAsDouble(actor);
        Map<String, Double> vars;
        synchronized (ASSIGNED) {
            vars = actor == null || actor.animatable() == null ? null : ASSIGNED.get(actor.animatable());
        }
        Double v = vars == null ? null : vars.get(key);
        return v == null ? 0 : v;
    }

    /** A Molang assignment (v.x = ...), kept per animatable. */
    public static void assign(String name, double value) {
        Actor<?> actor = CURRENT.get();
        if (actor == null || actor.animatable() == null) return;
        synchronized (ASSIGNED) {
            ASSIGNED.computeIfAbsent(actor.animatable(), k -> new ConcurrentHashMap<>()).put(normalise(name), value);
        }
    }

    /** "variable.x" → "v.x", "query.x" → "q.x", "temp.x" → "t.x", lower case. */
    public static String normalise(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.startsWith("variable.")) return "v." + n.substring(9);
        if (n.startsWith("query.")) return "q." + n.substring(6);
        if (n.startsWith("temp.")) return "t." + n.substring(5);
        return n;
    }

    /** Built-in queries and the bundled ysm.* functions. */
    public static void registerDefaults() {
        setActorVariable("q.anim_time", a -> a.animTime() / 20d);
        setActorVariable("q.life_time", a -> a.lifeTime() / 20d);
        setActorVariable("q.partial_tick", Actor::partialTick);
        setActorVariable("q.is_moving", a -> a.isMoving() ? 1 : 0);
        setActorVariable("q.ground_speed", a -> a.animatable() instanceof Entity e
                ? Math.sqrt(e.getDeltaMovement().x * e.getDeltaMovement().x + e.getDeltaMovement().z * e.getDeltaMovement().z) * 20 : 0);
        setActorVariable("q.vertical_speed", a -> a.animatable() instanceof Entity e ? e.getDeltaMovement().y * 20 : 0);
        setActorVariable("q.is_on_ground", a -> a.animatable() instanceof Entity e && e.onGround() ? 1 : 0);
        setActorVariable("q.is_in_water", a -> a.animatable() instanceof Entity e && e.isInWater() ? 1 : 0);
        setActorVariable("q.is_sneaking", a -> a.animatable() instanceof Entity e && e.isCrouching() ? 1 : 0);
        setActorVariable("q.is_sprinting", a -> a.animatable() instanceof Entity e && e.isSprinting() ? 1 : 0);
        setActorVariable("q.head_x_rotation", a -> a.animatable() instanceof Entity e ? e.getXRot() : 0);
        setActorVariable("q.head_y_rotation", a -> a.animatable() instanceof LivingEntity e ? e.yHeadRot - e.yBodyRot : 0);
        // The ysm.* functions are the mod's own classes (outside the stand-in): found by name.
        registerYsm("ysm.second_order", "SecondOrderFunction");
        registerYsm("ysm.spring_rate", "SpringRateFunction");
    }

    private static void registerYsm(String name, String simpleName) {
        try {
            var ctor = Class.forName("com.lanvetix.wanderers.lib.geckolib.loading.math.function.ysm." + simpleName)
                    .getConstructor(MathValue[].class);
            registerFunction(name, args -> {
                try {
                    return (MathFunction) ctor.newInstance((Object) args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(name + ": " + e.getCause(), e);
                }
            });
        } catch (ReflectiveOperationException e) {
            com.lanvetix.wanderers.lib.geckolib.GeckoLibConstants.LOGGER.warn("Molang function {} unavailable: {}", name, e.toString());
        }
    }
}
