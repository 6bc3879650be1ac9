// Stand-in for NeoForge's net.neoforged.fml.ModContainer, written from the mod's calls.
package net.neoforged.fml;

/** One loaded mod (the loader hands it to the @Mod constructor with the mod bus). */
public class ModContainer {
    private final String modId;

    public ModContainer(String modId) { this.modId = modId; }

    public String getModId() { return modId; }
}
