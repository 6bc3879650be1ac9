// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener, written from the mod's calls.
package net.minecraft.server.packs.resources;

/** A reload listener that just needs the new resource manager. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override default void reload(ResourceManager manager) { onResourceManagerReload(manager); }
}
