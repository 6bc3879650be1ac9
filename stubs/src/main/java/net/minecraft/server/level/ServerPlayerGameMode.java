// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** A player's game mode on the server. */
public class ServerPlayerGameMode {
    private GameType mode = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() { return mode; }
    public boolean changeGameModeForPlayer(GameType m) { if (m == mode) return false; mode = m; return true; }
    public boolean isCreative() { return mode == GameType.CREATIVE; }
}
