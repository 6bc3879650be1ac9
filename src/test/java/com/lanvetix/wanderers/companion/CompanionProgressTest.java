/*
 * Checks per-companion level and xp bookkeeping. A grant returns the number of levels it gained,
 * leftover xp carries over, negative grants do nothing, the cap stops both level and xp, and an
 * NBT save and load keeps both.
 */
package com.lanvetix.wanderers.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class CompanionProgressTest {
    private static final ResourceLocation REM = ResourceLocation.fromNamespaceAndPath("wanderers", "rem");

    @Test
    void xpCarriesAcrossLevelsStopsAtTheCapAndIsSaved() {
        CompanionProgress progress = new CompanionProgress();
        assertEquals(0, progress.addXp(REM, 49));
        assertEquals(0, progress.addXp(REM, -5), "nothing is taken away");
        // From level 1 with 49 xp, the first 1 point completes level 1, the xpToNext(2) points
        // complete level 2, and the 3 left over stay as xp at level 3.
        assertEquals(2, progress.addXp(REM, 1 + CompanionProgress.xpToNext(2) + 3), "one grant may pass two levels");
        assertEquals(3, progress.level(REM));
        assertEquals(3, progress.xp(REM), "the rest carries over");
        CompanionProgress loaded = CompanionProgress.load(progress.save(new CompoundTag(), null), null);
        assertEquals(3, loaded.level(REM));
        assertEquals(3, loaded.xp(REM));
        progress.setLevel(REM, 99);
        assertEquals(CompanionProgress.MAX_LEVEL, progress.level(REM), "levels clamp to the cap");
        assertEquals(0, progress.addXp(REM, 1000));
        progress.setLevel(REM, CompanionProgress.MAX_LEVEL - 1);
        // One level short of the cap, even a huge grant yields exactly one level and its surplus
        // is dropped.
        assertEquals(1, progress.addXp(REM, 100_000));
        assertEquals(0, progress.xp(REM), "no xp piles up at the cap");
    }
}
