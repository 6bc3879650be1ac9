// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener, written from the mod's calls.
package net.minecraft.server.packs.resources;

/** Rebuilds what it caches from the resources when they are (re)loaded; the stand-in reloads in one step. */
public interface PreparableReloadListener {
    void reload(ResourceManager manager);

    default String getName() { return getClass().getSimpleName(); }
}
