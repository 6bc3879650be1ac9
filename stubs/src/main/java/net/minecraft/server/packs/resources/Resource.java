// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource, written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.server.packs.PackResources;

/** One file from one pack, with its .mcmeta metadata. */
public class Resource {
    private final PackResources source;
    private final IoSupplier<InputStream> stream;
    private final IoSupplier<ResourceMetadata> metadata;

    public Resource(PackResources source, IoSupplier<InputStream> stream, IoSupplier<ResourceMetadata> metadata) {
        this.source = source; this.stream = stream; this.metadata = metadata;
    }

    public PackResources source() { return source; }
    public String sourcePackId() { return source.packId(); }
    public InputStream open() throws IOException { return stream.get(); }
    public BufferedReader openAsReader() throws IOException { return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8)); }
    /**
     * Unlike Minecraft's Resource, which keeps the first metadata it reads, this stub calls the
     * supplier on each call and so re-reads the .mcmeta file.
     */
    public ResourceMetadata metadata() throws IOException { return metadata.get(); }
}
