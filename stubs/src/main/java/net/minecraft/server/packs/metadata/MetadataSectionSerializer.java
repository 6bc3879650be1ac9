// Stand-in for Minecraft's net.minecraft.server.packs.metadata.MetadataSectionSerializer, written from the mod's calls.
package net.minecraft.server.packs.metadata;

import com.google.gson.JsonObject;

/** Reads one named section of an .mcmeta file. */
public interface MetadataSectionSerializer<T> {
    String getMetadataSectionName();
    T fromJson(JsonObject json);
}
