// Stand-in for Minecraft's net.minecraft.client.renderer.PostChain, written from the mod's calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * A post-processing chain read from its JSON (throws when the file is missing or broken, as the
 * game does); keeps its size and uniforms; process() counts the runs and records one screen quad.
 */
public class PostChain implements AutoCloseable {
    private final ResourceLocation location;
    private final RenderTarget screenTarget;
    private final Map<String, Float> uniforms = new LinkedHashMap<>();
    private int width, height, processed;

    private int passes;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screenTarget, ResourceLocation location)
            throws IOException {
        this.location = location;
        var res = resources.getResource(location);
        if (res.isEmpty()) throw new FileNotFoundException(location.toString());
        try (Reader in = res.get().openAsReader()) {
            var json = JsonParser.parseReader(in).getAsJsonObject();
            passes = json.has("passes") ? json.getAsJsonArray("passes").size() : 0;
        } catch (RuntimeException e) {
            throw new IOException("Invalid post chain " + location + ": " + e.getMessage(), e);
        }
        this.screenTarget = screenTarget;
        this.width = screenTarget.width;
        this.height = screenTarget.height;
    }

    /**
     * Only the stored size changes here, while the game also resizes the chain's render targets to
     * the new width and height.
     */
    public void resize(int w, int h) {
        width = w;
        height = h;
    }

    public void setUniform(String name, float value) {
        uniforms.put(name, value);
    }

    public Map<String, Float> uniforms() { return uniforms; }

    /**
     * Records one quad per parsed pass (at least one) instead of running the shader passes, which
     * is what the game does.
     */
    public void process(float partialTick) {
        processed++;
        RenderType.recordVertices("post_chain[" + location + "]", 4 * Math.max(1, passes));
    }

    public String getName() { return location.toString(); }

    /**
     * Nothing is released here, while the game closes the chain's passes and render targets.
     */
    @Override
    public void close() { }
}
