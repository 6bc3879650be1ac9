// Stand-in for Minecraft's net.minecraft.server.level.TicketType, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

/** Why a chunk is kept loaded. */
public final class TicketType<T> {
    public static final TicketType<BlockPos> PORTAL = new TicketType<>("portal");
    private final String name;

    private TicketType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
