package com.lanvetix.wanderers.companion.social;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * A conditional player comment: a chance, a cooldown, conditions and a pool of
 * lines, optionally said only once and optionally unlocking something.
 */
public record PlayerComment(String id, float chance, int cooldownTicks,
                            boolean sayOnce, JsonObject conditions,
                            List<String> lines, String unlocks) {

    /** Pick one of the lines at random. */
    public String pick(RandomSource random) {
        // Throws if lines is empty; nothing here guards against an empty pool.
        return lines.get(random.nextInt(lines.size()));
    }
}
