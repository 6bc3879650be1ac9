package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.BuildFlags;
import com.lanvetix.wanderers.Wanderers;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.CRC32;

import net.minecraft.resources.ResourceLocation;

/**
 * Installs the companion packs bundled in the jar under
 * {@code /bundled_packs/}. Each one is extracted into the packs folder and
 * enabled. A bundled pack replaces an installed copy only when the installed
 * file's size or recorded CRC32 differs. Skipped when
 * {@link BuildFlags#REMOTE_CONTENT} is set.
 */
public final class BundledCompanions {

    /** Ids of the bundled packs, in install order. */
    private static final List<String> IDS = List.of("rem", "ram", "emilia", "furina", "kokomi", "puck", "columbina", "rose_quartz");


    private BundledCompanions() {}

    public static void install() {
        if (BuildFlags.REMOTE_CONTENT) return;
        CompanionStorage.ensurePackDir();
        int ok = 0;
        int updated = 0;
        for (String id : IDS) {
            ResourceLocation packId = ResourceLocation.fromNamespaceAndPath("wanderers", id);
            // The destination name is fixed per id, so a reinstall overwrites the same file.
            String fileName = "wanderers_" + id + ".0.zip";
            Path dest = CompanionStorage.PACK_DIR.resolve(fileName);
            try (InputStream in = BundledCompanions.class.getResourceAsStream("/bundled_packs/" + id + ".zip")) {
                if (in == null) {
                    Wanderers.LOGGER.error("[Wanderers] Bundled pack missing from jar: {}", id);
                    continue;
                }
                byte[] bytes = in.readAllBytes();
                CRC32 crc = new CRC32();
                crc.update(bytes);
                long checksum = crc.getValue();
                // The pack is rewritten unless the file exists, its size matches, and the recorded
                // CRC32 equals the bundled bytes' CRC32. Any mismatch triggers a fresh copy.
                boolean current = Files.isRegularFile(dest)
                        && Files.size(dest) == bytes.length
                        && CompanionStorage.installedChecksum(packId) == checksum;
                if (!current) {
                    // Write beside the target and move into place so nothing
                    // reads a half-written zip.
                    Path tmp = dest.resolveSibling(fileName + ".part");
                    Files.write(tmp, bytes);
                    Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
                    CompanionStorage.markInstalled(packId, "bundled", checksum, fileName);
                    updated++;
                }
                // Enabled on every start, even when the file was already current. ok counts
                // enabled packs and updated counts rewrites.
                CompanionStorage.setEnabled(packId, true);
                ok++;
            } catch (Exception e) {
                // A failure is logged per pack and the loop moves on to the next id.
                Wanderers.LOGGER.error("[Wanderers] Could not install bundled companion {}", id, e);
            }
        }
        Wanderers.LOGGER.info("[Wanderers] CurseForge build: {} of {} companions bundled in ({} extracted/updated).",
                ok, IDS.size(), updated);
    }
}
