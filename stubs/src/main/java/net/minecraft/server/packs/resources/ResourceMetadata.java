// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceMetadata, written from the mod's calls.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import org.jetbrains.annotations.Nullable;

/** The sections of a resource's .mcmeta file. */
public class ResourceMetadata {
    public static final ResourceMetadata EMPTY = new ResourceMetadata(new JsonObject());
    private final JsonObject json;

    public ResourceMetadata(JsonObject json) { this.json = json; }

    public static ResourceMetadata fromJsonStream(@Nullable InputStream in) throws IOException {
        if (in == null) return EMPTY;
        try (in) { return new ResourceMetadata(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()); }
    }
    public <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer) {
        JsonObject o = json.has(serializer.getMetadataSectionName()) ? json.getAsJsonObject(serializer.getMetadataSectionName()) : null;
        return o == null ? Optional.empty() : Optional.ofNullable(serializer.fromJson(o));
    }
}
