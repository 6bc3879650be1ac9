// Stand-in for Minecraft's net.minecraft.server.packs.repository.RepositorySource, written from the mod's calls.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Finds packs and hands them to the repository. */
@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> consumer);
}
