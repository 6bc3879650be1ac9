// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceProvider, written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.IOException;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Looks up one resource by id. */
@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation id);

    default Resource getResourceOrThrow(ResourceLocation id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }
    default InputStream open(ResourceLocation id) throws IOException { return getResourceOrThrow(id).open(); }
}
