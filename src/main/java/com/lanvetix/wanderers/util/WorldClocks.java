package com.lanvetix.wanderers.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Life-cycle hub for world-scoped runtime state.
 *
 * <p>Systems that keep per-world timestamp maps or growing collections register
 * them here, and every registered map and collection is cleared when the server
 * stops, so stale entries don't carry over into the next server start.
 *
 * <p>Usage pattern:
 *
 * <pre>{@code
 * public final class SomeServerState {
 *     private static final Map<UUID, Long> MAP = WorldClocks.track(new ConcurrentHashMap<>());
 *     private static final List<UUID> LIST = WorldClocks.clearOnStop(new CopyOnWriteArrayList<>());
 * }
 * }</pre>
 */
@EventBusSubscriber(modid = "wanderers")
public final class WorldClocks {

    /**
     * Copy-on-write lists let other classes register from their static initialisers while a stop
     * is being handled. Entries are never removed, so each registered instance stays tracked for
     * the whole server process.
     */
    private static final List<Map<?, Long>> TRACKED = new CopyOnWriteArrayList<>();
    private static final List<Collection<?>> TRACKED_COLLECTIONS = new CopyOnWriteArrayList<>();

    private WorldClocks() {}

    /** Register a {@code UUID -> Long} style stamp map; returned map is the same instance. */
    public static <K> Map<K, Long> track(Map<K, Long> map) {
        TRACKED.add(map);
        return map;
    }

    /**
     * Register an arbitrary collection for full-clear on server stop. Same
     * instance returned so the call sites stay ergonomic.
     */
    public static <C extends Collection<?>> C clearOnStop(C collection) {
        TRACKED_COLLECTIONS.add(collection);
        return collection;
    }

    // The two methods below are the shared predicates for the two recurring
    // per-tick idioms, so every caller reads the cooldown the same way
    // (and the server-restart guard — gameTime can move behind a stamp that
    // survived — lives in one place).

    /**
     * An event is "still coming" when its expiry lies ahead ({@code now < deadline}) and
     * is no further than {@code horizon} away — anything further is treated as a stale stamp.
     * {@code deadline == null} counts as not waiting.
     */
    public static boolean waiting(Long deadline, long now, long horizon) {
        // Example: deadline 1000, horizon 200. Any now from 800 to 999 is waiting. At 700 the
        // stamp is too far ahead and is treated as stale. At 1000 it has already expired.
        return deadline != null && now < deadline && now >= deadline - horizon;
    }

    /**
     * The re-fire cooldown has fully elapsed since {@code stamp} — or the clock
     * jumped backwards ({@code now < stamp}), which is treated as elapsed rather
     * than an unbeatable wait. {@code stamp == null} (never fired / cleared) counts as elapsed.
     */
    public static boolean elapsed(Long stamp, long now, long cooldown) {
        // Example: stamp 500, cooldown 100. At 599 the cooldown has not elapsed; at 600 it has. At
        // 400, behind the stamp, it counts as elapsed.
        return stamp == null || now < stamp || now - stamp >= cooldown;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Only the contents are cleared. The same map and collection instances stay registered and
        // keep working after the next server start.
        for (Map<?, Long> m : TRACKED) m.clear();
        for (Collection<?> c : TRACKED_COLLECTIONS) c.clear();
    }
}
