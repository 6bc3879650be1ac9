package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.network.HomeBaseListPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Client-side cache of the base list last sent by the server.
 */
public final class HomeBaseCache {

        /**
         * Starts empty so readers see no bases before the first server sync; always holds an
         * immutable list.
         */
        private static List<HomeBaseListPayload.Row> bases = List.of();

        private HomeBaseCache() {
        }

        /**
         * Replaces the cached set and refreshes the Home Ledger: opens it when {@code open}
         * is set, or re-syncs an already-open ledger.
         */
        public static void update(List<HomeBaseListPayload.Row> rows, boolean open) {
                // Copied so later changes to the payload list cannot alter the cache.
                bases = List.copyOf(rows);
                Minecraft mc = Minecraft.getInstance();
                if (open) {
                        // Opening builds a new ledger; otherwise only a ledger already on screen
                        // is refreshed, and other screens are left alone.
                        mc.setScreen(new HomeLedgerScreen());
                } else if (mc.screen instanceof HomeLedgerScreen ledger) {
                        ledger.onBasesRefreshed();
                }
        }

        public static List<HomeBaseListPayload.Row> all() {
                return bases;
        }

        /**
         * Cached bases marked as owned.
         */
        public static List<HomeBaseListPayload.Row> owned() {
                List<HomeBaseListPayload.Row> out = new ArrayList<>();
                for (HomeBaseListPayload.Row r : bases) {
                        if (r.owned()) out.add(r);
                }
                // A fresh filtered list on each call; it does not follow later updates.
                return Collections.unmodifiableList(out);
        }

        public static HomeBaseListPayload.Row byId(int id) {
                for (HomeBaseListPayload.Row r : bases) {
                        // Linear scan; with duplicate ids the first row wins, and null is returned
                        // when nothing matches.
                        if (r.id() == id) return r;
                }
                return null;
        }

        /**
         * Base name, or "Unknown" for an unresolved id.
         */
        public static String nameOf(int id) {
                HomeBaseListPayload.Row row = byId(id);
                return row == null ? "Unknown" : row.name();
        }
}
