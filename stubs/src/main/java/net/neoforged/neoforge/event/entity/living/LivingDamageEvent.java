// Stand-in for net.neoforged.neoforge.event.entity.living.LivingDamageEvent, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDamageEvent {
}
