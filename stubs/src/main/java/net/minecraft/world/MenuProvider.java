// Stand-in for net.minecraft.world.MenuProvider, written from the mod's calls.
package net.minecraft.world;

public class MenuProvider {
}
