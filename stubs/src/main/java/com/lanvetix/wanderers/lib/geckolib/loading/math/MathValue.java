// Stand-in for GeckoLib's loading.math.MathValue, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.loading.math;

/** A number, possibly computed from Molang on each read. */
public interface MathValue {
    double get();

    default boolean isMutable() {
        return true;
    }

    /** A fixed number. */
    record Constant(double value) implements MathValue {
        @Override public double get() { return value; }
        @Override public boolean isMutable() { return false; }
    }
}
