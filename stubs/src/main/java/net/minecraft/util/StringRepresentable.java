// Stand-in for Minecraft's StringRepresentable, written from the mod's calls.
package net.minecraft.util;

/** A value with a stable lowercase name (used in data and block state properties). */
public interface StringRepresentable {
    String getSerializedName();
}
