// Stand-in for net.neoforged.neoforge.registries.DeferredRegister, written from the mod's calls.
package net.neoforged.neoforge.registries;

public class DeferredRegister {
}
