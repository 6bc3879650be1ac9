// Stand-in for Minecraft's net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener, written from the mod's calls.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

/** Reads every {directory}/**.json of all namespaces, keyed by the path inside the directory without ".json". */
public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) { this.gson = gson; this.directory = directory; }

    @Override protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        manager.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((id, res) -> {
            String p = id.getPath();
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), p.substring(directory.length() + 1, p.length() - 5));
            try (Reader r = res.openAsReader()) {
                out.put(key, gson.fromJson(r, JsonElement.class));
            } catch (Exception e) {
                // Minecraft logs such failures through its logger and catches only I/O, JSON and
                // argument errors. This stub prints any exception to standard error and goes on
                // with the next file.
                System.err.println("[resources] could not read " + id + ": " + e);
            }
        });
        return out;
    }
}
