package com.lanvetix.wanderers.companion;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.lanvetix.wanderers.Wanderers;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

/**
 * File-system backing for companions: where {@code .zip} packs live and which
 * are installed/enabled. Packs are kept in a dedicated
 * {@code wanderers_companions} folder in the game directory, while the
 * install state is stored in the config directory.
 */
public final class CompanionStorage {

    /** {@code <game dir>/wanderers_companions/}. */
    public static final Path PACK_DIR = FMLPaths.GAMEDIR.get().resolve("wanderers_companions");
    /**
     * Kept out of PACK_DIR on purpose: cleanupStalePacks only deletes top-level *.zip files in
     * PACK_DIR, so this file is never touched by it.
     */
    private static final Path STATE_FILE = FMLPaths.CONFIGDIR.get().resolve("wanderers-companions.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Replaced wholesale by load(). Every access goes through load() first so the file is read
     * lazily.
     */
    private static State state = new State();
    private static boolean loaded = false;

    private CompanionStorage() {
    }

    /**
     * Where a companion's installed pack lives. Uses the file recorded at
     * install time; without one, falls back to the old single-file name.
     */
    public static synchronized Path packPath(ResourceLocation id) {
        load();
        Installed inst = state.installed.get(id.toString());
        // A blank or missing file name falls back to the legacy name, e.g. "wanderers_aqua.zip".
        String file = inst == null || inst.file == null || inst.file.isBlank()
                ? legacyFileName(id) : inst.file;
        return PACK_DIR.resolve(file);
    }

    /**
     * A fresh path for a new download — alternating between two slots, so the
     * currently installed pack is never the file being written.
     */
    public static synchronized Path nextPackPath(ResourceLocation id) {
        load();
        Installed inst = state.installed.get(id.toString());
        // Anything other than a record on slot 0 picks slot 0. That covers no record, a legacy
        // file and slot 1. So a legacy install moves to "x_y.0.zip", and slot 0 moves to slot 1.
        boolean onSlotZero = inst != null && inst.file != null
                && inst.file.equals(slotFileName(id, 0));
        return PACK_DIR.resolve(slotFileName(id, onSlotZero ? 1 : 0));
    }

    private static String slotFileName(ResourceLocation id, int slot) {
        // Example: "wanderers:aqua" gives "wanderers_aqua.0.zip" for slot 0. The ".0"/".1" suffix
        // keeps slot names apart from the legacy "wanderers_aqua.zip".
        return id.getNamespace() + "_" + id.getPath() + "." + slot + ".zip";
    }

    private static String legacyFileName(ResourceLocation id) {
        return id.getNamespace() + "_" + id.getPath() + ".zip";
    }

    public static void ensurePackDir() {
        try {
            Files.createDirectories(PACK_DIR);
        } catch (IOException e) {
            Wanderers.LOGGER.error("[Wanderers] Could not create companion pack folder {}", PACK_DIR, e);
        }
    }

    /** A built-in companion always counts as downloaded. */
    public static synchronized boolean isDownloaded(ResourceLocation id) {
        // Checked before load(), so built-ins never depend on the state file.
        if (CompanionRegistry.isBuiltin(id)) {
            return true;
        }
        load();
        // Without an install record, only a pack under the old single-file
        // name counts; other zips in the folder don't make a companion
        // "downloaded".
        if (!state.installed.containsKey(id.toString())) {
            return Files.isRegularFile(PACK_DIR.resolve(legacyFileName(id)));
        }
        return Files.isRegularFile(packPath(id));
    }

    public static synchronized void markInstalled(ResourceLocation id, String version, long checksum, String fileName) {
        load();
        // Replaces any earlier record for the id. The previous slot file stays on disk until
        // cleanupStalePacks or uninstall removes it.
        state.installed.put(id.toString(), new Installed(version, checksum, fileName));
        save();
    }

    public static synchronized void uninstall(ResourceLocation id) {
        load();
        // Deletes every name this class generates for the id, whichever one the record points at.
        // A custom fileName given to markInstalled is not among these names.
        deleteQuietly(PACK_DIR.resolve(legacyFileName(id))); // old single-file name
        deleteQuietly(PACK_DIR.resolve(slotFileName(id, 0)));
        deleteQuietly(PACK_DIR.resolve(slotFileName(id, 1)));
        state.installed.remove(id.toString());
        state.enabled.remove(id.toString());
        save();
    }

    /**
     * Every installed pack file that exists on disk, enabled or not.
     */
    public static synchronized List<Path> installedPackPaths() {
        load();
        List<Path> out = new ArrayList<>();
        for (String id : state.installed.keySet()) {
            Path path = packPath(ResourceLocation.parse(id));
            if (Files.isRegularFile(path)) {
                out.add(path);
            }
        }
        return out;
    }

    /**
     * Deletes pack zips that no installed companion references:
     * superseded slot files and old single-file names would otherwise
     * pile up in the pack folder.
     */
    public static synchronized void cleanupStalePacks() {
        // Order matters. A file just written to nextPackPath is not referenced until markInstalled
        // records it, so running this between the two deletes the new download.
        load();
        Set<String> active = new HashSet<>();
        for (String id : state.installed.keySet()) {
            active.add(packPath(ResourceLocation.parse(id)).getFileName().toString());
        }
        // A missing PACK_DIR throws here and is ignored, so nothing is deleted.
        try (DirectoryStream<Path> zips = Files.newDirectoryStream(PACK_DIR, "*.zip")) {
            for (Path zip : zips) {
                if (!active.contains(zip.getFileName().toString())) {
                    deleteQuietly(zip); // stale: superseded or orphaned
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    /** Checksum of the installed pack/version, or {@code 0} if not installed. */
    public static synchronized long installedChecksum(ResourceLocation id) {
        load();
        Installed inst = state.installed.get(id.toString());
        // A record saved without a checksum also reads 0 (primitive default), the same as "not
        // installed".
        return inst == null ? 0L : inst.checksum;
    }

    // -------------------------------------------------- world availability

    /**
     * Whether a companion may appear in-world right now.
     *
     * Held-back ids are never available. A dedicated server applies no
     * further rules, because its install state says nothing about any
     * player's client. Elsewhere, the companion must be downloaded and
     * enabled locally.
     */
    public static boolean availableInWorld(ResourceLocation id) {
        if (CompanionRegistry.isHeldBack(id)) {
            return false;
        }
        // Returns before isDownloaded, so a dedicated server never reads the state file on this
        // path.
        if (FMLEnvironment.dist.isDedicatedServer()) {
            return true;
        }
        return isDownloaded(id) && isEnabled(id);
    }

    // --------------------------------------------------------------- enabled

    public static synchronized boolean isEnabled(ResourceLocation id) {
        load();
        return state.enabled.contains(id.toString());
    }

    /** The enable toggle; only persists when it actually changes. */
    public static synchronized void setEnabled(ResourceLocation id, boolean enabled) {
        load();
        // Set.add/remove return false when nothing changes, so repeated toggles don't rewrite the
        // file.
        boolean changed = enabled ? state.enabled.add(id.toString()) : state.enabled.remove(id.toString());
        if (changed) {
            save();
        }
    }

    /** Snapshot of the enabled ids. */
    public static synchronized Set<String> enabledIds() {
        load();
        return Set.copyOf(state.enabled);
    }

    /** Snapshot of the installed ids. */
    public static synchronized Set<String> installedIds() {
        load();
        return Set.copyOf(state.installed.keySet());
    }

    // --------------------------------------------------------------- state io

    private static synchronized void load() {
        if (loaded) {
            return;
        }
        if (Files.isRegularFile(STATE_FILE)) {
            try (Reader reader = Files.newBufferedReader(STATE_FILE, StandardCharsets.UTF_8)) {
                State read = GSON.fromJson(reader, State.class);
                if (read != null) {
                    state = read.sanitised();
                }
            } catch (Exception e) {
                // A failed read keeps the empty state but still sets loaded, so the file is not
                // retried. The next save then overwrites it with whatever is in memory.
                Wanderers.LOGGER.error("[Wanderers] Could not read companion state {}; starting fresh.", STATE_FILE, e);
            }
        }
        loaded = true;
    }

    private static synchronized void save() {
        try {
            // Creates the config folder first, so the first save works on a fresh game directory.
            Files.createDirectories(STATE_FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(STATE_FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(state, writer);
            }
        } catch (IOException e) {
            Wanderers.LOGGER.error("[Wanderers] Could not save companion state {}", STATE_FILE, e);
        }
    }

    /** Installed-pack metadata plus the enabled set, persisted as JSON. */
    private static final class State {
        /**
         * Insertion-ordered collections keep the saved JSON in install/enable order from one save
         * to the next.
         */
        @SerializedName("installed")
        Map<String, Installed> installed = new LinkedHashMap<>();
        @SerializedName("enabled")
        Set<String> enabled = new LinkedHashSet<>();

        /** Guards against Gson leaving a field null when the JSON omits it. */
        State sanitised() {
            if (installed == null) {
                installed = new LinkedHashMap<>();
            }
            if (enabled == null) {
                enabled = new LinkedHashSet<>();
            }
            return this;
        }
    }

    private static final class Installed {
        @SerializedName("version")
        String version;
        @SerializedName("checksum")
        long checksum;
        @SerializedName("file")
        String file;

        Installed(String version, long checksum, String file) {
            this.version = version;
            this.checksum = checksum;
            this.file = file;
        }
    }
}
