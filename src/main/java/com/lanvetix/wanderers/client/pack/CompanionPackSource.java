/*
 * Supplies client resource packs built from companion zip files. loadPacks first runs the two
 * CompanionStorage preparation calls, then lists the installed zips, turns each into a Pack and
 * hands it to the consumer. createPack reads each zip's own pack metadata and, when that yields
 * nothing, builds the pack from a fixed description instead.
 */
package com.lanvetix.wanderers.client.pack;

import com.lanvetix.wanderers.companion.CompanionStorage;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.world.flag.FeatureFlagSet;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Offers the installed companion pack zips from {@link CompanionStorage} to the client pack selector.
 */
@OnlyIn(Dist.CLIENT)
public final class CompanionPackSource implements RepositorySource {

    @Override
    public void loadPacks(Consumer<Pack> consumer) {
        CompanionStorage.ensurePackDir();
        CompanionStorage.cleanupStalePacks();
        for (Path zip : CompanionStorage.installedPackPaths()) {
            Pack p = createPack(zip);
            if (p != null) {
                consumer.accept(p);
            }
        }
    }

    private static Pack createPack(Path zip) {
        String fileName = zip.getFileName().toString();
        // Prefixing the file name keeps these ids apart from other sources' packs, so "skins.zip"
        // becomes "wanderers_companion/skins.zip".
        String id = "wanderers_companion/" + fileName;
        PackLocationInfo location = new PackLocationInfo(id, Component.literal(fileName), PackSource.DEFAULT, Optional.empty());
        Pack.ResourcesSupplier supplier = new FilePackResources.FileResourcesSupplier(zip);
        // The arguments mark the pack as required, place it on top by default and fix it in that
        // position.
        PackSelectionConfig selection = new PackSelectionConfig(true, Pack.Position.TOP, true);
        // Returns null when the zip's metadata cannot be read or is unusable, which leads to the
        // fallback below.
        Pack pack = Pack.readMetaAndCreate(location, supplier, PackType.CLIENT_RESOURCES, selection);
        if (pack != null) {
            return pack;
        }
        // No readable pack metadata: fall back to a compatible pack with a default description.
        Pack.Metadata meta = new Pack.Metadata(Component.literal("Wanderers companion"), PackCompatibility.COMPATIBLE, FeatureFlagSet.of(), List.of());
        return new Pack(location, supplier, meta, selection);
    }
}
