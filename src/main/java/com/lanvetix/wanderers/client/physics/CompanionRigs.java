package com.lanvetix.wanderers.client.physics;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.client.render.CompanionLook;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/** Owns every companion rig file: deserializes assets/<ns>/rigs/companion/*.json into a map
 *  keyed by namespace and bare model name ({@code wanderers:geo} for wanderers:geo/geo.json) and
 *  resolves a rig per model. Missing or malformed files degrade to
 *  {@link CompanionRig#DEFAULT} — physics must never take the model down with it. */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CompanionRigs {
    private CompanionRigs() {
    }

    /**
     * Replaced as a whole on every reload, so readers never see a half-filled map.
     */
    private static Map<ResourceLocation, CompanionRig> rigs = Map.of();

    /**
     * Cache behind forModel. It has to be cleared on reload, or models would keep the rigs from
     * before the reload.
     */
    private static final Map<ResourceLocation, CompanionRig> BY_MODEL = new HashMap<>();

    /** The rig for a companion geometry, found by the geo file's bare name in the same
     *  namespace. Resolved once per model, not per frame. */
    public static CompanionRig forModel(ResourceLocation geo) {
        // Misses are cached too, so a model with no rig file resolves to DEFAULT once and never
        // looks it up again.
        return BY_MODEL.computeIfAbsent(geo,
                g -> rigs.getOrDefault(keyOf(g), CompanionRig.DEFAULT));
    }

    /** The rig loader's file id for a companion geo: the geometry file's name minus its extension. */
    static ResourceLocation keyOf(ResourceLocation geo) {
        // Only the last path segment is kept: "geo/fox.geo.json" becomes "fox". Two geos with the
        // same file name in one namespace share a rig.
        String file = geo.getPath().substring(geo.getPath().lastIndexOf('/') + 1);
        // ".geo.json" is checked first; if ".json" were checked first, "fox.geo.json" would leave
        // "fox.geo".
        if (file.endsWith(".geo.json")) file = file.substring(0, file.length() - ".geo.json".length());
        else if (file.endsWith(".json")) file = file.substring(0, file.length() - ".json".length());
        return ResourceLocation.fromNamespaceAndPath(geo.getNamespace(), file);
    }

    @SubscribeEvent
    static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(new Loader());
    }

    private static final class Loader extends SimpleJsonResourceReloadListener {
        Loader() {
            // Files are read from rigs/companion in every namespace, keyed by path without the
            // folder or ".json".
            super(new Gson(), "rigs/companion");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files,
                             ResourceManager manager,
                             ProfilerFiller profiler) {
            Map<ResourceLocation, CompanionRig> loaded = new HashMap<>();
            for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
                try {
                    // getAsJsonObject throws when the top level is not an object, and the catch
                    // below handles that like a parse error.
                    loaded.put(e.getKey(), CompanionRig.parse(e.getValue().getAsJsonObject()));
                } catch (RuntimeException bad) {
                    // One bad rig must not take the whole folder, or the models behind it, down.
                    Wanderers.LOGGER.error("[Wanderers] Rig {} is malformed and was ignored: {}",
                            e.getKey(), bad.getMessage());
                }
            }
            // Publish the new rigs before clearing the cache, so a lookup that comes after the
            // clear uses the new set.
            CompanionRigs.rigs = Map.copyOf(loaded);
            CompanionRigs.BY_MODEL.clear();
            // Cached eye heights come from the rigs, so they are cleared at the same time.
            CompanionLook.clearEyeHeights();
            Wanderers.LOGGER.info("[Wanderers] Loaded {} companion rig(s): {}", CompanionRigs.rigs.size(), CompanionRigs.rigs.keySet());
        }
    }
}
