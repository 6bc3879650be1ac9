// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths, written from the mod's calls.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Folders under the run folder: ./run, or the system property wanderers.run. */
public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config"), MODSDIR("mods");

    private final String rel;

    FMLPaths(String rel) { this.rel = rel; }

    public Path get() {
        Path root = Path.of(System.getProperty("wanderers.run", "run")).toAbsolutePath().normalize();
        Path p = rel.isEmpty() ? root : root.resolve(rel);
        try { Files.createDirectories(p); } catch (IOException ignored) {}
        return p;
    }
}
