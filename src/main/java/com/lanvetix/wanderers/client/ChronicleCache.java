package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.network.ChroniclePayload;
import com.lanvetix.wanderers.network.ChronicleRequestPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side cache of the Chronicle rows sent by the server.
 */
public final class ChronicleCache {

    private static List<ChroniclePayload.Row> rows = List.of();
    private static boolean asked;
    private static boolean arrived;

    private ChronicleCache() {}

    public static void update(List<ChroniclePayload.Row> incoming) {
        // Stores an immutable copy, so later changes to the incoming list do not reach readers of
        // rows().
        rows = List.copyOf(incoming);
        arrived = true;
    }

    public static List<ChroniclePayload.Row> rows() {
        return rows;
    }

    /** True once rows have arrived from the server. */
    public static boolean loaded() {
        return arrived;
    }

    /**
     * Sends at most one request until allowRefresh() or clear() resets the flag.
     */
    public static void requestOnce() {
        if (asked) {
            return;
        }
        // The flag is set even when there is no connection, so that call sends nothing and later
        // calls stay silent until a reset.
        asked = true;
        if (Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new ChronicleRequestPayload());
        }
    }

    /** Lets the next {@link #requestOnce()} ask the server again. */
    public static void allowRefresh() {
        asked = false;
    }

    /**
     * Resets to the empty, not-loaded, not-asked state, so the next requestOnce() asks again.
     */
    public static void clear() {
        rows = List.of();
        asked = false;
        arrived = false;
    }
}
