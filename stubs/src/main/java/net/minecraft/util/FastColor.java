// Stand-in for net.minecraft.util.FastColor, written from the mod's calls.
package net.minecraft.util;

public class FastColor {
}
