// Stand-in for Minecraft's ProfilerFiller, written from the mod's calls.
package net.minecraft.util.profiling;

/** Receives profiler sections; the stand-in's profilers record nothing. */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};

    default void push(String name) {}
    default void pop() {}
}
