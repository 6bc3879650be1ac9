// Stand-in for net.minecraft.world.entity.ai.memory.WalkTarget, written from the mod's calls.
package net.minecraft.world.entity.ai.memory;

public class WalkTarget {
}
