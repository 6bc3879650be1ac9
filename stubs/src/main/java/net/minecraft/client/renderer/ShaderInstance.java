// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance, written from the mod's calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * A named shader program that is never compiled. Its program JSON (shaders/core/<name>.json) is read
 * when present for the declared uniforms and samplers; uniforms and samplers keep what is set.
 */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat format;
    private final Map<String, AbstractUniform> uniforms = new LinkedHashMap<>();
    private final Map<String, Object> samplers = new LinkedHashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format) throws IOException {
        this(name.toString(), format);
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(name.getNamespace(), "shaders/core/" + name.getPath() + ".json");
        Optional<Resource> res = provider == null ? Optional.empty() : provider.getResource(file);
        // A missing program file only logs a warning here, while the game fails to load the
        // shader.
        if (res.isEmpty()) {
            org.slf4j.LoggerFactory.getLogger("ShaderInstance").warn("Shader program {} not found; kept without uniforms", file);
            return;
        }
        try (Reader in = res.get().openAsReader()) {
            JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
            if (json.has("samplers"))
                for (JsonElement e : json.getAsJsonArray("samplers")) samplers.put(e.getAsJsonObject().get("name").getAsString(), null);
            if (json.has("uniforms"))
                for (JsonElement e : json.getAsJsonArray("uniforms")) {
                    JsonObject u = e.getAsJsonObject();
                    AbstractUniform uniform = safeGetUniform(u.get("name").getAsString());
                    if (u.has("values")) {
                        var v = u.getAsJsonArray("values");
                        float[] f = new float[v.size()];
                        for (int i = 0; i < f.length; i++) f[i] = v.get(i).getAsFloat();
                        if (f.length == 1) uniform.set(f[0]);
                        else if (f.length == 2) uniform.set(f[0], f[1]);
                        else if (f.length == 3) uniform.set(f[0], f[1], f[2]);
                        else if (f.length == 4) uniform.set(f[0], f[1], f[2], f[3]);
                    }
                }
        }
    }

    ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.format = format;
    }

    public String getName() { return name; }

    public AbstractUniform safeGetUniform(String name) {
        // Any name gets a new uniform that is stored for later, whereas the game returns a dummy
        // for names its program does not declare.
        return uniforms.computeIfAbsent(name, AbstractUniform::new);
    }

    public void setSampler(String name, Object texture) {
        samplers.put(name, texture);
    }


    /**
     * Nothing is bound or uploaded here, while the game binds the program and uploads its uniforms
     * and samplers.
     */
    public void apply() { }
    public void clear() { }

    @Override
    public void close() { }

    @Override
    public String toString() { return "shader[" + name + "]"; }
}
