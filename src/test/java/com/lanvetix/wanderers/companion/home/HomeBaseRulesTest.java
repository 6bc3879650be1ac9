/*
 * Checks the home base store rules. Each half-extent is clamped on its own axis, and the
 * per-player cap counts bases in every dimension. Grow, rename and remove work only for the owner,
 * and names are cut to 24 characters. A save and load restores centers, reads an older single
 * radius field and never hands out an id twice.
 */
package com.lanvetix.wanderers.companion.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class HomeBaseRulesTest {
    private final UUID me = UUID.randomUUID(), other = UUID.randomUUID();

    @Test
    void basesAreCappedClampedAndOnlyTheirOwnerChangesThem() {
        HomeBaseStore store = new HomeBaseStore();
        // Half-extents asked as 1 and 500 come out as MIN_RADIUS on x and MAX_RADIUS on z.
        HomeBase first = store.create(me, "Home", "minecraft:overworld", BlockPos.ZERO, 1, 500);
        assertEquals(HomeBaseStore.MIN_RADIUS, first.halfX());
        assertEquals(HomeBaseStore.MAX_RADIUS, first.halfZ());
        for (int i = 1; i < HomeBaseStore.MAX_BASES_PER_PLAYER; i++) store.create(me, "H" + i, "wanderers:moon", BlockPos.ZERO, 8, 8);
        assertNull(store.create(me, "one too many", "minecraft:overworld", BlockPos.ZERO, 8, 8), "the cap counts every dimension");
        assertTrue(store.grow(first.id(), me, 10));
        // Growing by 10 lands x on 14, so MIN_RADIUS is 4, while z stays at the cap.
        assertEquals(14, store.get(first.id()).halfX());
        assertEquals(HomeBaseStore.MAX_RADIUS, store.get(first.id()).halfZ(), "each axis clamps on its own");
        assertFalse(store.rename(first.id(), me, "  "));
        assertTrue(store.rename(first.id(), me, "A name far longer than twenty-four letters"));
        assertEquals(24, store.get(first.id()).name().length());
        assertFalse(store.remove(first.id(), other));
        assertFalse(store.grow(first.id(), other, 1));
        assertTrue(store.remove(first.id(), me));
    }

    @Test
    void savedBasesLoadBackWithFreshIdsAndOldSingleRadius() {
        HomeBaseStore store = new HomeBaseStore();
        store.create(me, "Home", "minecraft:overworld", new BlockPos(-5, 70, 9), 6, 9);
        CompoundTag tag = store.save(new CompoundTag(), null);
        tag.putInt("nextId", 0); // a lost counter
        CompoundTag legacy = new CompoundTag();
        legacy.putInt("id", 7);
        legacy.putUUID("owner", me);
        // The legacy entry has only an id, an owner and a single radius, and after loading that
        // radius must appear as the z half-extent of 12.
        legacy.putInt("radius", 12);
        tag.getList("bases", 10).add(legacy);
        HomeBaseStore loaded = HomeBaseStore.load(tag, null);
        assertEquals(new BlockPos(-5, 70, 9), loaded.get(1).center());
        assertEquals(12, loaded.get(7).halfZ());
        // With nextId zeroed, the next create still returns 8, one past the legacy id 7, so the
        // counter follows the highest id loaded.
        assertEquals(8, loaded.create(me, "Next", "minecraft:overworld", BlockPos.ZERO, 8, 8).id(), "ids are never reused");
    }
}
