/*
 * Loads a companion's headwear from resources and caches it per companion id. forCompanion goes
 * through the cache to load, which reads hq/<id>/headwear.json and, for each entry of its "parts"
 * array, reads the named .bin into a BakedMesh paired with a texture location. The private
 * constructor then reads placement, hidden host parts and the cloth tuning values from the same
 * JSON, with a default for each absent key. A failed read is cached as empty just like a success,
 * so the files are read again only after a resource reload clears the cache.
 */
package com.lanvetix.wanderers.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvetix.wanderers.Wanderers;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/**
 * Client reader for a companion's HQ headwear:
 * {@code assets/wanderers/hq/<id>/headwear.json} plus baked {@code .bin} meshes.
 * Results are cached per companion id and dropped on resource reload.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HeadwearHq {

    /** One part's mesh + texture. */
    public record Part(BakedMesh mesh, ResourceLocation texture) {}

    public final List<Part> parts;
    public final String anchorBone, pivotBone;
    public final float[] offset;
    public final float scale, tiltDeg;
    /** Host model parts to hide while the HQ headwear is drawn. */
    public final Set<String> hide;

    // Cloth settings, read from the "cloth" object.
    public final float ribbonStart, wingStartX, wingSpan;
    public final int nodes;
    public final float omegaRoot, omegaTip, drag;
    public final float wingOmega, wingDrag, maxStretch;
    public final float coreX, coreY, coreFade, ribbonFade;
    public final float maxAngle, wingMaxDeg, wingReach;
    public final float wingFixedX, wingRootFlex, wingTipFlex;
    public final float wind, maxSpeed;

    private static final Map<String, Optional<HeadwearHq>> CACHE = new HashMap<>();

    /** @return the companion's HQ headwear, or null when it has none or its
     *          files could not be read. */
    public static HeadwearHq forCompanion(String id) {
        // Both hits and misses are cached, so an id without headwear returns null on every call
        // without touching the resource manager again.
        return CACHE.computeIfAbsent(id, HeadwearHq::load).orElse(null);
    }

    private static Optional<HeadwearHq> load(String id) {
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        // A missing headwear.json is the ordinary "no headwear" case and returns empty without
        // logging.
        Optional<Resource> metaRes = rm.getResource(rl("hq/" + id + "/headwear.json"));
        if (metaRes.isEmpty()) return Optional.empty();
        try (InputStream min = metaRes.get().open()) {
            JsonObject json = JsonParser.parseReader(
                    new InputStreamReader(min, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Part> parts = new ArrayList<>();
            // Gson returns null for an absent "parts" key, so the loop throws; the catch below
            // turns that into an empty result.
            for (JsonElement el : json.getAsJsonArray("parts")) {
                JsonObject p = el.getAsJsonObject();
                Optional<Resource> bin = rm.getResource(
                        rl("hq/" + id + "/" + p.get("mesh").getAsString() + ".bin"));
                // One missing mesh fails the whole headwear rather than loading the other parts.
                if (bin.isEmpty()) throw new IllegalStateException("missing mesh " + p.get("mesh").getAsString());
                try (InputStream in = bin.get().open()) {
                    // Mesh and texture names are paths relative to the companion: mesh "m" and
                    // texture "t" for id "c" read hq/c/m.bin and point at
                    // textures/entity/hq/c/t.png.
                    parts.add(new Part(new BakedMesh(in.readAllBytes()),
                            rl("textures/entity/hq/" + id + "/" + p.get("texture").getAsString() + ".png")));
                }
            }
            HeadwearHq h = new HeadwearHq(parts, json);
            Wanderers.LOGGER.info("[Wanderers] HQ headwear for {}: {} part(s)", id, parts.size());
            return Optional.of(h);
        } catch (Exception e) {
            Wanderers.LOGGER.error("[Wanderers] HQ headwear for {} could not be read: {}", id, e.toString());
            return Optional.empty();
        }
    }

    private HeadwearHq(List<Part> parts, JsonObject json) {
        // List.copyOf makes the parts list immutable, since instances are shared through the
        // cache.
        this.parts = List.copyOf(parts);
        this.anchorBone = WingsHq.str(json, "anchor_bone", "head");
        this.pivotBone = WingsHq.str(json, "pivot_bone", "hair_ribbon");
        this.offset = WingsHq.vec(json, "offset", new float[]{0, 0, 0});
        this.scale = WingsHq.num(json, "scale", 2.0f);
        this.tiltDeg = WingsHq.num(json, "tilt_deg", 0.0f);
        Set<String> h = new HashSet<>();
        if (json.has("hide")) {
            JsonArray arr = json.getAsJsonArray("hide");
            for (JsonElement e : arr) h.add(e.getAsString());
        }
        // Duplicate names in "hide" collapse into one entry, and a missing "hide" array gives an
        // empty set.
        this.hide = Set.copyOf(h);
        // When there is no "cloth" object, an empty one stands in, so every cloth field below
        // takes its default.
        JsonObject cloth = json.has("cloth") ? json.getAsJsonObject("cloth") : new JsonObject();
        this.ribbonStart = WingsHq.num(cloth, "ribbon_start", 0.02f);
        this.wingStartX = WingsHq.num(cloth, "wing_start_x", 0.02f);
        this.wingSpan = WingsHq.num(cloth, "wing_span", 0.15f);
        // The value is truncated to an int and kept at least 2: 3.7 gives 3 and 1 gives 2.
        this.nodes = Math.max(2, (int) WingsHq.num(cloth, "nodes", 5));
        this.omegaRoot = WingsHq.num(cloth, "omega_root", 26.0f);
        this.omegaTip = WingsHq.num(cloth, "omega_tip", 5.0f);
        this.drag = WingsHq.num(cloth, "drag", 2.6f);
        this.wingOmega = WingsHq.num(cloth, "wing_omega", 13.0f);
        this.wingDrag = WingsHq.num(cloth, "wing_drag", 4.0f);
        this.maxStretch = WingsHq.num(cloth, "max_stretch", 1.05f);
        this.maxSpeed = WingsHq.num(cloth, "max_speed", 3.5f);
        this.wind = WingsHq.num(cloth, "wind", 0.8f);
        this.maxAngle = WingsHq.num(cloth, "max_angle", 35.0f);
        this.wingMaxDeg = WingsHq.num(cloth, "wing_max_deg", 18.0f);
        this.wingReach = WingsHq.num(cloth, "wing_reach", 0.2f);
        this.wingFixedX = WingsHq.num(cloth, "wing_fixed_x", 0.095f);
        this.wingRootFlex = WingsHq.num(cloth, "wing_root_flex", 0.6f);
        this.wingTipFlex = WingsHq.num(cloth, "wing_tip_flex", 1.6f);
        // The two-entry "core" vector supplies coreX and coreY; the default is (0.075, 0.055).
        float[] core = WingsHq.vec(cloth, "core", new float[]{0.075f, 0.055f});
        this.coreX = core[0];
        this.coreY = core[1];
        this.coreFade = WingsHq.num(cloth, "core_fade", 0.035f);
        this.ribbonFade = WingsHq.num(cloth, "ribbon_fade", 0.080f);
    }

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("wanderers", path);
    }

    @SubscribeEvent
    static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // Clearing the whole cache on every client resource reload makes the next forCompanion
        // call read each id from the current packs.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> CACHE.clear());
    }
}
