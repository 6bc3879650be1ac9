// Stand-in for net.minecraft.world.entity.ai.navigation.FlyingPathNavigation, written from the mod's calls.
package net.minecraft.world.entity.ai.navigation;

public class FlyingPathNavigation {
}
