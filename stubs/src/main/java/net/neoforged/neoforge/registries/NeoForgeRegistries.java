// Stand-in for net.neoforged.neoforge.registries.NeoForgeRegistries, written from the mod's calls.
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
}
