// Stand-in for net.minecraft.core.Registry, written from the mod's calls.
package net.minecraft.core;

public class Registry {
}
