// Stand-in for net.neoforged.neoforge.registries.DeferredBlock, written from the mod's calls.
package net.neoforged.neoforge.registries;

public class DeferredBlock {
}
