// Stand-in for Mojang's DataFixerUpper Lifecycle, written from the mod's calls.
package com.mojang.serialization;

/** How stable a piece of data is; the stand-in has only the stable one. */
public final class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("Stable");
    private final String name;
    private Lifecycle(String name) { this.name = name; }
    public static Lifecycle stable() { return STABLE; }
    @Override public String toString() { return name; }
}
