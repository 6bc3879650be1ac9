package com.lanvetix.wanderers.lib.geckolib.loading.math.function.ysm;

import com.lanvetix.wanderers.client.physics.SecondOrderSpring;
import com.lanvetix.wanderers.lib.geckolib.loading.math.MathValue;
import com.lanvetix.wanderers.lib.geckolib.loading.math.MolangQueries;
import com.lanvetix.wanderers.lib.geckolib.loading.math.function.MathFunction;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Second order system tracking a molang-provided rate.
 */
public final class SpringRateFunction extends MathFunction {

    /**
     * A gap longer than this re-anchors the spring instead of replaying the
     * whole skipped time.
     */
    private static final double MAX_GAP_TICKS = 10.0;

    /**
     * Spring state per animatable instance, keyed by spring id — several
     * parts of one model can each carry their own spring through this one
     * function without sharing state.
     *
     * <p>Weak-keyed, so an animatable's entries go away with it without
     * explicit cleanup.
     */
    private static final Map<Object, Int2ObjectOpenHashMap<double[]>> STATES = new WeakHashMap<>();

    private final MathValue id;
    private final MathValue rate;
    private final MathValue frequency;
    private final MathValue coefficient;
    private final MathValue response;

    public SpringRateFunction(MathValue... arguments) {
        super(arguments);

        // Five arguments are read by index, matching getMinArgs.
        this.id = arguments[0];
        this.rate = arguments[1];
        this.frequency = arguments[2];
        this.coefficient = arguments[3];
        this.response = arguments[4];
    }

    @Override
    public String getName() {
        return "ysm.spring_rate";
    }

    @Override
    public boolean isMutable(MathValue... arguments) {
        // The result carries state across calls and depends on time, not only on the arguments.
        return true;
    }

    @Override
    public double compute() {
        MolangQueries.Actor<?> actor = MolangQueries.currentActor();
        // With no actor this returns 0, the rest value. SecondOrderFunction returns its input
        // instead.
        if (actor == null || actor.animatable() == null) return 0.0;

        double now = actor.animTime();
        // State per animatable and id: [0] output, [1] velocity, [2] time of the last step. The id
        // is cast to int, so ids differing only in their fraction share one spring.
        double[] s = STATES.computeIfAbsent(actor.animatable(),
                        k -> new Int2ObjectOpenHashMap<>())
                .computeIfAbsent((int) this.id.get(), k -> new double[]{0.0, 0.0, Double.NaN});

        // Re-anchor on first use, when time runs backwards, or after a long gap;
        // a repeat evaluation at the same time returns the cached value.
        if (Double.isNaN(s[2]) || now < s[2] || now - s[2] > MAX_GAP_TICKS) { s[0] = 0.0; s[1] = 0.0; s[2] = now; return 0.0; }
        // Besides caching, this keeps dt from being zero.
        if (now == s[2]) return s[0];
        // Converted to seconds.
        float dt = (float) ((now - s[2]) / 20.0);
        // The target is fixed at 0, and the rate goes in the slot where SecondOrderFunction passes
        // its input's velocity. The spring is therefore pushed by the rate and always measured
        // against 0. The frequency floor of 0.01 keeps zero or negative values out. For a step of
        // 4 ticks, dt is 0.2 seconds.
        float[] next = SecondOrderSpring.step(0.0f, (float) this.rate.get(),
                (float) s[0], (float) s[1], dt,
                (float) Math.max(this.frequency.get(), 0.01),
                (float) this.coefficient.get(), (float) this.response.get());
        s[0] = next[0];
        s[1] = next[1];
        // The time is stored only after a step, so the next call measures its dt from this
        // evaluation.
        s[2] = now;
        return s[0];
    }

    @Override
    public int getMinArgs() {
        return 5;
    }

    @Override
    public MathValue[] getArgs() {
        return new MathValue[]{this.id, this.rate, this.frequency, this.coefficient, this.response};
    }
}
