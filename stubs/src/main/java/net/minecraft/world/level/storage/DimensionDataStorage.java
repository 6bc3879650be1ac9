// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage, written from the mod's calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.saveddata.SavedData;
import org.jetbrains.annotations.Nullable;

/**
 * A level's SavedData by name. Each is read from {dir}/{name}.snbt the first time it is asked for and
 * written back by save() when dirty (text NBT: {"data": {...}}).
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    @Nullable private final Path dir;

    public DimensionDataStorage(@Nullable Path dir) { this.dir = dir; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData have = cache.get(name);
        if (have != null) return (T) have;
        T data = read(factory, name);
        if (data == null) data = factory.constructor().get();
        cache.put(name, data);
        return data;
    }
    @Nullable @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData have = cache.get(name);
        if (have != null) return (T) have;
        T data = read(factory, name);
        if (data != null) cache.put(name, data);
        return data;
    }
    public void set(String name, SavedData data) { cache.put(name, data); }

    @Nullable private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        Path f = file(name);
        if (f == null || !Files.isRegularFile(f)) return null;
        try {
            CompoundTag root = TagParser.parseTag(Files.readString(f, StandardCharsets.UTF_8));
            // No data-fixer update runs before deserializing; Minecraft first upgrades older saves
            // by their DataVersion.
            return factory.deserializer().apply(root.getCompound("data"), RegistryAccess.ALL);
        } catch (Exception e) {
            System.err.println("[world] could not read saved data " + f + ": " + e);
            return null;
        }
    }

    /** Writes every dirty entry. */
    public void save() {
        if (dir == null) return;
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            try {
                CompoundTag root = new CompoundTag();
                // Only "data" is written; Minecraft's files also carry a DataVersion entry and are
                // gzipped binary NBT in .dat files.
                root.put("data", data.save(new CompoundTag(), RegistryAccess.ALL));
                Files.createDirectories(dir);
                Files.writeString(file(name), root.toString(), StandardCharsets.UTF_8);
                data.setDirty(false);
            } catch (IOException e) {
                System.err.println("[world] could not save " + name + ": " + e);
            }
        });
    }

    @Nullable private Path file(String name) { return dir == null ? null : dir.resolve(name + ".snbt"); }
}
