// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer, written from the mod's calls.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

/** The single-player server run inside the client. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path runDir) {
        super(runDir);
    }

    /** Never opened to LAN in the console. */
    @Override
    public boolean isPublished() { return false; }
}
