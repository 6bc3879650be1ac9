// Stand-in for net.minecraft.world.InteractionResult, written from the mod's calls.
package net.minecraft.world;

public class InteractionResult {
}
