/*
 * Static pass-through to the room dimension: each method calls one HarleyRoom method and returns
 * any result unchanged, and DIM is read once from HarleyRoom.KEY when the class loads.
 */
package com.lanvetix.wanderers.companion.mercenary;

import com.lanvetix.wanderers.world.harley.HarleyRoom;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Thin bridge that forwards every call to {@link HarleyRoom}. */
public final class RoomBridge {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private RoomBridge() {}
    /** The room's dimension id as a string. */
    public static final String DIM = HarleyRoom.KEY.location().toString();
    public static boolean sendPlayer(ServerPlayer player) { return HarleyRoom.sendPlayer(player); }
    public static void sendHome(ServerPlayer player) { HarleyRoom.sendHome(player); }
    /**
     * May be null, as marked, so callers must check before using the room level.
     */
    @Nullable public static ServerLevel level(MinecraftServer server) { return HarleyRoom.level(server); }
    public static Vec3 harleySpot() { return HarleyRoom.harleySpot(); }
    public static float harleyYaw() { return HarleyRoom.harleyYaw(); }
    public static BlockPos chair() { return HarleyRoom.chair(); }
    /**
     * Null whenever HarleyRoom.seatCaptive returns null, so callers must check before using the
     * seated entity.
     */
    @Nullable public static com.lanvetix.wanderers.companion.CompanionEntity seatCaptive(ServerLevel room, com.lanvetix.wanderers.companion.CompanionEntity captive) { return HarleyRoom.seatCaptive(room, captive); }
    public static void releaseCaptive(com.lanvetix.wanderers.companion.CompanionEntity captive) { HarleyRoom.releaseCaptive(captive); }
    public static boolean isIn(net.minecraft.world.entity.Entity e) { return HarleyRoom.isIn(e); }
    /**
     * Decided by HarleyRoom.isRoom from the level alone.
     */
    public static boolean isRoomLevel(net.minecraft.world.level.Level level, BlockPos at) { return HarleyRoom.isRoom(level); }
}
