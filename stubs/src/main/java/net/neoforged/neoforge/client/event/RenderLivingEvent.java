// Stand-in for net.neoforged.neoforge.client.event.RenderLivingEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

public class RenderLivingEvent {
    public static class Post {
    }
}
