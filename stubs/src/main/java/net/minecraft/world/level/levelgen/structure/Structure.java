// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure;

/** A kind of structure (registered from data); the stand-in generates none. */
public abstract class Structure {
}
