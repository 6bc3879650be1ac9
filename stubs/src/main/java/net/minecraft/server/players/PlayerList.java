// Stand-in for Minecraft's net.minecraft.server.players.PlayerList, written from the mod's calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;

/** The players on the server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }
    public int getPlayerCount() { return players.size(); }
    @Nullable public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    private java.nio.file.Path playerFile(ServerPlayer p) { return server.getRunDir().resolve("playerdata").resolve(p.getUUID() + ".snbt"); }

    /** Puts a joining player (with their saved data, in their saved dimension) into the level and fires PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        // Minecraft keeps player data as compressed NBT {uuid}.dat files in the world's playerdata
        // folder. This stub reads and writes text SNBT under the run directory instead.
        java.nio.file.Path f = playerFile(player);
        if (java.nio.file.Files.isRegularFile(f)) {
            try {
                CompoundTag tag = TagParser.parseTag(java.nio.file.Files.readString(f));
                player.load(tag);
                ServerLevel saved = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("Dimension"))));
                if (saved != null) player.setLevel(saved);
            } catch (Exception e) {
                System.err.println("[world] could not read player data " + f + ": " + e);
            }
        }
        players.add(player);
        server.getProfileCache().add(player.getGameProfile());
        player.serverLevel().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }
    /** Takes a leaving player out and fires PlayerLoggedOutEvent. */
    public void remove(ServerPlayer player) {
        // Minecraft saves the leaving player's data here. This stub saves nothing on removal, so
        // only saveAll writes it.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.serverLevel().removeEntity(player);
        players.remove(player);
    }
    /** A dead player comes back at their respawn point (or the world spawn), alive and in that level; fires PlayerRespawnEvent. */
    public ServerPlayer respawn(ServerPlayer player, boolean keepEverything) {
        // keepEverything is ignored. Minecraft builds a new ServerPlayer that copies the old one's
        // data, while this stub revives and returns the same object.
        ServerLevel level = server.getLevel(player.getRespawnDimension());
        if (level == null || player.getRespawnPosition() == null) level = server.overworld();
        var pos = player.getRespawnPosition() != null && level.dimension() == player.getRespawnDimension() ? player.getRespawnPosition() : level.getSharedSpawnPos();
        player.serverLevel().removeEntity(player);
        player.unsetRemoved();
        player.setHealth(player.getMaxHealth());
        player.deathTime = 0;
        player.fallDistance = 0;
        player.clearFire();
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        player.setLevel(level);
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, player.getRespawnAngle(), 0f);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        return player;
    }
    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.displayClientMessage(message, overlay);
        // Minecraft always also sends the message to the server console. This stub prints it only
        // when no player is online.
        if (players.isEmpty()) System.out.println("[chat] " + message.getString());
    }
    public void tick() {}

    /** Writes each player's data (and dimension) to playerdata/{uuid}.snbt. */
    public void saveAll() {
        for (ServerPlayer p : players) {
            CompoundTag tag = p.saveWithoutId(new CompoundTag());
            tag.putString("Dimension", p.level().dimension().location().toString());
            try {
                java.nio.file.Files.createDirectories(playerFile(p).getParent());
                java.nio.file.Files.writeString(playerFile(p), tag.toString());
            } catch (java.io.IOException e) {
                System.err.println("[world] could not save player " + p.getGameProfile().getName() + ": " + e);
            }
        }
    }
}
