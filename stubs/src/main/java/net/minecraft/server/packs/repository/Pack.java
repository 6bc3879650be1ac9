// Stand-in for net.minecraft.server.packs.repository.Pack, written from the mod's calls.
package net.minecraft.server.packs.repository;

public class Pack {
}
