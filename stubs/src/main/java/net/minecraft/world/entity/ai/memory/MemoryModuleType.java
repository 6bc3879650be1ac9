// Stand-in for net.minecraft.world.entity.ai.memory.MemoryModuleType, written from the mod's calls.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType {
}
