// Stand-in for net.neoforged.fml.common.EventBusSubscriber, written from the mod's calls.
package net.neoforged.fml.common;

public class EventBusSubscriber {
}
