// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent, written from the mod's calls.
package net.neoforged.fml.event.lifecycle;

/** Client setup, on the mod bus after common setup (physical client only). */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {}
}
