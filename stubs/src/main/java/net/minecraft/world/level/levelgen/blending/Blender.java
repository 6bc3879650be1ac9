// Stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.Blender, written from the mod's calls.
package net.minecraft.world.level.levelgen.blending;

/** Blending of old and new terrain; the stand-in never blends. */
public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {}

    public static Blender empty() { return EMPTY; }
}
