package com.lanvetix.wanderers.client.fx.hq;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/**
 * Client half of the Cartethyia "High Quality" effect pack.
 *
 * <p>The effects themselves ship as data under {@code assets/wanderers/hq/cartethyia/fx/}.
 * This class only does two jobs:
 * <ol>
 *   <li>report whether the pack is installed ({@link #present()}),</li>
 *   <li>forget the cached answer whenever resource packs reload.</li>
 * </ol>
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CartethyiaHq {
    /** The pack-present marker. */
    private static final ResourceLocation MARKER =
            ResourceLocation.fromNamespaceAndPath("wanderers", "hq/cartethyia/fx/addon.json");
    /** 0 = unprobed, 1 = absent, 2 = present. */
    private static int state;

    private CartethyiaHq() {}

    /** The separate kit's content file. */
    private static final ResourceLocation KIT = ResourceLocation.fromNamespaceAndPath("wanderers", "hq/cartethyia/kit/fx.json");

    /**
     * Whether the pack is installed. Probed lazily, once per reload of resource packs.
     */
    public static boolean present() {
        // state is 0 only before the first call and after each resource reload, so the resource
        // manager is queried at most once per reload.
        if (state == 0) {
            // Present only when the marker resolves and the separate kit's content does not.
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            // Installed means the marker resolves and the separate kit's fx.json does not; the
            // answer is cached as 2 (present) or 1 (absent).
            state = rm.getResource(MARKER).isPresent() && rm.getResource(KIT).isEmpty() ? 2 : 1;
        }
        return state == 2;
    }

    /** Bare texture id at {@code hq/cartethyia/fx/<name>.png}. */
    public static ResourceLocation tex(String name) {
        // The name is appended unchecked, so it must already be a valid path segment.
        return ResourceLocation.fromNamespaceAndPath("wanderers", "hq/cartethyia/fx/" + name + ".png");
    }

    @SubscribeEvent
    static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // Resetting to 0 makes the next present() call probe the reloaded packs again, not reuse
        // the old answer.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> state = 0);
    }
}
