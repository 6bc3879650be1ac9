// Stand-in for Minecraft's net.minecraft.client.resources.metadata.texture.TextureMetadataSection, written from the mod's calls.
package net.minecraft.client.resources.metadata.texture;

import com.google.gson.JsonObject;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

/** The "texture" section of a texture's .mcmeta: whether it is blurred (linear filtering) and clamped. */
public record TextureMetadataSection(boolean isBlur, boolean isClamp) {
    public static final MetadataSectionSerializer<TextureMetadataSection> SERIALIZER = new MetadataSectionSerializer<>() {
        @Override
        public String getMetadataSectionName() { return "texture"; }

        @Override
        public TextureMetadataSection fromJson(JsonObject json) {
            boolean blur = json.has("blur") && json.get("blur").getAsBoolean();
            boolean clamp = json.has("clamp") && json.get("clamp").getAsBoolean();
            return new TextureMetadataSection(blur, clamp);
        }
    };
}
