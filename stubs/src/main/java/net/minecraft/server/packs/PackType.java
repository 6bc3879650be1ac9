// Stand-in for Minecraft's net.minecraft.server.packs.PackType, written from the mod's calls.
package net.minecraft.server.packs;

/** Client assets or server data, by top folder. */
public enum PackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");

    private final String directory;

    PackType(String directory) { this.directory = directory; }

    public String getDirectory() { return directory; }
}
