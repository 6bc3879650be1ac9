// Stand-in for net.minecraft.world.item.component.ResolvableProfile, written from the mod's calls.
package net.minecraft.world.item.component;

public class ResolvableProfile {
}
