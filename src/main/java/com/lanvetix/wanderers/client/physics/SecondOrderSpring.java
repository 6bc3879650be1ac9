package com.lanvetix.wanderers.client.physics;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Second-order spring-damper that follows a moving target value.
 */
@OnlyIn(Dist.CLIENT)
public final class SecondOrderSpring {
    private SecondOrderSpring() {}

    /**
     * Advances one scalar channel by {@code dt}, split into at most eight
     * substeps sized for stability. Returns the new position and velocity.
     */
    public static float[] step(float input, float inputVel, float pos, float vel, float dt,
            float frequencyHz, float damping, float response) {
        // The coefficients set the natural frequency f, the damping ratio and the initial
        // response. When damping is 0, k1 is 0 as well.
        float k1 = damping / (float) (Math.PI * frequencyHz);
        float k2 = 1f / (float) (4.0 * Math.PI * Math.PI * frequencyHz * frequencyHz);
        float k3 = response * damping / (float) (2.0 * Math.PI * frequencyHz);
        // This bound keeps the explicit Euler update stable. Steps larger than it split dt into
        // more substeps, e.g. a dt of 2.5 bounds gives 3 substeps.
        float stableStep = (float) Math.sqrt(4f * k2 + k1 * k1) - k1;
        // The substep count is capped at eight, so a very long dt may still take steps beyond the
        // stability bound. A dt of 0 gives zero substeps, and the division below then yields NaN.
        int substeps = Math.min((int) Math.ceil(dt / Math.max(stableStep, 1.0e-6F)), 8);
        float subDt = dt / substeps;
        float y = pos, yd = vel;
        while (substeps-- > 0) {
            y += subDt * yd;
            // The position is updated first, then the velocity is driven toward input + k3 ×
            // inputVel and damped by k1.
            yd += subDt * ((input + k3 * inputVel) - y - k1 * yd) / k2;
        }
        return new float[]{y, yd};
    }
}
