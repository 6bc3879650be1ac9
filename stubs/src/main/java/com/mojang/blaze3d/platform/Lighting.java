// Stand-in for Mojang's com.mojang.blaze3d.platform.Lighting, written from the mod's calls.
package com.mojang.blaze3d.platform;

/** Shader light directions; nothing to set without GL. */
public class Lighting {
    public static void setupLevel() {
    }
}
