// Stand-in for net.neoforged.neoforge.event.entity.living.MobEffectEvent, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

public class MobEffectEvent {
}
