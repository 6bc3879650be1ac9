// Stand-in for net.minecraft.world.InteractionResultHolder, written from the mod's calls.
package net.minecraft.world;

public class InteractionResultHolder {
}
