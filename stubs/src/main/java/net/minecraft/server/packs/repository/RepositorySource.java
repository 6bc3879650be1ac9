// Stand-in for net.minecraft.server.packs.repository.RepositorySource, written from the mod's calls.
package net.minecraft.server.packs.repository;

public class RepositorySource {
}
