// Stand-in for Minecraft's net.minecraft.server.packs.repository.KnownPack, written from the mod's calls.
package net.minecraft.server.packs.repository;

/** A pack both sides know by namespace, id and version. */
public record KnownPack(String namespace, String id, String version) {}
