// Stand-in for net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent, written from the mod's calls.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
