// Stand-in for net.neoforged.fml.ModContainer, written from the mod's calls.
package net.neoforged.fml;

public class ModContainer {
}
