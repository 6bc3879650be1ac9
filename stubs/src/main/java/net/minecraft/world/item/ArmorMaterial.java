// Stand-in for Minecraft's ArmorMaterial, written from the mod's calls.
package net.minecraft.world.item;

/** What armor is made of (iron, diamond...); the mod only reads its registry key. */
public final class ArmorMaterial {
}
