// Stand-in for net.neoforged.fml.common.Mod, written from the mod's calls.
package net.neoforged.fml.common;

public class Mod {
}
