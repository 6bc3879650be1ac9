// Stand-in for net.neoforged.neoforge.client.event.EntityRenderersEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

public class EntityRenderersEvent {
    public static class RegisterRenderers {
    }
}
