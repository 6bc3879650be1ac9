// Stand-in for Minecraft's net.minecraft.server.packs.PackResources, written from the mod's calls.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;
import org.jetbrains.annotations.Nullable;

/** The files of one pack (a folder or a zip): {type dir}/{namespace}/{path}, plus top-level files. */
public interface PackResources extends AutoCloseable {
    String packId();
    /** A top-level file such as pack.mcmeta. */
    @Nullable IoSupplier<InputStream> getRootResource(String... path);
    @Nullable IoSupplier<InputStream> getResource(PackType type, ResourceLocation id);
    /** Every file under {namespace}/{path}/ (any depth). */
    Map<ResourceLocation, IoSupplier<InputStream>> listResources(PackType type, String namespace, String path);
    Set<String> getNamespaces(PackType type);
    @Override default void close() {}
}
