// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState, written from the mod's calls.
package net.minecraft.world.level.levelgen;

/** The seeded randomness of one generation pass. */
public final class RandomState {
    private final long seed;

    private RandomState(long seed) { this.seed = seed; }

    public static RandomState create(long seed) { return new RandomState(seed); }
    public long seed() { return seed; }
}
