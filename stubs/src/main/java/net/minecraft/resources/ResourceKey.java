// Stand-in for net.minecraft.resources.ResourceKey, written from the mod's calls.
package net.minecraft.resources;

public class ResourceKey {
}
