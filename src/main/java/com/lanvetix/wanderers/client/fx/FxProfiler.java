package com.lanvetix.wanderers.client.fx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Cheap measurement harness for the generated effects (effectively free when off). */
public final class FxProfiler {
    private FxProfiler() {}

    private static boolean on;
    // Per-effect cost accumulated over the current frame. Filled by stop(), folded into the aggregate at endFrame().
    private static final Map<String, Long> frame = new LinkedHashMap<>();
    /**
     * A list exists only after its first add, so it is never empty when read in end().
     */
    private static final Map<String, List<Long>> perEffect = new TreeMap<>();   // frame-totals for post-warmup frames only
    private static final Map<String, Long> warmupMax = new TreeMap<>();        // worst warmup frame, reported separately
    /**
     * begin() does not clear this map. An effect already past warmup in an earlier run goes
     * straight to the aggregate in the next one.
     */
    private static final Map<String, Integer> lifetimeActive = new HashMap<>(); // active renders observed per effect (warmup gate)
    private static final List<Long> frameTimes = new ArrayList<>();
    private static final int WARMUP_FRAMES = 30;   // active frames per effect counted as warmup
    private static long startWall;
    /** A frame total under this is treated as an idle skip, not real work, and excluded from the aggregate. */
    private static final long ACTIVE_NS = 2_000L;

    public static boolean on() { return on; }

    /** Cheap start timestamp; returns 0 (and {@link #stop} is a no-op) when off. */
    public static long start() { return on ? System.nanoTime() : 0L; }

    /** Accumulate the measured render into this frame's per-effect total. */
    public static void stop(String eff, long t0) {
        // t0 of 0 means start() ran while profiling was off. Turning it on between start and stop
        // records nothing.
        if (!on || t0 == 0L) return;
        frame.merge(eff, System.nanoTime() - t0, Long::sum);
    }

    public static void begin() {
        // lifetimeActive is left out of this reset.
        frame.clear(); perEffect.clear(); warmupMax.clear(); frameTimes.clear();
        startWall = System.nanoTime();
        on = true;
    }

    /**
     * Close the frame: fold the summed per-effect cost into the aggregate, but only if it reached
     * {@link #ACTIVE_NS} and that effect is past its warmup. Warmup frames only update the warmup maximum.
     * {@code frameTimeNs} is recorded as the frame time when positive.
     */
    public static void endFrame(long frameTimeNs) {
        if (!on) return;
        // Only positive frame times are kept, and fps counts only these.
        if (frameTimeNs > 0) frameTimes.add(frameTimeNs);
        for (Map.Entry<String, Long> e : frame.entrySet()) {
            // Frames under 2 µs count neither toward warmup nor toward the aggregate.
            if (e.getValue() < ACTIVE_NS) continue; // below the active gate
            int seen = lifetimeActive.merge(e.getKey(), 1, Integer::sum);
            // An effect's first 30 active frames only raise its warmup maximum. Frame 31 onward is
            // aggregated.
            if (seen <= WARMUP_FRAMES) warmupMax.merge(e.getKey(), e.getValue(), Math::max);
            else perEffect.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(e.getValue());
        }
        frame.clear();
    }

    /** Build stats. Keys: {@code fx.<effect>.{frames,ms_avg,ms_p99,ms_max}} for post-warmup active render
     *  frames, an {@code fx.<effect>.warmup_ms_max} row, plus frames, fps and frame_ms_*. */
    public static Map<String, Double> end() {
        on = false;
        Map<String, Double> m = new LinkedHashMap<>();
        double seconds = (System.nanoTime() - startWall) / 1e9;
        m.put("frames", (double) frameTimes.size());
        // Recorded frames divided by wall seconds since begin().
        m.put("fps", seconds > 0 ? frameTimes.size() / seconds : 0);
        if (!frameTimes.isEmpty()) {
            // Sorts a copy so frameTimes keeps arrival order.
            List<Long> fs = new ArrayList<>(frameTimes); Collections.sort(fs);
            m.put("frame_ms_avg", fs.stream().mapToLong(Long::longValue).average().orElse(0) / 1e6);
            // Index floor(n × 0.99). 250 frames give index 247, and 100 frames give index 99, the
            // maximum.
            m.put("frame_ms_p99", fs.get(Math.min(fs.size() - 1, (int) Math.floor(fs.size() * 0.99))) / 1e6);
            m.put("frame_ms_max", fs.get(fs.size() - 1) / 1e6);
        }
        for (Map.Entry<String, List<Long>> e : perEffect.entrySet()) {
            List<Long> v = e.getValue();
            m.put("fx." + e.getKey() + ".frames", (double) v.size());
            List<Long> vs = new ArrayList<>(v); Collections.sort(vs);
            m.put("fx." + e.getKey() + ".ms_avg", vs.stream().mapToLong(Long::longValue).average().orElse(0) / 1e6);
            m.put("fx." + e.getKey() + ".ms_p99", vs.get(Math.min(vs.size() - 1, (int) Math.floor(vs.size() * 0.99))) / 1e6);
            m.put("fx." + e.getKey() + ".ms_max", vs.get(vs.size() - 1) / 1e6);
        }
        for (Map.Entry<String, Long> e : warmupMax.entrySet()) {
            m.put("fx." + e.getKey() + ".warmup_ms_max", e.getValue() / 1e6);
        }
        return m;
    }

    public static java.util.List<String> describe(Map<String, Double> m) {
        java.util.List<String> out = new ArrayList<>();
        for (Map.Entry<String, Double> e : m.entrySet()) {
            double v = e.getValue();
            // Locale.ROOT keeps '.' as the decimal mark. Keys ending in "frames" print as whole
            // numbers.
            out.add(String.format(Locale.ROOT, "  %-28s %s", e.getKey(),
                e.getKey().endsWith("frames") ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.3f", v)));
        }
        return out;
    }
}
