// Stand-in for net.minecraft.world.item.ArmorMaterial, written from the mod's calls.
package net.minecraft.world.item;

public class ArmorMaterial {
}
