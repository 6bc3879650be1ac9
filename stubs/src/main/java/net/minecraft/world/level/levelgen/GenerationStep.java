// Stand-in for Minecraft's net.minecraft.world.level.levelgen.GenerationStep, written from the mod's calls.
package net.minecraft.world.level.levelgen;

public final class GenerationStep {
    public enum Carving { AIR, LIQUID }

    private GenerationStep() {}
}
