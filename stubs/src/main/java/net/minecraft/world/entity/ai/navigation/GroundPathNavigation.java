// Stand-in for net.minecraft.world.entity.ai.navigation.GroundPathNavigation, written from the mod's calls.
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation {
}
