// Stand-in for Minecraft's Mth, written from the mod's calls.
package net.minecraft.util;

/** Plain math helpers (degrees, lerps, clamps), computed with java.lang.Math. */
public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);
    public static final float SQRT_OF_TWO = (float) Math.sqrt(2.0);

    private Mth() {}

    /**
     * Exact Math.sin and Math.cos here; Minecraft's Mth.sin and Mth.cos read a 65536-entry lookup
     * table, so game values can differ slightly.
     */
    public static float sin(float v) { return (float) Math.sin(v); }
    public static float cos(float v) { return (float) Math.cos(v); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    /**
     * Plain Math.atan2 here, while Minecraft's Mth.atan2 computes its own table-based
     * approximation.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static float square(float v) { return v * v; }
    public static double square(double v) { return v * v; }
    public static int square(int v) { return v * v; }
    public static float lengthSquared(float x, float y, float z) { return x * x + y * y + z * z; }
    public static double absMax(double a, double b) { return Math.max(Math.abs(a), Math.abs(b)); }

    /** Wraps an angle to [-180, 180). */
    public static float wrapDegrees(float v) {
        float r = v % 360f;
        if (r >= 180f) r -= 360f;
        if (r < -180f) r += 360f;
        return r;
    }
    public static double wrapDegrees(double v) {
        double r = v % 360.0;
        if (r >= 180.0) r -= 360.0;
        if (r < -180.0) r += 360.0;
        return r;
    }
    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }
    public static float degreesDifferenceAbs(float a, float b) { return Math.abs(degreesDifference(a, b)); }
    /** Limits a to within max degrees of b. */
    public static float rotateIfNecessary(float a, float b, float max) {
        float d = degreesDifference(a, b);
        float c = clamp(d, -max, max);
        return b - c;
    }
    public static float approach(float from, float to, float step) {
        step = Math.abs(step);
        return from < to ? clamp(from + step, from, to) : clamp(from - step, to, from);
    }
    public static float approachDegrees(float from, float to, float step) { return approach(from, from + degreesDifference(from, to), step); }
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
    public static double rotLerp(double t, double a, double b) { return a + t * wrapDegrees(b - a); }

    public static int nextInt(RandomSource r, int lo, int hi) { return lo >= hi ? lo : r.nextInt(hi - lo + 1) + lo; }

}
