// Stand-in for net.neoforged.fml.ModList, written from the mod's calls.
package net.neoforged.fml;

public class ModList {
}
