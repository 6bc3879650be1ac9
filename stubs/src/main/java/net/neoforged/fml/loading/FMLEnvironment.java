// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment, written from the mod's calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Single player is a physical client. */
    public static Dist dist = Dist.CLIENT;
    /** True unless -Dwanderers.dev=true (dev tools then unlock). */
    public static boolean production = !Boolean.getBoolean("wanderers.dev");

    private FMLEnvironment() {}
}
