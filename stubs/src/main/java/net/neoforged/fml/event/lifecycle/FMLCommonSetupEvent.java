// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent, written from the mod's calls.
package net.neoforged.fml.event.lifecycle;

/** Common setup, on the mod bus after registration. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent() {}
}
