// Stand-in for net.neoforged.neoforge.client.event.RenderFrameEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent {
    public static class Post {
    }
}
