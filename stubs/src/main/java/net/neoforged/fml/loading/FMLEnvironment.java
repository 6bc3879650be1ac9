// Stand-in for net.neoforged.fml.loading.FMLEnvironment, written from the mod's calls.
package net.neoforged.fml.loading;

public class FMLEnvironment {
}
