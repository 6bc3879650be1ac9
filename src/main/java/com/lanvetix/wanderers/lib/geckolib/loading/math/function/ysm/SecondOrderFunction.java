/*
 * Smooths a value read from an animation expression with a second-order spring, keeping one spring
 * state per animated object and per integer id so separate model parts do not interfere. Each
 * compute call reads the target, finds or creates the state, then either re-anchors it to the
 * target or advances it by the elapsed time through SecondOrderSpring.step. States live in a
 * static weak-keyed map, so they persist between evaluations.
 */
package com.lanvetix.wanderers.lib.geckolib.loading.math.function.ysm;

import com.lanvetix.wanderers.client.physics.SecondOrderSpring;
import com.lanvetix.wanderers.lib.geckolib.loading.math.MathValue;
import com.lanvetix.wanderers.lib.geckolib.loading.math.MolangQueries;
import com.lanvetix.wanderers.lib.geckolib.loading.math.function.MathFunction;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Second order system tracking a molang-provided value.
 */
public final class SecondOrderFunction extends MathFunction {

    private static final double MAX_GAP_TICKS = 10.0;

    /** Per-animatable tables, same lifecycle rationale as {@link SpringRateFunction}. */
    private static final Map<Object, Int2ObjectOpenHashMap<double[]>> STATES = new WeakHashMap<>();

    private final MathValue id;
    private final MathValue input;
    private final MathValue frequency;
    private final MathValue coefficient;
    private final MathValue response;

    public SecondOrderFunction(MathValue... arguments) {
        super(arguments);

        this.id = arguments[0];
        this.input = arguments[1];
        this.frequency = arguments[2];
        this.coefficient = arguments[3];
        this.response = arguments[4];
    }

    @Override
    public String getName() {
        return "ysm.second_order";
    }

    @Override
    public boolean isMutable(MathValue... arguments) {
        return true;
    }

    @Override
    public double compute() {
        // The spring chases `input`.
        double target = this.input.get();
        MolangQueries.Actor<?> actor = MolangQueries.currentActor();
        // Without a current actor there is nothing to key state on, so the raw target passes
        // through unsmoothed.
        if (actor == null || actor.animatable() == null) return target;

        double now = actor.animTime();
        double[] s = STATES.computeIfAbsent(actor.animatable(), k -> new Int2ObjectOpenHashMap<>())
                .computeIfAbsent((int) this.id.get(), k -> new double[]{target, 0.0, target, Double.NaN});

        // Slots: 0 smoothed value, 1 its velocity, 2 previous target, 3 previous time; NaN time
        // marks a fresh state.
        if (Double.isNaN(s[3]) || now < s[3] || now - s[3] > MAX_GAP_TICKS) { s[0] = target; s[1] = 0.0; s[2] = target; s[3] = now; return s[0]; }
        if (now == s[3]) return s[0];
        // Converted to per-second, including the target's velocity.
        float dt = (float) ((now - s[3]) / 20.0);
        // Example: time going from 100 to 105 gives dt 0.25, and a target moving from 2 to 3 gives
        // an input velocity of 4.
        float inputVelocity = (float) ((target - s[2]) / dt);
        // Frequency is floored at 0.01 so a zero or negative argument still gives a usable spring.
        float[] next = SecondOrderSpring.step((float) target, inputVelocity,
                (float) s[0], (float) s[1], dt,
                (float) Math.max(this.frequency.get(), 0.01),
                (float) this.coefficient.get(), (float) this.response.get());
        s[0] = next[0];
        s[1] = next[1];
        s[2] = target;
        s[3] = now;
        return s[0];
    }

    @Override
    public int getMinArgs() {
        return 5;
    }

    @Override
    public MathValue[] getArgs() {
        return new MathValue[]{this.id, this.input, this.frequency, this.coefficient, this.response};
    }
}
