// Stand-in for net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingIncomingDamageEvent {
}
