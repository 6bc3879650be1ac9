// Stand-in for net.minecraft.server.packs.resources.Resource, written from the mod's calls.
package net.minecraft.server.packs.resources;

public class Resource {
}
