// Stand-in for Minecraft's net.minecraft.server.packs.PathPackResources, written from the mod's calls.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;
import org.jetbrains.annotations.Nullable;

/** A pack read from a folder (or any file-system root, such as an opened zip). */
public class PathPackResources implements PackResources {
    private final String id;
    private final Path root;

    public PathPackResources(String id, Path root) { this.id = id; this.root = root; }

    @Override public String packId() { return id; }
    @Override @Nullable public IoSupplier<InputStream> getRootResource(String... path) {
        Path p = root;
        for (String s : path) p = p.resolve(s);
        return supplier(p);
    }
    @Override @Nullable public IoSupplier<InputStream> getResource(PackType type, ResourceLocation rl) {
        // The path goes straight into resolve, whereas Minecraft first splits it on slashes and
        // returns null for invalid parts such as "..".
        return supplier(root.resolve(type.getDirectory()).resolve(rl.getNamespace()).resolve(rl.getPath()));
    }
    @Override public Map<ResourceLocation, IoSupplier<InputStream>> listResources(PackType type, String namespace, String path) {
        Map<ResourceLocation, IoSupplier<InputStream>> out = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        Path ns = root.resolve(type.getDirectory()).resolve(namespace);
        Path dir = ns.resolve(path);
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.filter(Files::isRegularFile).forEach(f -> {
                String rel = ns.relativize(f).toString().replace(f.getFileSystem().getSeparator(), "/");
                ResourceLocation rl = ResourceLocation.validPath(rel) ? ResourceLocation.fromNamespaceAndPath(namespace, rel) : null;
                if (rl != null) out.put(rl, () -> Files.newInputStream(f));
            });
        } catch (IOException ignored) {}
        return out;
    }
    @Override public Set<String> getNamespaces(PackType type) {
        Set<String> out = new TreeSet<>();
        Path dir = root.resolve(type.getDirectory());
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> list = Files.list(dir)) {
            // Every folder becomes a namespace unchecked, whereas Minecraft keeps only valid
            // namespace names and logs a warning for the others.
            list.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString().replace("/", "")));
        } catch (IOException ignored) {}
        return out;
    }

    @Nullable private static IoSupplier<InputStream> supplier(Path p) { return Files.isRegularFile(p) ? () -> Files.newInputStream(p) : null; }
}
