// Stand-in for GeckoLib's loading.math.function.MathFunction, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.loading.math.function;

import com.lanvetix.wanderers.lib.geckolib.loading.math.MathValue;

/** A Molang function call: its arguments are MathValues, its result is compute(). */
public abstract class MathFunction implements MathValue {
    private final boolean isMutable;

    public MathFunction(MathValue... values) {
        if (values.length < getMinArgs())
            throw new IllegalArgumentException(getName() + " needs at least " + getMinArgs() + " arguments");
        this.isMutable = isMutable(values);
    }

    public abstract String getName();

    public abstract double compute();

    public abstract int getMinArgs();

    public abstract MathValue[] getArgs();

    public boolean isMutable(MathValue... values) {
        for (MathValue v : values) if (v.isMutable()) return true;
        return false;
    }

    @Override
    public boolean isMutable() {
        return isMutable;
    }

    @Override
    public double get() {
        return compute();
    }
}
