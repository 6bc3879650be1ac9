// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge, written from the mod's calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    /** The game bus: every event that is not a mod-bus event. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .classChecker(c -> {
                if (IModBusEvent.class.isAssignableFrom(c))
                    throw new IllegalArgumentException(c.getName() + " is a mod-bus event, not a game-bus event");
            })
            .build();

    private NeoForge() {}
}
