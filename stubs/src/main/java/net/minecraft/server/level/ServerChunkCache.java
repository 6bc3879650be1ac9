// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache, written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;

/** The server's chunk source: chunks, the generator, tickets, and packets to the clients tracking an entity. */
public class ServerChunkCache extends ChunkSource {
    /** Where entity packets go (the client mirror hooks in here). */
    public static final List<BiConsumer<Entity, Packet<?>>> PACKET_LISTENERS = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) { super(level); }

    public ChunkGenerator getGenerator() { return level.getGenerator(); }
    /** Keeps chunks around pos loaded: the stand-in loads the square at once. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) level.getChunk(pos.x + dx, pos.z + dz);
    }
    public void broadcast(Entity entity, Packet<?> packet) { for (var l : PACKET_LISTENERS) l.accept(entity, packet); }
    public void broadcastAndSend(Entity entity, Packet<?> packet) { broadcast(entity, packet); }
}
