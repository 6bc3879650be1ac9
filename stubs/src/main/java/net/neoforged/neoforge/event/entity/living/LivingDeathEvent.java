// Stand-in for net.neoforged.neoforge.event.entity.living.LivingDeathEvent, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDeathEvent {
}
