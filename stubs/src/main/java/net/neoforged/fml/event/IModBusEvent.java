// Stand-in for NeoForge's net.neoforged.fml.event.IModBusEvent, written from the mod's calls.
package net.neoforged.fml.event;

/** Marks events that are posted on the mod bus. */
public interface IModBusEvent {
}
