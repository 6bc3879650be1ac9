// Stand-in for GeckoLib's GeckoLib entry point, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib;

import com.lanvetix.wanderers.lib.geckolib.cache.GeckoLibCache;
import com.lanvetix.wanderers.lib.geckolib.loading.math.MolangQueries;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/**
 * Initialises the bundled library: registers the Molang functions (built-in and ysm.*) and, on the
 * client, a reload listener that loads every geo/ and animations/ file into GeckoLibCache.
 */
public class GeckoLib {
    private static boolean initialised;

    public GeckoLib(IEventBus modBus) {
        initialize();
        modBus.addListener(RegisterClientReloadListenersEvent.class, event ->
                event.registerReloadListener((ResourceManagerReloadListener) GeckoLibCache::reload));
    }

    public static synchronized void initialize() {
        if (initialised) return;
        initialised = true;
        MolangQueries.registerDefaults();
        GeckoLibConstants.LOGGER.info("GeckoLib (bundled) initialised");
    }
}
