// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.resources.ResourceLocation;

/** Textures by location; dynamic ones are named like the game names them. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new LinkedHashMap<>();
    private final Map<String, Integer> prefixes = new LinkedHashMap<>();

    public TextureManager() {
    }

    public synchronized void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) old.close();
    }

    public synchronized ResourceLocation register(String prefix, DynamicTexture texture) {
        int n = prefixes.merge(prefix, 1, Integer::sum);
        ResourceLocation rl = ResourceLocation.withDefaultNamespace("dynamic/" + prefix + "_" + n);
        register(rl, texture);
        return rl;
    }

    public synchronized AbstractTexture getTexture(ResourceLocation path) {
        // Only creates and stores a SimpleTexture; the game also loads the image here and uses the
        // missing texture if that fails, which this stub never does.
        return byPath.computeIfAbsent(path, SimpleTexture::new);
    }

    public CompletableFuture<Void> preload(ResourceLocation path, Executor executor) {
        return CompletableFuture.runAsync(() -> getTexture(path), executor);
    }

    public synchronized void release(ResourceLocation path) {
        AbstractTexture t = byPath.remove(path);
        if (t != null) t.close();
    }
}
