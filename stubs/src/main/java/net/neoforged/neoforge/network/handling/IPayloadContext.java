// Stand-in for net.neoforged.neoforge.network.handling.IPayloadContext, written from the mod's calls.
package net.neoforged.neoforge.network.handling;

public class IPayloadContext {
}
