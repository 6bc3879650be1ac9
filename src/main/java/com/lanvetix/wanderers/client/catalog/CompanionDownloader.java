package com.lanvetix.wanderers.client.catalog;

import java.util.concurrent.CompletableFuture;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Stub companion downloader: every operation completes immediately with {@code false}.
 */
@OnlyIn(Dist.CLIENT)
public final class CompanionDownloader {

    private CompanionDownloader() {}

    /** No-op: always reports failure ({@code false}). */
    public static CompletableFuture<Boolean> install(CompanionCatalogEntry entry) {
        // Completes already, so any continuations run right away on the calling thread.
        return CompletableFuture.completedFuture(false);
    }

    /** No-op: always reports failure ({@code false}). */
    public static CompletableFuture<Boolean> downloadOnly(CompanionCatalogEntry entry) {
        return CompletableFuture.completedFuture(false);
    }
}
