// Stand-in for net.neoforged.neoforge.client.event.ClientTickEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

public class ClientTickEvent {
    public static class Post {
    }
}
