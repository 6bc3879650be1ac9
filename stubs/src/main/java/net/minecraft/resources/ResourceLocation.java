// Stand-in for net.minecraft.resources.ResourceLocation, written from the mod's calls.
package net.minecraft.resources;

public class ResourceLocation {
}
