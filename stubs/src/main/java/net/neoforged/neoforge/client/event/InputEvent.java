// Stand-in for NeoForge's net.neoforged.neoforge.client.event.InputEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Raw input events. */
public abstract class InputEvent extends Event {
    /** A keyboard key changed state (action 1 press, 0 release, 2 repeat). */
    public static class Key extends InputEvent {
        private final int key;

        public Key(int key, int scanCode, int action, int modifiers) { this.key = key; }

        public int getKey() { return key; }
    }
}
