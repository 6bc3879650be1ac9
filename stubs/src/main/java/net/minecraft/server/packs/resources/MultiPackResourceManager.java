// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager, written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;

/** A resource manager over a list of packs (the last one wins), reading the real files. */
public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    /**
     * Unlike Minecraft, which reads each pack's pack.mcmeta filter section and hides matching
     * files of lower packs, this stub never reads pack filters. Every pack's files therefore stay
     * visible to getResource, getResourceStack and the listings.
     */
    public MultiPackResourceManager(PackType type, List<PackResources> packs) { this.type = type; this.packs = List.copyOf(packs); }

    /** Packs from folders or zip files, lowest priority first. */
    public static MultiPackResourceManager ofRoots(PackType type, List<Path> roots) {
        List<PackResources> packs = new ArrayList<>();
        for (Path p : roots) {
            if (Files.isDirectory(p)) packs.add(new PathPackResources(p.toString(), p));
            else if (Files.isRegularFile(p)) packs.add(FilePackResources.open(p.getFileName().toString(), p));
        }
        return new MultiPackResourceManager(type, packs);
    }

    @Override public Set<String> getNamespaces() {
        Set<String> out = new TreeSet<>();
        for (PackResources p : packs) out.addAll(p.getNamespaces(type));
        return out;
    }
    @Override public Optional<Resource> getResource(ResourceLocation id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackResources p = packs.get(i);
            IoSupplier<InputStream> in = p.getResource(type, id);
            if (in != null) return Optional.of(resource(p, id, in));
        }
        return Optional.empty();
    }
    @Override public List<Resource> getResourceStack(ResourceLocation id) {
        List<Resource> out = new ArrayList<>();
        for (PackResources p : packs) {
            IoSupplier<InputStream> in = p.getResource(type, id);
            if (in != null) out.add(resource(p, id, in));
        }
        return out;
    }
    @Override public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (PackResources p : packs) {
            for (String ns : p.getNamespaces(type)) {
                p.listResources(type, ns, path).forEach((id, in) -> {
                    if (!id.getPath().endsWith(".mcmeta") && filter.test(id)) out.put(id, resource(p, id, in));
                });
            }
        }
        return out;
    }
    @Override public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> out = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (PackResources p : packs) {
            for (String ns : p.getNamespaces(type)) {
                p.listResources(type, ns, path).forEach((id, in) -> {
                    if (!id.getPath().endsWith(".mcmeta") && filter.test(id)) out.computeIfAbsent(id, k -> new ArrayList<>()).add(resource(p, id, in));
                });
            }
        }
        return out;
    }
    @Override public Stream<PackResources> listPacks() { return packs.stream(); }
    @Override public void close() { packs.forEach(PackResources::close); }

    private Resource resource(PackResources p, ResourceLocation id, IoSupplier<InputStream> in) {
        ResourceLocation meta = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath() + ".mcmeta");
        return new Resource(p, in, () -> {
            IoSupplier<InputStream> m = p.getResource(type, meta);
            return ResourceMetadata.fromJsonStream(m == null ? null : m.get());
        });
    }
}
