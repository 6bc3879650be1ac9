package com.lanvetix.wanderers.client.catalog;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Stub portrait lookup: no catalogue portraits are available, so every lookup returns
 * {@code null}.
 */
@OnlyIn(Dist.CLIENT)
public final class CompanionPortraits {

    /**
     * Fixed portrait size in pixels, kept even though no portrait is ever returned.
     */
    public static final int WIDTH = 224;
    public static final int HEIGHT = 300;

    private CompanionPortraits() {}

    /** Always {@code null}: no catalogue portrait. */
    public static ResourceLocation get(CompanionCatalogEntry entry) {
        // Callers must handle null, since every lookup returns it.
        return null;
    }

    /** Always {@code null}: no catalogue portrait. */
    public static ResourceLocation getById(ResourceLocation id) {
        return null;
    }
}
