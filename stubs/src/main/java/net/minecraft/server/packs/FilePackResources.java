// Stand-in for net.minecraft.server.packs.FilePackResources, written from the mod's calls.
package net.minecraft.server.packs;

public class FilePackResources {
}
