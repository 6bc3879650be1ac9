// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerData, written from the mod's calls.
package net.minecraft.client.multiplayer;

/** A remote server entry (the console plays single player, so Minecraft.getCurrentServer() is null). */
public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
