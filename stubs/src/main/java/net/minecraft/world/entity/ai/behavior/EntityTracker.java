// Stand-in for net.minecraft.world.entity.ai.behavior.EntityTracker, written from the mod's calls.
package net.minecraft.world.entity.ai.behavior;

public class EntityTracker {
}
