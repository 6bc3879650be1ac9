/*
 * Exposes the client catalogue API as fixed stubs. status() always reports NOT_LOADED, every list
 * accessor returns the same shared empty immutable list, refresh() does nothing, and
 * refreshAsync() returns an already completed future holding false.
 */
package com.lanvetix.wanderers.client.catalog;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side companion catalogue; it is never loaded and always empty.
 */
@OnlyIn(Dist.CLIENT)
public final class CompanionCatalog {

    public static final String CATALOG_URL = "";

    private static final List<CompanionCatalogEntry> NONE = List.of();

    private CompanionCatalog() {
    }

    public enum Status {
        NOT_LOADED,
        LOADING,
        LOADED,
        FAILED
    }

    public static Status status() {
        return Status.NOT_LOADED;
    }

    public static List<CompanionCatalogEntry> entries() {
        return NONE;
    }

    public static List<CompanionCatalogEntry> addons() {
        return NONE;
    }

    /**
     * The companion argument is ignored, so the result is the shared empty list for any id, null
     * included.
     */
    public static List<CompanionCatalogEntry> addonsFor(ResourceLocation companion) {
        return NONE;
    }

    public static void refresh() {
    }

    public static CompletableFuture<Boolean> refreshAsync() {
        return CompletableFuture.completedFuture(false);
    }
}
