// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus, written from the mod's calls.
package net.minecraft.world.level.chunk.status;

/** How far a chunk is generated; the stand-in makes chunks whole at once. */
public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty"), FULL = new ChunkStatus("full");
    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
