package com.lanvetix.wanderers.client;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModList;

/**
 * Replay Mod compatibility, resolved by reflection so it is not a hard dependency. Without it
 * nothing is ever a replay and the local player is the viewer.
 */
@OnlyIn(Dist.CLIENT)
public final class ReplayCompat {

    private static Object replayModule;
    private static Method getReplayHandler;
    private static boolean resolved;

    private ReplayCompat() {}

    /** True while a Replay Mod replay is open. Any lookup failure reads as no replay. */
    public static boolean inReplay() {
        if (!resolved) {
            resolved = true;
            try {
                if (ModList.get().isLoaded("replaymod")) {
                    Class<?> c = Class.forName("com.replaymod.replay.ReplayModReplay");
                    replayModule = c.getField("instance").get(null);
                    getReplayHandler = c.getMethod("getReplayHandler");
                }
            } catch (Throwable ignored) {
                getReplayHandler = null;
            }
        }
        if (getReplayHandler == null) return false;
        try {
            return getReplayHandler.invoke(replayModule) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** The player the view belongs to: the local player (Replay Mod's viewer stands in for it). */
    public static Player self(Minecraft mc) {
        return mc.player;
    }

    public static Player self() {
        return self(Minecraft.getInstance());
    }
}
