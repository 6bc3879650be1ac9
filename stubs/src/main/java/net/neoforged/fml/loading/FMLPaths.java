// Stand-in for net.neoforged.fml.loading.FMLPaths, written from the mod's calls.
package net.neoforged.fml.loading;

public class FMLPaths {
}
