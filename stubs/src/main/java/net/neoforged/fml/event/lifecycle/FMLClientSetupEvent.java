// Stand-in for net.neoforged.fml.event.lifecycle.FMLClientSetupEvent, written from the mod's calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
