package com.lanvetix.wanderers.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side flags for which dimensions the player has visited.
 * Static flags only; they are not saved.
 */
@OnlyIn(Dist.CLIENT)
public final class TalkContext {

    public static boolean visitedNether, visitedEnd;

    private TalkContext() {}

    public static void update(boolean nether, boolean end) {
        visitedNether = nether;
        visitedEnd = end;
    }
}
