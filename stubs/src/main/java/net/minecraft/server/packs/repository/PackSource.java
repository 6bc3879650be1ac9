// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource, written from the mod's calls.
package net.minecraft.server.packs.repository;

/** Where a pack comes from and whether it is switched on by itself. */
public interface PackSource {
    PackSource DEFAULT = () -> true, BUILT_IN = () -> true;

    boolean shouldAddAutomatically();
}
