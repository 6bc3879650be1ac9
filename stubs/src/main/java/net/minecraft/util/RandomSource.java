// Stand-in for Minecraft's RandomSource, written from the mod's calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers; the stand-in wraps java.util.Random. */
public interface RandomSource {
    static RandomSource create() { return new JavaRandom(new Random()); }
    static RandomSource create(long seed) { return new JavaRandom(new Random(seed)); }

    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    /**
     * An empty range (lo >= hi) gives lo here; Minecraft's RandomSource throws
     * IllegalArgumentException instead.
     */
    default int nextInt(int lo, int hi) { return lo >= hi ? lo : lo + nextInt(hi - lo); }

    /** java.util.Random-backed implementation. */
    record JavaRandom(Random random) implements RandomSource {
        @Override public int nextInt() { return random.nextInt(); }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public boolean nextBoolean() { return random.nextBoolean(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}
