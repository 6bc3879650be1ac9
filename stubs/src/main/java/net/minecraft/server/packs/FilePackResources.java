// Stand-in for Minecraft's net.minecraft.server.packs.FilePackResources, written from the mod's calls.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.server.packs.repository.Pack;

/** A pack read from a zip file. */
public class FilePackResources extends PathPackResources {
    private final FileSystem zip;

    private FilePackResources(String id, FileSystem zip) { super(id, zip.getPath("/")); this.zip = zip; }

    public static FilePackResources open(String id, Path file) {
        try {
            return new FilePackResources(id, FileSystems.newFileSystem(file, Map.of()));
        } catch (IOException e) {
            // A zip that cannot be opened throws here, whereas Minecraft logs the failure and the
            // pack then yields no files.
            throw new UncheckedIOException("Cannot open pack " + file, e);
        }
    }
    @Override public void close() { try { zip.close(); } catch (IOException ignored) {} }

    /** Opens the zip when the pack is used. */
    public static class FileResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path file;

        public FileResourcesSupplier(Path file) { this.file = file; }

        @Override public PackResources openPrimary(PackLocationInfo location) { return FilePackResources.open(location.id(), file); }
    }
}
