// Stand-in for Minecraft's net.minecraft.client.DeltaTracker, written from the mod's calls.
package net.minecraft.client;

/** Partial-tick source handed to render events; the console steps whole ticks, so the fraction is fixed. */
public interface DeltaTracker {
    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** A tracker with a fixed partial tick (the console renders at tick boundaries). */
    static DeltaTracker of(float partial) {
        return new DeltaTracker() {
            public float getGameTimeDeltaTicks() { return 1.0F; }
            public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partial; }
            public float getRealtimeDeltaTicks() { return 1.0F; }
        };
    }

    DeltaTracker ONE = of(1.0F);
}
