// Stand-in for net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class LoggingIn {
    }
    public static class LoggingOut {
    }
}
